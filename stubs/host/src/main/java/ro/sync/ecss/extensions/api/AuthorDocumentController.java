// Stands in for the host's API (written from the plug-in's call sites).
package ro.sync.ecss.extensions.api;

import ro.sync.ecss.extensions.api.node.AuthorDocument;

/**
 * Access to the document of a DITA map editor.
 */
public interface AuthorDocumentController {
  AuthorDocument getAuthorDocumentNode();
}
