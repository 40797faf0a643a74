/*
 * Builds a two-row GridBag form for choosing the server: a cloud radio with a fixed address label,
 * or an enterprise radio with an editable address field. Each row ends in an info icon. The radios
 * share a ButtonGroup, and the field is enabled only while the enterprise choice is active;
 * pressing on the field switches to it. getCustomServerAddress resolves the current choice to an
 * address. The error-border methods swap the field's border, and the save method stores the field
 * text under OTHER_SERVER_URL.
 */
package com.valtevik.view;

import com.valtevik.tasks.options.OptionTag;
import com.valtevik.tasks.options.OptionsManager;
import com.valtevik.ui.MessagesProvider;
import com.valtevik.ui.UserInteractionHelper;
import com.valtevik.ui.constants.Colors;
import com.valtevik.ui.swing.layout.SwingLayoutInsets;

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

import ro.sync.exml.workspace.api.standalone.ui.OxygenUIComponentsFactory;

/**
 * Panel containing public address and enterprise server addresses and related information and controls.
 *
 */
public class PublicAndEnterpriseAddressPanel extends JPanel {

  private static final long serialVersionUID = 1L;
  
  /**
   * Default server radio button.
   */
  private JRadioButton defaultServerRadio;

  /**
   * Custom server radio button.
   */
  private JRadioButton customServerRadio;

  /**
   * The field with the custom server address.
   */
  private JTextField customServerField;


  /**
   * Custom server normal field border.
   */
  private Border customServerFieldNormalBorder;


  /**
   * Custom server error field border.
   */
  private Border customServerFieldErrorBorder;

