/*
 * Builds a two-row grid where the user chooses between a fixed default server address and a typed
 * custom address, each row holding a radio button, an address widget and an info label. The two
 * radio buttons share a ButtonGroup, and the text field is enabled only while the custom option is
 * chosen. Pressing the mouse on the field switches to the custom option. Pressing Enter in the
 * field runs the submit handler given to the constructor. Callers read the chosen address with
 * getCustomServerAddress and can mark the field as wrong with showErrorBorder, then undo that with
 * hideErrorBorder.
 */
package com.valtevik.tasks.view;

import com.valtevik.ui.MessagesProvider;
import com.valtevik.ui.UserInteractionHelper;
import com.valtevik.ui.constants.Colors;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.Border;

/**
 * Panel containing the public and enterprise account address.
 */
public class PublicAndEnterpriseAddressPanel extends JPanel {

  /**
   * Generated UID 
   */
  private static final long serialVersionUID = 1L;
  
  /**
   * Button for selecting the default public server.
   */
  private JRadioButton defaultServerRadio;

  /**
   * Button for selecting a custom server address.
   */
  private JRadioButton customServerRadio;

  /**
   * The enterprise server address.
   */
  private JTextField customServerField;
  
  /**
   * Border of the server field for a valid address
   */
  private Border customServerFieldNormalBorder;
  
