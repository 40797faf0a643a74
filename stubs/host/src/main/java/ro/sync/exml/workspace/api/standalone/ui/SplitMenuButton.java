// Stands in for the host's API (written from the plug-in's call sites).
package ro.sync.exml.workspace.api.standalone.ui;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * A button that shows a menu when pressed. {@link #removeAll()} clears the menu.
 */
public class SplitMenuButton extends JButton {
  private final JPopupMenu menu = new JPopupMenu();

  public SplitMenuButton(String text, Icon icon, boolean showArrow, boolean isToolbarButton,
      boolean hideTextWhenNoActions, boolean makeSplit) {
    super(text, icon);
    // Ignores all four flags, unlike the host's button.
    addActionListener(e -> menu.show(this, 0, getHeight()));
  }

  public JMenuItem add(Action action) {
    return menu.add(action);
  }

  public void addSeparator() {
    menu.addSeparator();
  }

  @Override
  public void removeAll() {
    menu.removeAll();
  }
}
