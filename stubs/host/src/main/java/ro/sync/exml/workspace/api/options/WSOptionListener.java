// Stands in for the host's API (written from the plug-in's call sites).
package ro.sync.exml.workspace.api.options;

/**
 * Listens to the changes of one option.
 */
public abstract class WSOptionListener {
  private final String optionKey;

  public WSOptionListener(String optionKey) {
    this.optionKey = optionKey;
  }

  /**
   * @return The key of the option listened to.
   */
  public String getKey() {
    return optionKey;
  }

  public abstract void optionValueChanged(WSOptionChangedEvent event);
}
