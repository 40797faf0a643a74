// Stands in for the host's API (written from the plug-in's call sites).
package ro.sync.ecss.extensions.api.node;

/**
 * A node of a document.
 */
public interface AuthorNode {
}
