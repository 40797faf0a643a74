// Stands in for the host's API (written from the plug-in's call sites).
package ro.sync.exml.workspace.api.standalone;

import javax.swing.JComponent;

/**
 * A view of the descriptor, given to the customizers to set its component and title.
 */
public class ViewInfo {
  private final String viewID;
  private JComponent component;
  private String title;

  public ViewInfo(String viewID) {
    this.viewID = viewID;
  }

  public String getViewID() {
    return viewID;
  }

  public void setComponent(JComponent component) {
    this.component = component;
  }

  public JComponent getComponent() {
    return component;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getTitle() {
    return title;
  }
}