  /**
   * Border of the server field when the address is wrong
   */
  private Border customServerFieldErrorBorder;
  
  
  /**
   * Constructor.
   *
   * @param onSubmit The on submit handler.
   */
  public PublicAndEnterpriseAddressPanel(Runnable onSubmit) {
    // One constraints object is reused for every cell; GridBagLayout keeps its own copy on each
    // add, so changing it afterwards does not move cells already added.
    super(new GridBagLayout());
    GridBagConstraints serverConstr = new GridBagConstraints();
    serverConstr.gridx = 0;
    serverConstr.gridy = 0;
    serverConstr.gridwidth = 1;
    serverConstr.gridheight = 1;
    serverConstr.weightx = 0;
    serverConstr.weighty = 0;
    serverConstr.fill = GridBagConstraints.NONE;
    serverConstr.anchor = GridBagConstraints.WEST;
    serverConstr.insets = new Insets(0, 0, 0, 0);

    defaultServerRadio = new JRadioButton(MessagesProvider.getInstance().getMessage("evaluation") + ":");
    defaultServerRadio.setOpaque(false);

    customServerRadio = new JRadioButton(MessagesProvider.getInstance().getMessage("enterprise") + ":");

    customServerField = new JTextField();
    
    // Only the enabled state changes, so the typed text survives and comes back if the user
    // returns to the custom option.
    defaultServerRadio.addActionListener(e -> {
      customServerField.setEnabled(false);
    });

    // When the custom option is already selected, a press does nothing extra; otherwise it selects
    // custom, enables the field and moves focus into it.
    customServerField.addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent e) {
        if (!customServerRadio.isSelected()) {
          customServerRadio.setSelected(true);
          customServerField.setEnabled(true);
          customServerField.requestFocus();
        }
      }
    });

    // Enter runs the submit handler whichever option is selected.
    customServerField.addKeyListener(new KeyAdapter() {
      @Override
      public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
          onSubmit.run();
        }
      }
    });


    add(defaultServerRadio, serverConstr);

    // Overriding setText keeps the tooltip equal to the label text, so the full address stays
    // readable when the label is squeezed; JLabel's constructor goes through setText, so the
    // initial text gets its tooltip too.
    JLabel defaultServerLabel = new JLabel("https://fusion.valtevik.com") {
      @Override
      public void setText(String text) {
        super.setText(text);
        setToolTipText(text);
      }
    };
    // A 50 pixel minimum width with the preferred height lets this column shrink below the text
    // width when the panel is narrow.
    defaultServerLabel.setMinimumSize(new Dimension(50, defaultServerLabel.getPreferredSize().height));
    serverConstr.gridx++;
    // Weight 1 and horizontal fill give this column all extra width; the info labels in the third
    // column keep weight 0.
    serverConstr.weightx = 1;
    serverConstr.fill = GridBagConstraints.HORIZONTAL;
    serverConstr.insets.left = 5;
    add(defaultServerLabel , serverConstr);
    
    serverConstr.gridx++;
    serverConstr.weightx = 0;
    serverConstr.fill = GridBagConstraints.NONE;
    serverConstr.insets.left = 0;
    
    JLabel infoEvaluation = UserInteractionHelper.buildInfoButton(
        MessagesProvider.getInstance().getMessage("evaluation"),
        MessagesProvider.getInstance().getMessage("evaluation_server_info"));
    add(infoEvaluation, serverConstr);

    // Second row: back to the first column, with the insets and weight reset after the changes
    // made for the first row.
    serverConstr.gridx = 0;
    serverConstr.gridy++;
    serverConstr.weightx = 0;
    serverConstr.insets = new Insets(0, 0, 0, 0);

    customServerRadio.addActionListener(e -> {
      // Uses the current selection rather than always enabling the field.
      customServerField.setEnabled(customServerRadio.isSelected());
      customServerField.requestFocus();
    });
    customServerRadio.setOpaque(false);
    customServerField.setOpaque(false);
    add(customServerRadio, serverConstr);

    serverConstr.gridx++;
    serverConstr.weightx = 1;
    serverConstr.fill = GridBagConstraints.HORIZONTAL;
    serverConstr.insets.left = 5;
    add(customServerField, serverConstr);

    serverConstr.gridx++;
    serverConstr.weightx = 0;
    serverConstr.fill = GridBagConstraints.NONE;
    serverConstr.insets.left = 0;
    JLabel infoEnterprise = UserInteractionHelper.buildInfoButton(
        MessagesProvider.getInstance().getMessage("enterprise"),
        MessagesProvider.getInstance().getMessage("enterprise_server_info"));
    add(infoEnterprise, serverConstr);

    // The field's original border is saved before any error border is applied, so hideErrorBorder
    // can restore it.
    customServerFieldNormalBorder = customServerField.getBorder();
    customServerFieldErrorBorder = BorderFactory.createLineBorder(Colors.ERROR_COLOR, 2);

    // The group keeps at most one option selected, including when setSelected is called from code.
    ButtonGroup serverAddressButtonsGroup = new ButtonGroup();
    serverAddressButtonsGroup.add(defaultServerRadio);
    serverAddressButtonsGroup.add(customServerRadio);
  }

  /**
   * Focus panel
   */
  public void focus() {
    // Nothing is focused while the default option is selected.
    if (customServerRadio.isSelected()) {
      customServerField.requestFocus();
    }
  }
  
  /**
   * Specify if the custom server is selected.
   * @param enterpriseSelected <code>true</code> if the custom enterprise server is selected, 
   * <code>false</code> to select the public server.
   */
  public void setCustomServerSelected(boolean enterpriseSelected) {
    // setSelected does not fire the radios' action listeners, so the field's enabled state has to
    // be set here explicitly.
    defaultServerRadio.setSelected(!enterpriseSelected);
    customServerRadio.setSelected(enterpriseSelected);
    customServerField.setEnabled(enterpriseSelected);
  }
  
  /**
   * Sets the value for the enterprise text field.
   * 
   * @param enterpriseText Enterprise text.
   */
  public void setCustomServerFieldText(String enterpriseText) {
    customServerField.setText(enterpriseText);
  }
  
  /**
   * Get the user defined (current) server address
   * @return the server address
   */
  public String getCustomServerAddress() {
    // If neither option has been selected yet, this falls through and returns the field text.
    if (defaultServerRadio.isSelected()) {
      return "https://fusion.valtevik.com";
    } else {
      return customServerField.getText();
    }
  }
  
  /**
   *  Show error border around custom server field
   */
  public void showErrorBorder() {
    customServerField.setBorder(customServerFieldErrorBorder);
  }

  /**
   * Hide error border around custom server field
   */
  public void hideErrorBorder() {
    customServerField.setBorder(customServerFieldNormalBorder);
  }

}
