// Stands in for the host's API (written from the plug-in's call sites).
package ro.sync.exml.workspace.api;

import java.net.URL;

/**
 * The workspace seen by plug-ins.
 */
public interface PluginWorkspace extends Workspace {
  int MAIN_EDITING_AREA = 0;
  int DITA_MAPS_EDITING_AREA = 1;

  /**
   * @return The locations of the editors open in the area, never <code>null</code>.
   */
  URL[] getAllEditorLocations(int editingArea);

  /**
   * Opens the URL in an editor.
   *
   * @return <code>true</code> if it was opened.
   */
  boolean open(URL url);
}
