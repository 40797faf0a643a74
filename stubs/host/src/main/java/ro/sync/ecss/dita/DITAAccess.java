// Stands in for the host's API (written from the plug-in's call sites).
package ro.sync.ecss.dita;

import ro.sync.ecss.extensions.api.node.AuthorNode;

/**
 * DITA helpers.
 */
public class DITAAccess {
  private DITAAccess() {
  }

  /**
   * @return The reference information; the example host has no DITA documents, so <code>null</code>.
   */
  public static HrefInfo getHrefInformation(AuthorNode node) {
    return null;
  }
}
