// Stands in for the host's API (written from the plug-in's call sites).
package ro.sync.exml.workspace.api.standalone.ui;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JTree;
import javax.swing.tree.TreeModel;

import ro.sync.ui.ApplicationTextField;

/**
 * Creates the application's flavour of Swing components (plain ones here).
 */
public class OxygenUIComponentsFactory {
  private OxygenUIComponentsFactory() {
  }

  public static ApplicationTextField createTextField() {
    return new ApplicationTextField();
  }

  public static <E> JComboBox<E> createComboBox(ComboBoxModel<E> model) {
    return new JComboBox<>(model);
  }

  public static JTree createTree(TreeModel model) {
    return new JTree(model);
  }
}
