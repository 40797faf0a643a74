// Stands in for the host's API (written from the plug-in's call sites).
package ro.sync.ecss.extensions.commons.ui;

import java.awt.Frame;

/**
 * The OK/Cancel dialog of the extensions API; it behaves as the workspace one.
 */
public class OKCancelDialog extends ro.sync.exml.workspace.api.standalone.ui.OKCancelDialog {
  public OKCancelDialog(Frame owner, String title, boolean modal) {
    super(owner, title, modal);
  }
}
