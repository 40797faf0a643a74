// Stands in for the host's API (written from the plug-in's call sites).
package ro.sync.ecss.extensions.api.node;

/**
 * The value of an attribute.
 */
public class AttrValue {
  private final String value;

  public AttrValue(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }
}
