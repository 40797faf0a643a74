// Stands in for the host's API (written from the plug-in's call sites).
package ro.sync.exml.workspace.api.standalone.ui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * A dialog with OK and Cancel buttons under its content pane. Subclasses fill
 * {@link #getContentPane()} and call setVisible(true); {@link #getResult()} then tells how it was closed.
 */
public class OKCancelDialog extends JDialog {
  public static final int RESULT_CANCEL = 0;
  public static final int RESULT_OK = 1;

  private final JPanel userPanel = new JPanel();
  private final JButton okButton = new JButton("OK");
  private final JButton cancelButton = new JButton("Cancel");
  private int result = RESULT_CANCEL;

  public OKCancelDialog(Frame owner, String title, boolean modal) {
    super(owner, title, modal);
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttons.add(okButton);
    buttons.add(cancelButton);
    Container root = super.getContentPane();
    root.setLayout(new BorderLayout());
    root.add(userPanel, BorderLayout.CENTER);
    root.add(buttons, BorderLayout.SOUTH);
    okButton.addActionListener(e -> doOK());
    cancelButton.addActionListener(e -> doCancel());
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        doCancel();
      }
    });
  }

  /**
   * @return The panel above the buttons (the real content pane while the dialog is built).
   */
  @Override
  public Container getContentPane() {
    return userPanel != null ? userPanel : super.getContentPane();
  }

  public JButton getOkButton() {
    return okButton;
  }

  public JButton getCancelButton() {
    return cancelButton;
  }

  public void setOkButtonText(String text) {
    okButton.setText(text);
  }

  public void setCancelButtonText(String text) {
    cancelButton.setText(text);
  }

  /**
   * @return {@link #RESULT_OK} if closed with OK, else {@link #RESULT_CANCEL}.
   */
  public int getResult() {
    return result;
  }

  /**
   * @return The help page, <code>null</code> for none.
   */
  public String getHelpPageID() {
    return null;
  }

  protected void doOK() {
    result = RESULT_OK;
    dispose();
  }

  protected void doCancel() {
    result = RESULT_CANCEL;
    dispose();
  }
}
