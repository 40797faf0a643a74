/*
 * A borderless icon button that stays hidden until reconfigure gives it an error entry. Clicking
 * it passes the current entry to the error handler's selectError.
 */
package com.valtevik.ui;

import com.valtevik.controller.ErrorHandler;
import com.valtevik.view.dpi.ResultsViewDPI;

import java.awt.Cursor;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

/**
 * Special button with error.
 *
 */
public class ErrorButton extends JButton {
  
  /**
   * The error DPI.
   */
  private ResultsViewDPI errorDPI;
  
  /**
   * Constructor.
   * 
   * @param errorHandler Handles the error.
   */
  public ErrorButton(final ErrorHandler errorHandler) {
    this.setIcon(IconsProvider.getInstance().getIcon("/Delete16.png"));
    
    // The entry is read when the click happens, so a later reconfigure changes what gets selected
    // without adding another listener. A null entry is skipped.
    this.addActionListener(new ActionListener() {
      
      @Override
      public void actionPerformed(ActionEvent e) {
        if(errorDPI != null) {
          errorHandler.selectError(errorDPI);
        }
      }
    });
    
    // Border, margin, focus ring and background fill are removed so that only the icon shows.
    this.setBorder(null);
    this.setBorderPainted(false);
    this.setMargin(new Insets(0, 0, 0, 0));
    this.setFocusPainted(false);
    this.setContentAreaFilled(false);

    this.setCursor(new Cursor(Cursor.HAND_CURSOR));
    // The button starts hidden, because no entry is set yet.
    reconfigure(null);
  }
  
  /**
   * Reconfigure button for new error.
   * 
   * @param errorDPI New error.
   */
  public void reconfigure(ResultsViewDPI errorDPI) {
    // Visibility follows the entry: passing null hides the button again.
    this.errorDPI = errorDPI;
    this.setVisible(errorDPI != null);
  }
}
