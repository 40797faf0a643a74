// Stands in for the host's API (written from the plug-in's call sites).
package ro.sync.exml.workspace.api.editor.page;

import ro.sync.exml.workspace.api.editor.ReadOnlyReason;

/**
 * A page (view mode) of an editor.
 */
public interface WSEditorPage {
  void setReadOnly(ReadOnlyReason reason);
}
