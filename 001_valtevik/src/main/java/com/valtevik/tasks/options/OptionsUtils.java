package com.valtevik.tasks.options;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.valtevik.tasks.connection.TasksActivityInformation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the activity on the tasks in the options, as JSON.
 */
public class OptionsUtils {

  private static final Logger log = LoggerFactory.getLogger(OptionsUtils.class);

  /**
   * Reads and writes the fields of the activity objects.
   */
  private static final ObjectMapper mapper = new ObjectMapper()
      .setVisibility(PropertyAccessor.ALL, Visibility.NONE)
      .setVisibility(PropertyAccessor.FIELD, Visibility.ANY)
      .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
      .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

  private OptionsUtils() {
    // Static methods only.
  }

  /**
   * @return The activity saved at the last refresh; an empty one when none is saved or it cannot
   * be read. Never <code>null</code>.
   */
  public static TasksActivityInformation getLastTasksActivityFromOptions() {
    String json = OptionsManager.getInstance().getStringProperty(OptionTag.TASKS_ACTIVITY_INFORMATION);
    // An empty string is treated the same as no saved activity.
    if (json != null && !json.isEmpty()) {
      try {
        // Per the mapper setup, JSON fields with no matching field in the class are ignored rather
        // than failing the read.
        return mapper.readValue(json, TasksActivityInformation.class);
      } catch (JsonProcessingException e) {
        log.warn("Cannot read the tasks activity from the options", e);
      }
    }
    // A new object is built on every call, so callers can modify it freely.
    return new TasksActivityInformation();
  }

  /**
   * Saves the activity in the options.
   * 
   * @param tasksActivity The activity.
   */
  public static void saveTasksInformationInOptions(TasksActivityInformation tasksActivity) {
    try {
      // If the serialized text equals the stored text, setOption neither writes the file nor
      // notifies listeners.
      OptionsManager.getInstance().setOption(OptionTag.TASKS_ACTIVITY_INFORMATION, 
          mapper.writeValueAsString(tasksActivity));
    } catch (JsonProcessingException e) {
      // On failure, the previously saved activity stays in the options.
      log.warn("Cannot save the tasks activity in the options", e);
    }
  }
}
