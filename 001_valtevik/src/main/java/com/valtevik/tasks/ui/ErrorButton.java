package com.valtevik.tasks.ui;

import com.valtevik.controller.ErrorHandler;
import com.valtevik.view.dpi.ResultsViewDPI;

import java.awt.Cursor;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

/**
 * Button used for visually displaying the error associated with its container
 * component.
 */
@SuppressWarnings("serial")
public class ErrorButton extends JButton {

  /**
   * The associated DPI error. Can be null.
   * If null, the button is hidden.
   */
  private ResultsViewDPI errorDPI;
  
  /**
   * Constructor.
   * 
   * @param errorHandler Will be notified by the clicks on the error button.
   */
  public ErrorButton(ErrorHandler errorHandler) {
    setIcon(
        IconsProvider.getInstance().getIcon("/Delete16.png"));
    addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // The click is ignored while no error is associated.
        if (errorDPI != null) {
          errorHandler.selectError(errorDPI);
        }
      }
    });
    // Removes border, margin, focus and background so only the icon shows.
    setBorder(null);
    setBorderPainted(false);
    setMargin(new Insets(0, 0, 0, 0));
    setFocusPainted(false);
    setContentAreaFilled(false);
    setCursor(new Cursor(Cursor.HAND_CURSOR));
    // Starts hidden, with no error associated.
    reconfigure(null);
  }

  /**
   * Change the DPI associated with the error.
   * If given null, the button becomes invisible.
   * 
   * @param errorDPI The associated DPI error. Can be null.
   */
  public void reconfigure(ResultsViewDPI errorDPI) {
    this.errorDPI = errorDPI;
    // Visibility always follows whether an error is set.
    setVisible(errorDPI != null);
  }

}
