/*
 * Renders one remote task as a Swing panel laid out on a three-row grid. The top row holds the
 * review status and the new-activity links, the middle row holds the summary link across both
 * columns, and the bottom row holds the creation time and a hover actions toolbar. update refills
 * every part from a RemoteTask and rebuilds the actions that open the task or its activity in a
 * browser. setActions and removeActions show or hide the hover toolbar and toggle the summary
 * highlight, and paint fills the background when the row is selected or has activity.
 * Popup-trigger mouse events on the child components are handed to the operations handler.
 */
package com.valtevik.tasks.view.task.renderer;

import com.valtevik.tasks.view.TasksOperationsHandler;
import com.valtevik.tasks.options.OptionTag;
import com.valtevik.tasks.options.OptionsManager;
import com.valtevik.tasks.view.task.RemoteTask;
import com.valtevik.tasks.view.task.Task;
import com.valtevik.ui.ComponentsNames;
import com.valtevik.ui.IconsProvider;
import com.valtevik.ui.MessagesProvider;
import com.valtevik.ui.constants.Colors;
import com.valtevik.ui.swing.layout.SwingUtil;
import com.valtevik.view.HoverButtonsToolbar;
import com.valtevik.view.LinkTextArea;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JLabel;

public class RemoteTaskRenderer extends TaskRendererPanel {
	
  /**
   * The summary.
   */
  private final LinkTextArea summaryLinkTextArea;
  
  /**
   * Creation time text.
   */
  private final JLabel creationTimeLabel = new JLabel();
  
  /**
   * Review status label e.g. open/closed/integrating.
   */
  private final JLabel reviewStatusLabel = new JLabel();
  
  /**
   * The actions toolbar.
   */
  private final HoverButtonsToolbar actionsToolbar;
  
  /**
   * What messages and changes are there for this task.
   */
  private final HoverButtonsToolbar messagesAndChangesToolbar;
  
  /**
   * The action that opens the task in a browser.
   */
  private AbstractAction openTaskInBrowserAction  = null;
  
  /**
   * Action - open messages.
   */
  private AbstractAction openTaskActivityInBrowserAction = null;
  
  /**
   * The task operations handler.
   */
  private final TasksOperationsHandler handler;
  
  /**
   * Has any activity modified the task data?
   */
  private boolean hasActivity;
  
  /**
   * The return value from <code>getTaskId()</code>.
   */
  private String taskId = null;
  
  /**
   * Amount of the top adjustment for the links.
   */
  private static int LINK_TOP_ADJUSTMENT = 6;
  
  /**
   * Creates a remote task renderer component.
   * @param handler The task operations handler.
   */
  public RemoteTaskRenderer(final TasksOperationsHandler handler){
    creationTimeLabel.setForeground(Colors.INACTIVE_TEXT_COLOR);
    // The 6-pixel top border matches the top offset passed to the actions toolbar in the same
    // bottom row; the row insets below subtract it again.
    creationTimeLabel.setBorder(BorderFactory.createEmptyBorder(LINK_TOP_ADJUSTMENT, 0, 0, 0));
    reviewStatusLabel.setForeground(Colors.INACTIVE_TEXT_COLOR);
    
    this.handler = handler;
    
    setName(ComponentsNames.REMOTE_TASK.toString());
    setBorder(
        BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(Colors.TASK_BORDER),
            SwingUtil.createContainerMarginEmptyBorder()));
    
    setLayout(new GridBagLayout());
    
