package com.valtevik.features;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Determine the enabled features
 * 
 *
 */
public class FeatureToggle {

  private static final Logger log = LoggerFactory.getLogger(FeatureToggle.class);

  private FeatureToggle() {
    // Utility class
  }

  private static final Map<String, FeatureStatus> serverFeatures = new HashMap<>();

  /**
   * 
   * @param featureId Feature id.
   * @return <code> false </code> if the given feature id is disabled, <code> true </code> otherwise.
   */

  public static boolean isEnabled(FeatureKeys featureId) {
    // Uses the constant name, so renaming a constant changes the environment variable and config
    // key it reads.
    FeatureStatus featureStatus = getFeatureStatus(featureId.name());
    // DEFAULT and ENABLED both count as enabled, so a missing record leaves the feature on.
    return FeatureStatus.DISABLED != featureStatus;
  }

  /**
   * 
   * @param featureId Feature id.
   * @return Get the status of the feature with the given id. <br>
   *         Returns: <br>
   *         - FeatureStatus.DEFAULT, if there is no specific record for that feature; <br>
   *         - FeatureStatus.ENABLED, if the feature is server or system enabled; <br>
   *         - FeatureStatus.DISABLED, if the feature is server or system disabled.
   */
  public static FeatureStatus getFeatureStatus(String featureId) {
    FeatureStatus status = FeatureStatus.DEFAULT;

    // An environment variable wins over the server config; any value except exactly "true"
    // disables the feature.
    if (System.getenv(featureId) != null) {
      status = "true".equals(System.getenv(featureId)) ? FeatureStatus.ENABLED : FeatureStatus.DISABLED;
    } else if (serverFeatures.containsKey(featureId)) {
      status = serverFeatures.get(featureId);
    }
    return status;
  }

  /**
   * Initialize the server features from the configuration file content.
   * 
   * @param configFileContent The configuration file content.
   */
  public static void init(String configFileContent) {
    ObjectMapper om = new ObjectMapper();
    try {
      JsonNode tree = om.readTree(configFileContent);
      // Cleared only once the content parses, so unparseable content keeps the previous records.
      serverFeatures.clear();
      Iterator<Map.Entry<String, JsonNode>> fields = tree.fields();

      while (fields.hasNext()) {
        var feature = fields.next();
        // toString() of a JSON boolean true is "true", but a quoted "true" string renders with
        // quotes and so counts as DISABLED.
        serverFeatures.put(feature.getKey(),
            "true".equals(feature.getValue().toString()) ? FeatureStatus.ENABLED : FeatureStatus.DISABLED);
      }
    } catch (IOException e) {
      log.error("Cannot read the server features: {}", e.getMessage(), e);
    }
  }
}
