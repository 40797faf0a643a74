// Stands in for the host's API (written from the plug-in's call sites).
package ro.sync.exml.workspace.api.editor.page.ditamap;

import ro.sync.ecss.extensions.api.AuthorDocumentController;
import ro.sync.ecss.extensions.api.node.AuthorNode;
import ro.sync.exml.workspace.api.editor.page.WSEditorPage;

/**
 * The page of a DITA map editor. The example host opens no DITA map editors.
 */
public interface WSDITAMapEditorPage extends WSEditorPage {
  AuthorNode[] getSelectedNodes(boolean includeContext);

  AuthorDocumentController getDocumentController();
}
