// Stands in for the host's API (written from the plug-in's call sites).
package ro.sync.ecss.extensions.api.node;

/**
 * The document node.
 */
public interface AuthorDocument extends AuthorNode {
  AuthorElement getRootElement();
}
