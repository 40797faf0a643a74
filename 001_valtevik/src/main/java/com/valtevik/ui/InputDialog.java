/*
 * A modal OK/Cancel dialog that asks for one name and checks it on every edit. An empty name, or
 * one with any of \ / : * ? " < > |, puts a message in the error label and disables OK. showDialog
 * blocks until the dialog closes, then returns the trimmed text for OK and null otherwise.
 */
package com.valtevik.ui;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import ro.sync.ecss.extensions.commons.ui.OKCancelDialog;
import ro.sync.exml.workspace.api.standalone.ui.OxygenUIComponentsFactory;
import ro.sync.ui.ApplicationTextField;

/**
 * Dialog that takes user input
 */
public class InputDialog extends OKCancelDialog {

  /**
   * Holds the value that is checked on each edit and returned by showDialog.
   */
  private ApplicationTextField inputTextField;
  private JLabel errorLabel;


  public InputDialog(String title, String message, String initialValue) {
    super(UserInteractionHelper.getDialogsParentFrame(), title, true);
    // A single space rather than empty text keeps one line of height for the label when there is
    // no error to show.
    errorLabel = new JLabel(" ");

    setResizable(true);

    getContentPane().setLayout(new GridBagLayout());
    GridBagConstraints mainConstr = new GridBagConstraints();
    mainConstr.gridx = 0; 
    mainConstr.gridy = 0;
    mainConstr.anchor = GridBagConstraints.NORTHWEST;
    mainConstr.fill = GridBagConstraints.NONE;
    mainConstr.weightx = 0.0;
    mainConstr.weighty = 0.0;
    mainConstr.insets = new Insets(0, 0, 0, 0);
    getContentPane().add(new JLabel(message), mainConstr);
    
    mainConstr.gridx = 0; 
    mainConstr.gridy++;
    mainConstr.insets = new Insets(5, 0, 0, 0);
    mainConstr.fill = GridBagConstraints.BOTH;
    mainConstr.weightx = 1.0;
    mainConstr.weighty = 0.0;

    inputTextField = OxygenUIComponentsFactory.createTextField();
    inputTextField.setText(initialValue);
    // The width is fixed at 250 pixels, and the height is the field's own preferred height.
    Dimension dim = new Dimension(250, inputTextField.getPreferredSize().height);
    inputTextField.setMinimumSize(dim);
    inputTextField.setPreferredSize(dim);
    getContentPane().add(inputTextField, mainConstr);
    
    mainConstr.gridy++;
    getContentPane().add(errorLabel, mainConstr);
    

    // Verify input as the user types
    DocumentListener inputValidator = new DocumentListener() {
      void validateInput() {
          // Trimming means "   " counts as empty, and " a " is checked as "a".
          String text = inputTextField.getText().trim();
          boolean isValid = true;
          String errorMsg = " ";

          // The empty case is checked first. Otherwise every character must fall outside the
          // forbidden set, so "draft:1" fails and "draft 1" passes.
          if (text.isEmpty()) {
              errorMsg = "Name cannot be empty";
              isValid = false;
          } else if (!text.matches("[^\\\\/:*?\"<>|]+")) {
              // Windows invalid characters
              errorMsg = "Invalid characters: \\ / : * ? \" < > |";
              isValid = false;
          } else {
              errorLabel.setText(" ");
              isValid = true;
          }

          // For valid input errorMsg is still " ", which clears any earlier message.
          errorLabel.setText(errorMsg);
          // OK is enabled only while the input is valid.
          getOkButton().setEnabled(isValid);
      }

      @Override
      public void insertUpdate(DocumentEvent e) { validateInput(); }

      @Override
      public void removeUpdate(DocumentEvent e) { validateInput(); }

      @Override
      public void changedUpdate(DocumentEvent e) { validateInput(); }
  };
    // Each insert, removal or attribute change in the field re-runs the check.
    inputTextField.getDocument().addDocumentListener(inputValidator);
    // The initial value is verified too.
    inputValidator.changedUpdate(null);
    

    // Layout is packed after all rows are added. The dialog is centred on the parent frame only
    // when one exists.
    pack();
    Frame parentFrame = UserInteractionHelper.getDialogsParentFrame();

    if (parentFrame != null) {
      setLocationRelativeTo(parentFrame);
    }
  }

  public String showDialog() {
    pack();
    // The dialog is modal, so this call blocks until it closes, and the result below is read
    // afterwards.
    setVisible(true);
    getOkButton().requestFocus();
    // The text is trimmed here too, so the returned value matches what was validated.
    return getResult() == RESULT_OK ? inputTextField.getText().trim() : null;
  }
}
