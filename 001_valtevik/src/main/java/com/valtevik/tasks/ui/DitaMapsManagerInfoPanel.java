/*
 * Builds a bordered info bar that offers to create a review task. The bar has a question label, a
 * "create" button that calls the abstract showTasksView, a close button, and a "read more" link
 * that opens a web page through the given BrowserOpener. Closing hides the bar and sets the
 * SHOW_INFO_PANEL_IN_DITAMAP_VIEW option to false. Subclasses decide what showing the tasks view
 * means.
 */
package com.valtevik.tasks.ui;

import com.valtevik.connection.BrowserOpener;
import com.valtevik.tasks.PluginConstants;
import com.valtevik.tasks.options.OptionTag;
import com.valtevik.tasks.options.OptionsManager;
import com.valtevik.ui.constants.Colors;
import com.valtevik.view.LinkTextArea;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ToolTipManager;

import ro.sync.exml.workspace.api.standalone.ui.ToolbarButton;
import ro.sync.ui.Icons;

/**
 * A panel shown in the DITA maps manager which proposes the users to create
 * a review task.
 */
@SuppressWarnings("serial")
public abstract class DitaMapsManagerInfoPanel extends JPanel {
  
  /**
   * Constructor
   * 
   * @param browserOpener Helper to open web pages.
   */
  public DitaMapsManagerInfoPanel(BrowserOpener browserOpener) {
    // A one-pixel line on the top edge only separates the bar from the content above it.
    setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Colors.INFO_PANEL_TOP_BORDER));
    setLayout(new GridBagLayout());

    JLabel infoLabel = new JLabel(MessagesProvider.getInstance().getMessage("dita_map_info_panel_question"));

    JButton createReviewTaskButton = new JButton();
    // The button's action carries the localized label and sends the click to the subclass through
    // showTasksView.
    createReviewTaskButton.setAction(new AbstractAction(MessagesProvider.getInstance().getMessage("create_review_task_button_text")) {
      @Override
      public void actionPerformed(ActionEvent e) {
        showTasksView();
      }
    });
    
    // Besides hiding this panel, the action stores false for the show-info-panel option, so code
    // that reads that option sees the user's dismissal.
    AbstractAction closeAction = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        DitaMapsManagerInfoPanel.this.setVisible(false);
        OptionsManager.getInstance().setOption(OptionTag.SHOW_INFO_PANEL_IN_DITAMAP_VIEW, Boolean.FALSE);
      }
    };
    
    JButton closeButton = new ToolbarButton(closeAction, false);
    closeButton.setToolTipText(MessagesProvider.getInstance().getMessage("close"));
    closeButton.setIcon(Icons.getIcon("/images/CloseDatePicker12.png"));    
    closeButton.setFocusable(false);
    
    // The tooltip is the localized "read more" text with the view title filled in by
    // MessageFormat.
    LinkTextArea readMoreLink = new LinkTextArea(
        MessagesProvider.getInstance().getMessage("read_more"),
        MessageFormat.format(
            MessagesProvider.getInstance().getMessage("read_more_tooltip"),
            PluginConstants.VIEW_TITLE), 
        true,
        false) {
      @Override
      public void performAction() {
        browserOpener.openWebpage("https://www.plugin-vendor.example/content_fusion.html");
      }

      // Left empty so popup trigger clicks on the link do nothing.
      @Override
      public void delegatePopupTriggerEvent(MouseEvent e) {        
      }
    };
    
    
    // Row 0 holds the label, spanning columns 0 and 1, and the close button in column 2.
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.gridx = 0;
    constraints.gridy = 0;
    constraints.gridwidth = 2;
    constraints.gridheight = 1;
    constraints.weightx = 0.0;
    constraints.weighty = 0.0;
    constraints.fill = GridBagConstraints.NONE;
    constraints.anchor = GridBagConstraints.WEST;
    constraints.insets = new Insets(9, 9, 0, 0);
    add(infoLabel, constraints);
    
    constraints.gridx += 2;
    constraints.gridwidth = 1;
    // Column 2 gets all the spare width (weightx 1.0), which pushes the close button to the
    // north-east corner.
    constraints.weightx = 1.0;
    constraints.anchor = GridBagConstraints.NORTHEAST;
    constraints.insets = new Insets(3, 11, 0, 3);
    add(closeButton, constraints);
    
    // Row 1 puts the create button in column 0 and the link in column 1, anchored east.
    constraints.gridx = 0;
    constraints.gridy ++;
    constraints.weightx = 0.0;
    constraints.anchor = GridBagConstraints.WEST;
    constraints.insets = new Insets(7, 9, 9, 0);
    add(createReviewTaskButton, constraints);
    
    constraints.gridx ++;
    constraints.anchor = GridBagConstraints.EAST;
    // This changes the Insets object set just above. GridBagLayout keeps its own clone of the
    // constraints on each add, so only the link gets insets of (7, 7, 9, 0).
    constraints.insets.left = 7;
    add(readMoreLink, constraints);
    
    // Registers the panel itself with the shared tooltip manager.
    ToolTipManager.sharedInstance().registerComponent(this);
  }
  
  /**
   * Invoked when the user wants to see the tasks view.
   */
  public abstract void showTasksView();

}
