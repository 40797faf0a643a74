// Stands in for the host's API (written from the plug-in's call sites).
package ro.sync.ecss.extensions.api.node;

import java.util.List;

/**
 * An element node.
 */
public interface AuthorElement extends AuthorNode {
  /**
   * @return The attribute value, or <code>null</code>.
   */
  AttrValue getAttribute(String name);

  List<AuthorNode> getContentNodes();
}