  /**
   * Constructor.
   */
  public PublicAndEnterpriseAddressPanel(Runnable onSubmit) {
    super(new GridBagLayout());
    // One constraints object is reused for every cell; add stores a clone of it, including its
    // Insets, so editing insets.left in place later does not change cells already added.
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

    defaultServerRadio = new JRadioButton(
        MessagesProvider.getInstance().getMessage("cloud") + ":");
    defaultServerRadio.setOpaque(false);

    customServerRadio = new JRadioButton(
        MessagesProvider.getInstance().getMessage("enterprise") + ":");
    customServerField = OxygenUIComponentsFactory.createTextField();

    // Choosing cloud only disables the field. Its text is kept, so switching back restores the
    // typed address.
    defaultServerRadio.addActionListener(e -> customServerField.setEnabled(false));
    customServerField.addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent e) {
        // A press on the field while the enterprise radio is off switches to it, enables the field
        // and focuses it. When the radio is already on, the press is left to the field's normal
        // handling.
        if (!customServerRadio.isSelected()) {
          customServerRadio.setSelected(true);
          customServerField.setEnabled(true);
          customServerField.requestFocus();
        }
      }
    });
    customServerField.addKeyListener(new KeyAdapter() {
      @Override
      public void keyPressed(KeyEvent e) {
      	// Submit on Enter.
        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
          // Enter runs the caller's submit callback directly. The panel does no validation itself.
          onSubmit.run();
        }
      }
    });

    add(defaultServerRadio, serverConstr);
    // The label's constructor also goes through this override, so the tooltip shows the full
    // address from the start, which matters when the label is truncated.
    JLabel defaultServerLabel = new JLabel("https://cloud-server.example") {
      @Override
      public void setText(String text) {
        super.setText(text);
        setToolTipText(text);
      }
    };
    // The 50-pixel minimum width lets the label shrink in a narrow panel instead of forcing the
    // row wider.
    defaultServerLabel.setMinimumSize(new Dimension(50, defaultServerLabel.getPreferredSize().height));
    serverConstr.gridx++;
    // The middle column carries all the horizontal weight, so the address label and field absorb
    // extra width while the radios and info icons keep their preferred size.
    serverConstr.weightx = 1;
    serverConstr.fill = GridBagConstraints.HORIZONTAL;
    serverConstr.insets.left = SwingLayoutInsets.CONTROLS_SUBORDINATE__INSETS;
    add(defaultServerLabel, serverConstr);

    serverConstr.gridx++;
    serverConstr.weightx = 0;
    serverConstr.fill = GridBagConstraints.NONE;
    serverConstr.insets.left = 0;
    JLabel infoCloud = UserInteractionHelper.buildInfoButton(MessagesProvider.getInstance().getMessage("cloud"),
        MessagesProvider.getInstance().getMessage("cloud_server_info"));
    add(infoCloud, serverConstr);

    serverConstr.gridx = 0;
    serverConstr.gridy++;
    serverConstr.weightx = 0;
    // A fresh Insets resets the left gap for the second row's first cell.
    serverConstr.insets = new Insets(0, 0, 0, 0);
    customServerRadio.addActionListener(e -> {
      // The field's enabled state follows the radio's current selection, and focus moves to the
      // field so the user can type at once.
      customServerField.setEnabled(customServerRadio.isSelected());
      customServerField.requestFocus();
    });
    customServerRadio.setOpaque(false);
    customServerField.setOpaque(false);
    add(customServerRadio, serverConstr);

    serverConstr.gridx++;
    serverConstr.weightx = 1;
    serverConstr.fill = GridBagConstraints.HORIZONTAL;
    serverConstr.insets.left = SwingLayoutInsets.CONTROLS_SUBORDINATE__INSETS;
    add(customServerField, serverConstr);


    serverConstr.gridx++;
    serverConstr.weightx = 0;
    serverConstr.fill = GridBagConstraints.NONE;
    serverConstr.insets.left = 0;
    JLabel infoEnterprise = UserInteractionHelper.buildInfoButton(
        MessagesProvider.getInstance().getMessage("enterprise"),
        MessagesProvider.getInstance().getMessage("enterprise_server_info"));
    add(infoEnterprise, serverConstr);
    
    // Keep the normal border so it can be restored after an error.
    customServerFieldNormalBorder = customServerField.getBorder();
    // This 2-pixel line in the error color replaces the field's border while an error is shown.
    customServerFieldErrorBorder = BorderFactory.createLineBorder(Colors.ERROR_COLOR, 2);

    // The group keeps the two radios mutually exclusive. Neither one is selected after
    // construction until setCustomServerSelected is called.
    ButtonGroup serverAddressButtonsGroup = new ButtonGroup();
    serverAddressButtonsGroup.add(defaultServerRadio);
    serverAddressButtonsGroup.add(customServerRadio);
  }

  /**
   * Requests focus on the custom server field if it is selected.
   */
  public void focus() {
    // When the cloud choice is active, focus is left where it is.
    if (customServerRadio.isSelected()) {
      customServerField.requestFocus();
    }
  }

  /**
   * Set custom server selected.
   * 
   * @param enterpriseSelected Binary flag for button.
   */
  public void setCustomServerSelected(boolean enterpriseSelected) {
    // Both radios are set explicitly, and the field's enabled state is kept in step with the
    // enterprise choice.
    defaultServerRadio.setSelected(!enterpriseSelected);
    customServerRadio.setSelected(enterpriseSelected);
    customServerField.setEnabled(enterpriseSelected);
  }

  /**
   * Set enterprise server text.
   * 
   * @param enterpriseText The text to set.
   */
  public void setCustomServerFieldText(String enterpriseText) {
    customServerField.setText(enterpriseText);
  }

  /**
   * @return The selected server address.
   */
  public String getCustomServerAddress() {
    // The cloud choice returns the same fixed address the label shows. Otherwise the field text is
    // returned as typed, which may be empty.
    if (defaultServerRadio.isSelected()) {
      return "https://cloud-server.example";
    } 

    return customServerField.getText();
  }

  /**
   * Show an error border around the field.
   */
  public void showErrorBorder() {
    customServerField.setBorder(customServerFieldErrorBorder);
  }
  
  /**
   * Hide the error border.
   */
  public void hideErrorBorder() {
    customServerField.setBorder(customServerFieldNormalBorder);
  }

  /**
   * Saves the current server address to the options.
   */
  public void saveCurrentServerAddressToOptions() {
    // This stores the field text itself rather than the resolved address, so the typed enterprise
    // address is saved even while cloud is selected.
    String serverAddress = customServerField.getText();
    OptionsManager.getInstance().setOption(OptionTag.OTHER_SERVER_URL, serverAddress);
  }
}
