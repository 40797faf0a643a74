package com.valtevik.tasks.options;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.exml.workspace.api.options.WSOptionChangedEvent;
import ro.sync.exml.workspace.api.options.WSOptionListener;

/**
 * The settings of the plug-in, kept across restarts in a properties file: the one named by the
 * system property <code>valtevik.options.file</code>, else
 * <code>${user.home}/.valtevik/options.properties</code>.
 */
public class OptionsManager {

  private static final Logger log = LoggerFactory.getLogger(OptionsManager.class);

  /**
   * The system property that names the options file.
   */
  private static final String OPTIONS_FILE_PROPERTY = "valtevik.options.file";

  /**
   * Singleton instance.
   */
  private static OptionsManager instance;

  /**
   * The file the options are kept in.
   */
  private final File optionsFile;

  /**
   * The options.
   */
  private final Properties properties = new Properties();

  /**
   * The listeners notified when an option changes.
   */
  private final List<WSOptionListener> listeners = new CopyOnWriteArrayList<>();

  /**
   * Constructor. Loads the options file.
   */
  private OptionsManager() {
    String fileName = System.getProperty(OPTIONS_FILE_PROPERTY);
    // The system property wins when set. A relative name is resolved against the working
    // directory.
    optionsFile = fileName != null 
        ? new File(fileName) 
        : new File(new File(System.getProperty("user.home"), ".valtevik"), "options.properties");
    // A missing file means starting with no options. A read failure is logged, not thrown, so the
    // plug-in starts with whatever could be loaded.
    if (optionsFile.isFile()) {
      try (InputStream in = new FileInputStream(optionsFile)) {
        properties.load(in);
      } catch (IOException e) {
        log.warn("Cannot read the options from " + optionsFile, e);
      }
    }
  }

  /**
   * @return The singleton instance.
   */
  public static synchronized OptionsManager getInstance() {
    // The instance is created lazily under the class lock, so the file is read once.
    if (instance == null) {
      instance = new OptionsManager();
    }
    return instance;
  }

  /**
   * @param tag The option.
   * 
   * @return The value, or <code>null</code> when not set.
   */
  public synchronized String getStringProperty(OptionTag tag) {
    return properties.getProperty(tag.getTag());
  }

  /**
   * @param tag The option.
   * 
   * @return The value, <code>false</code> when not set.
   */
  public synchronized boolean getBooleanProperty(OptionTag tag) {
    // Only "true", in any case, gives true; null and any other text give false.
    return Boolean.parseBoolean(properties.getProperty(tag.getTag()));
  }

  /**
   * Sets an option, saves the options file and, if the value changed, notifies the listeners of
   * the option (on the calling thread).
   * 
   * @param tag The option.
   * @param value The value (kept as text), <code>null</code> to remove the option.
   */
  public void setOption(OptionTag tag, Object value) {
    // Values are stored as their text, for example Boolean.TRUE as "true", which
    // getBooleanProperty reads back.
    String newValue = value != null ? value.toString() : null;
    String oldValue;
    synchronized (this) {
      oldValue = properties.getProperty(tag.getTag());
      // Setting the same value again writes nothing and notifies no one. Setting null when the
      // option is absent is also a no-op.
      if (Objects.equals(oldValue, newValue)) {
        return;
      }
      if (newValue != null) {
        properties.setProperty(tag.getTag(), newValue);
      } else {
        properties.remove(tag.getTag());
      }
      // The whole file is rewritten on every change. This happens under the lock so that
      // concurrent changes do not interleave their writes.
      save();
    }
    // Listeners are called after the lock is released, so a slow listener does not block other
    // threads that read options. A failed save still notifies them.
    WSOptionChangedEvent event = new WSOptionChangedEvent(tag.getTag(), oldValue, newValue);
    // Iteration runs over a snapshot of the list, so a listener added during notification misses
    // this event.
    for (WSOptionListener listener : listeners) {
      if (tag.getTag().equals(listener.getKey())) {
        listener.optionValueChanged(event);
      }
    }
  }

  /**
   * Adds a listener notified when the option of its key changes.
   * 
   * @param listener The listener.
   */
  public void addOptionListener(WSOptionListener listener) {
    listeners.add(listener);
  }

  /**
   * Gives a color of the host's user interface. The host API gives the plug-in no access to its
   * color table, so the default is given.
   * 
   * @param key The key of the color.
   * @param defaultColor The color used when the host does not define the key.
   * 
   * @return The color.
   */
  public Color getGlobalColorProperty(String key, Color defaultColor) {
    return defaultColor;
  }

  /**
   * Writes the options file.
   */
  private void save() {
    File parent = optionsFile.getAbsoluteFile().getParentFile();
    // A failure to create the folder is only logged; the write below then fails and is logged as
    // well.
    if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
      log.warn("Cannot create the folder of the options file " + optionsFile);
    }
    // A save failure leaves the new value in memory only, and it is lost on restart.
    try (OutputStream out = new FileOutputStream(optionsFile)) {
      properties.store(out, "Plug-in options");
    } catch (IOException e) {
      log.warn("Cannot save the options in " + optionsFile, e);
    }
  }
}
