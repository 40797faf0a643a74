// Stands in for the host's API (written from the plug-in's call sites).
package ro.sync.exml.workspace.api.editor;

import java.net.URL;

import ro.sync.exml.workspace.api.editor.page.WSEditorPage;

/**
 * An open editor.
 */
public interface WSEditor {
  WSEditorPage getCurrentPage();

  URL getEditorLocation();

  void setEditorTabText(String tabText);

  boolean isModified();

  /**
   * Saves the content back to its URL.
   */
  void save();

  /**
   * @param askForSave <code>true</code> to ask before a modified editor is closed without saving.
   * @return <code>true</code> if the editor was closed.
   */
  boolean close(boolean askForSave);

  boolean isEditable();
}