    // Initialize layout constrains.
    GridBagConstraints mainConstr = new GridBagConstraints();
    // Row 0, column 0: the status label keeps its natural size and takes no extra width.
    mainConstr.gridx = 0;
    mainConstr.gridy = 0;
    mainConstr.gridwidth = 1;
    mainConstr.weightx = 0;
    mainConstr.fill = GridBagConstraints.NONE;
    mainConstr.insets = new Insets(0, 0, 0, 0);
    
        
    // [[[   Review status - closed
    add(reviewStatusLabel, mainConstr);
    //            ]]]
    
    
    // [[[  First row toolbar with changes indicators
    mainConstr.gridx++;
    // Column 1 of row 0 takes all remaining width, and the EAST anchor pushes the activity links
    // to the right edge.
    mainConstr.weightx = 1;
    mainConstr.fill = GridBagConstraints.HORIZONTAL;
    mainConstr.anchor = GridBagConstraints.EAST;
    messagesAndChangesToolbar = new HoverButtonsToolbar(0, 0) {
      @Override
      public void delegatePopupTriggerEvent(MouseEvent e) {
        // Forwarding lets the tasks list handle popup triggers over this toolbar as if they
        // happened on the list itself.
        handler.delegateMouseEventToTasksList(e);
      }
    };
    add(messagesAndChangesToolbar, mainConstr);
    //           ]]]
    
    
    // [[[  Summary text
    mainConstr.gridx = 0;
    // Row 1: the summary spans both columns with an 11-pixel gap above it.
    mainConstr.gridy++;
    mainConstr.gridwidth = 2;
    mainConstr.weightx = 1;
    mainConstr.fill = GridBagConstraints.HORIZONTAL;
    mainConstr.anchor = GridBagConstraints.WEST;
    mainConstr.insets = new Insets(11, 0, 0, 0);
    summaryLinkTextArea = new LinkTextArea(
        null,
        MessagesProvider.getInstance().getMessage("summary_tooltip"),
        false,
        true,
	LINK_TOP_ADJUSTMENT,
	0)  {
      @Override
      public void performAction() {
        // The link is active only while setActions has highlighted it. The action stays null until
        // the first update with a RemoteTask, so clicks before that do nothing.
        if (summaryLinkTextArea.isLinkActive() && openTaskInBrowserAction != null) {
          openTaskInBrowserAction.actionPerformed(null);
        }
      }
      @Override
      public void delegatePopupTriggerEvent(MouseEvent e) {
        handler.delegateMouseEventToTasksList(e);
      }
    };
    add(summaryLinkTextArea, mainConstr);
    // ]]]
    
    mainConstr.gridy++;
    mainConstr.gridwidth = 1;
    mainConstr.weightx = 0;
    mainConstr.fill = GridBagConstraints.NONE;
    // Row 2 uses a top inset of 11 - 6 = 5 because the creation label's own 6-pixel border adds
    // the rest, which keeps the visible gap at 11.
    mainConstr.insets = new Insets(11 - LINK_TOP_ADJUSTMENT, 0, 0, 0);
    add(creationTimeLabel, mainConstr);
    
    mainConstr.gridx++;
    mainConstr.weightx = 1;
    mainConstr.fill = GridBagConstraints.HORIZONTAL;
    mainConstr.anchor = GridBagConstraints.EAST;
    // The left inset of 11 separates the actions toolbar from the time label.
    mainConstr.insets = new Insets(11 - LINK_TOP_ADJUSTMENT, 
	    11, 0, 0);
    
