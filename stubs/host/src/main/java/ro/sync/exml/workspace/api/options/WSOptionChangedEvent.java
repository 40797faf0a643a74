// Stands in for the host's API (written from the plug-in's call sites).
package ro.sync.exml.workspace.api.options;

/**
 * An option changed its value.
 */
public class WSOptionChangedEvent {
  private final Object oldValue;
  private final Object newValue;

  /**
   * optionKey is ignored here, unlike the host's.
   */
  public WSOptionChangedEvent(String optionKey, Object oldValue, Object newValue) {
    this.oldValue = oldValue;
    this.newValue = newValue;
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
