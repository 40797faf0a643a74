// Stands in for the host's API (written from the plug-in's call sites).
package ro.sync.exml.workspace.api.options;

/**
 * An option changed its value.
 */
public class WSOptionChangedEvent {
  private final String optionKey;
  private final Object oldValue;
  private final Object newValue;

  public WSOptionChangedEvent(String optionKey, Object oldValue, Object newValue) {
    this.optionKey = optionKey;
    this.oldValue = oldValue;
    this.newValue = newValue;
  }

  public String getOptionKey() {
    return optionKey;
  }

  /**
   * @return The previous value, <code>null</code> when there was none.
   */
  public Object getOldValueObject() {
    return oldValue;
  }

  public Object getNewValueObject() {
    return newValue;
  }
}
