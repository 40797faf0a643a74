// Stands in for the host's API (written from the plug-in's call sites).
package ro.sync.exml.workspace.api.standalone.ui;

import javax.swing.Action;
import javax.swing.JButton;

/**
 * A toolbar button for an action.
 */
public class ToolbarButton extends JButton {
  /**
   * @param showText <code>false</code> to show only the icon (the action name becomes the tooltip).
   */
  public ToolbarButton(Action action, boolean showText) {
    super(action);
    if (!showText) {
      setHideActionText(true);
      if (getToolTipText() == null && action != null) {
        setToolTipText((String) action.getValue(Action.NAME));
      }
    }
  }
}
