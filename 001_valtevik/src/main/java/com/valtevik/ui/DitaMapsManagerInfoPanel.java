package com.valtevik.ui;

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
 * Message panel shown on top of a ditamap in the DITA Maps Manager 
 * that asks the user if he wants to create a task for it.
 *
 */
public abstract class DitaMapsManagerInfoPanel extends JPanel {

  /**
   * Constructor.
   * 
   * @param browserOpener Browser opener.
   */
  public DitaMapsManagerInfoPanel(BrowserOpener browserOpener) {
    // Only a top line of 1 pixel separates the panel from the map view above it.
    this.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Colors.INFO_PANEL_TOP_BORDER));

    this.setLayout(new GridBagLayout());

    JLabel questionLabel = new JLabel(
        MessagesProvider.getInstance().getMessage("dita_map_info_panel_question"));

    JButton createReviewButton = new JButton();
    createReviewButton.setAction(
        new AbstractAction(MessagesProvider.getInstance().getMessage("create_review_task_button_text")) {
          @Override
          public void actionPerformed(ActionEvent e) {
            showTasksView();
          }
        });

    // The close action hides the panel and stores the option, so it stays hidden for later maps as
    // well.
    JButton closeButton = new ToolbarButton(new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        DitaMapsManagerInfoPanel.this.setVisible(false);
        // Persisted so the choice survives a restart; hiding alone would only last for this panel
        // instance.
        OptionsManager.getInstance().setOption(OptionTag.SHOW_INFO_PANEL_IN_DITAMAP_VIEW, false);
      }
    }, false);
    closeButton.setToolTipText(MessagesProvider.getInstance().getMessage("close"));
    closeButton.setIcon(Icons.getIcon("/images/CloseDatePicker12.png"));
    closeButton.setFocusable(false);
    // The last two flags are passed to LinkTextArea as given.
    LinkTextArea readMoreLink = new LinkTextArea(
        MessagesProvider.getInstance().getMessage("read_more"),
        MessageFormat.format(
            MessagesProvider.getInstance().getMessage("read_more_tooltip"), PluginConstants.TASKS_VIEW_TITLE),
        true, false) {
      @Override
      public void performAction() {
        browserOpener.openWebpage("https://www.vendor.example/product.html");
      }

      // Overridden empty so right-clicks on the link do not open a popup.
      @Override
      public void delegatePopupTriggerEvent(MouseEvent e) {
        // Nothing.
      }
    };

    // Add components to the panel.
    GridBagConstraints constraints = new GridBagConstraints();
    // Row 0: the question spans columns 0 and 1, with the close button in column 2.
    constraints.gridx = 0;
    constraints.gridy = 0;
    constraints.gridwidth = 2;
    constraints.gridheight = 1;
    constraints.weightx = 0;
    constraints.weighty = 0;
    constraints.fill = GridBagConstraints.NONE;
    constraints.anchor = GridBagConstraints.WEST; // aligns the content to the left when there is extra space.
    constraints.insets = new Insets(9, 9, 0, 0);
    this.add(questionLabel, constraints);

    // Column 2 takes all extra width (weightx 1), which pushes the close button to the far right.
    constraints.gridx += 2;
    constraints.gridwidth = 1;
    constraints.weightx = 1;
    constraints.anchor = GridBagConstraints.NORTHEAST;  // aligns the content to the top-right corner when there is extra space.
    constraints.insets = new Insets(3, 11, 0, 3);
    this.add(closeButton, constraints);

    // Row 1: the create button in column 0 and the link in column 1, under the question.
    constraints.gridx = 0;
    constraints.gridy++;
    constraints.weightx = 0;
    constraints.anchor = GridBagConstraints.WEST; // aligns the content to the left when there is extra space.
    constraints.insets = new Insets(7, 9, 9, 0);
    this.add(createReviewButton, constraints);

    constraints.gridx++;
    constraints.anchor = GridBagConstraints.EAST; // aligns the content to the right when there is extra space.
    // Only the left inset changes; the other sides keep the 7, 9, 9 from the create button's row.
    constraints.insets.left = 7;
    this.add(readMoreLink, constraints);

    // For the TooltipManager.sharedInstance() to work at mouse over of the close button.
    ToolTipManager.sharedInstance().registerComponent(this);
  }
    
  /**
   * Called when the user presses the button.
   */
  public abstract void showTasksView();
}
