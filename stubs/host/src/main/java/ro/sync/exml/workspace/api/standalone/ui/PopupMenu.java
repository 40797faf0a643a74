// Stands in for the host's API (written from the plug-in's call sites).
package ro.sync.exml.workspace.api.standalone.ui;

import javax.swing.JPopupMenu;

/**
 * A popup menu.
 */
public class PopupMenu extends JPopupMenu {
}
