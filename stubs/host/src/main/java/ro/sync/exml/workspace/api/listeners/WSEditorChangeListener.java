// Stands in for the host's API (written from the plug-in's call sites).
package ro.sync.exml.workspace.api.listeners;

import java.net.URL;

/**
 * Receives the changes of the editors of one editing area. Every callback does nothing by default.
 */
public class WSEditorChangeListener {
  public void editorOpened(URL editorLocation) {
  }

  public void editorPageChanged(URL editorLocation) {
  }

  public void editorSelected(URL editorLocation) {
  }

  public void editorActivated(URL editorLocation) {
  }

  public void editorRelocated(URL previousEditorLocation, URL newEditorLocation) {
  }
}