   actionsToolbar = new HoverButtonsToolbar(LINK_TOP_ADJUSTMENT, 0) {
      @Override
      public void delegatePopupTriggerEvent(MouseEvent e) {
        handler.delegateMouseEventToTasksList(e);
      }
    };
    add(actionsToolbar, mainConstr);
  }

  
  
  @Override
  public void update(final Task task) {
    // Any other Task type leaves the previous contents and taskId unchanged; only the setOpaque
    // call below runs.
    if (task instanceof RemoteTask) {
      taskId = task.getID();
    final RemoteTask remoteTask = (RemoteTask) task;
    
    // Set the flag.
    hasActivity = remoteTask.getNewMessagesCount() > 0 || remoteTask.getFilesChangedCount() > 0;
    
    // Update summary.
    summaryLinkTextArea.setText(remoteTask.getSummary());
    
    // Update creation time
    creationTimeLabel.setText(
        DateFormaterUtil.formatDateInCurrentContext(remoteTask.getTimestamp(), false));
    
    // A new action is built on each update and captures this remoteTask, so a summary click opens
    // the task rendered most recently.
    openTaskInBrowserAction = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        handler.openInBrowser(remoteTask);
      }
    };
    
    // A closed review takes precedence over integrating when both flags are true.
    if(remoteTask.isReviewClosed()){
      reviewStatusLabel.setIcon(IconsProvider.getInstance().getIcon("/ReviewClosed12.png"));
      reviewStatusLabel.setText(MessagesProvider.getInstance().getMessage("review_closed"));
      reviewStatusLabel.setForeground(Colors.DISABLED_FOREGROUND);
    } else if(remoteTask.isIntegratingReviews()){
      reviewStatusLabel.setIcon(IconsProvider.getInstance().getIcon("/Integrating12.png"));
      reviewStatusLabel.setText(MessagesProvider.getInstance().getMessage("integrating_review"));
      reviewStatusLabel.setForeground(Colors.DISABLED_FOREGROUND);
    } else {
      reviewStatusLabel.setIcon(null);
      reviewStatusLabel.setText("");
    }
    
    // Both activity links below call this shared action, so they open the same activity view.
    openTaskActivityInBrowserAction = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        handler.openActivityInBrowser(remoteTask);
      }
    };
    
    // Get the text for new messages.
    final String newMessagesInfo = getNewMessagesInfo(remoteTask);
    
    // Get the text for new changes.
    final String newChangesInfo = getNewChangesInfo(remoteTask);
    
    // Messages come before changes in the list. A null text (checks skipped) or an empty text
    // (count of zero) adds no link, so the list can end up with zero, one or two actions.
    List<Action> actions = new ArrayList<Action>();
    if(newMessagesInfo != null && !newMessagesInfo.isEmpty()){
      
      // The link for new messages
      AbstractAction newMessagesAction = new AbstractAction(newMessagesInfo) {
        @Override
        public void actionPerformed(ActionEvent e) {
          openTaskActivityInBrowserAction.actionPerformed(null);
        }
      };
      newMessagesAction.putValue(
          Action.SHORT_DESCRIPTION, 
          MessagesProvider.getInstance().getMessage("new_messages_tooltip"));
      actions.add(newMessagesAction);
    } 
    
    if(newChangesInfo != null && !newChangesInfo.isEmpty()){
      // Only the link for changes
      AbstractAction newChangesAction = new AbstractAction(newChangesInfo) {
        @Override
        public void actionPerformed(ActionEvent e) {
          openTaskActivityInBrowserAction.actionPerformed(null);
        }
      };
      newChangesAction.putValue(
          Action.SHORT_DESCRIPTION, 
          MessagesProvider.getInstance().getMessage("new_changes_tooltip"));
      actions.add(newChangesAction);
    }
    
    // The toolbar returns the link areas it created for these actions. The listeners highlight
    // each link only while the mouse is over it.
    List<LinkTextArea> linkTextAreas = messagesAndChangesToolbar.setActions(
        actions,
        false,
        Colors.INACTIVE_TEXT_COLOR, false);
    
    // Add mouse listeners to the LinkTextAreas
    for (final LinkTextArea linkTextArea : linkTextAreas) {
      linkTextArea.addMouseListener(new MouseAdapter() {
        public void mouseEntered(MouseEvent e) {
          linkTextArea.setLinkActive(true);
        }

        public void mouseExited(MouseEvent e) {
          linkTextArea.setLinkActive(false);
        }
      });
    }
    }
    
    // A non-opaque panel lets the color filled in paint show through instead of being covered by
    // the default background.
    setOpaque(false);
  }



    /**
     * Get the new changes as a string representation to list in the tasks view header.
     * 
     * @param remoteTask The remote task.
     * 
     * @return The new changes sub string. 
     */
    private String getNewChangesInfo(final RemoteTask remoteTask) {
      // Returns null when activity checks are skipped, an empty string when the count is zero or
      // less, the singular message for 1, and otherwise the plural pattern. For example, 3 formats
      // x_files_changed with argument 3. MessageFormat applies locale number formatting, so 1234
      // may render with a grouping separator.
      String newChangesInfo = null;
      if (!OptionsManager.getInstance().getBooleanProperty(OptionTag.SKIP_ACTIVITY_CHECKS)) {
        StringBuilder info = new StringBuilder();
        
        int filesChangedCount = remoteTask.getFilesChangedCount();
        if(filesChangedCount > 0){
          if(filesChangedCount == 1){
            info.append(MessagesProvider.getInstance().getMessage("one_file_changed"));  
          } else {
            info.append(MessageFormat.format(
                MessagesProvider.getInstance().getMessage("x_files_changed"), filesChangedCount));
          }
        }
        
        newChangesInfo = info.toString();
      }
      return newChangesInfo;
    }



    /**
     * Get the new messages as a string representation to list in the tasks view header.
     * 
     * @param remoteTask The remote task.
     * 
     * @return The new messages sub string. 
     */
    private String getNewMessagesInfo(final RemoteTask remoteTask) {
      // Follows the same rules as getNewChangesInfo: null when skipped, empty when there are no
      // new messages, singular for exactly 1, and the formatted x_new_messages pattern above 1.
      String newMessagesInfo = null;
      if (!OptionsManager.getInstance().getBooleanProperty(OptionTag.SKIP_ACTIVITY_CHECKS)) {
        StringBuilder info = new StringBuilder();

        int newMessagesCount = remoteTask.getNewMessagesCount();
        if(newMessagesCount > 0){
          if(newMessagesCount == 1){
            info.append(MessagesProvider.getInstance().getMessage("one_new_message"));  
          } else {
            info.append(MessageFormat.format(
                MessagesProvider.getInstance().getMessage("x_new_messages"), newMessagesCount));
          }
        }
          
        newMessagesInfo = info.toString();
      }
      return newMessagesInfo;
    }



   @Override
   public void setActions(List<Action> actions) {
     // Clearing first keeps repeated calls from piling up buttons left from an earlier hover.
     actionsToolbar.removeAll();
     actionsToolbar.setActions(actions, true, null, true);
     
     // Always highlight the summary.
     summaryLinkTextArea.setLinkActive(true);
     
     // The toolbar's children changed, so the layout must be recomputed before the row is redrawn.
     revalidate();
     repaint();
   }



   @Override
  public void removeActions() {
    // The summary highlight is cleared here as well, which also stops its performAction from
    // opening the browser.
    actionsToolbar.removeAll();
    
    // Remove the highlight from the summary.
    summaryLinkTextArea.setLinkActive(false);
    
    revalidate();
    repaint();
  }

  
  
  
  @Override
  public void paint(Graphics g) {
    // When the row is both selected and active, the selection color wins.
    if(isSelected() || hasActivity){
      Graphics2D gg = (Graphics2D) g;
    
      gg.setColor(isSelected() ? Colors.SELECTION_COLOR_FOR_PAINT : Colors.TASK_WITH_CHANGES_COLOR_FOR_PAINT);
      gg.fillRect(0, 0, getWidth(), getHeight());
    }
    
    // The background is filled before super.paint so that borders and children draw on top of it.
    super.paint(g);
  }

  
  
  /**
   * @return the summaryLinkTextArea
   */
  public LinkTextArea getSummaryLinkTextArea() {
    return summaryLinkTextArea;
  }

  
  
  /**
   * @return the creationTimeLabel
   */
  public JLabel getCreationTimeLabel() {
    return creationTimeLabel;
  }

  
  
  /**
   * @return the messagesAndChangesToolbar
   */
  public HoverButtonsToolbar getMessagesAndChangesToolbar() {
    return messagesAndChangesToolbar;
  }

  
  
  /**
   * @return the taskId
   */
  public String getTaskId() {
    // Stays null until update has been called with a RemoteTask.
    return taskId;
  }
}
