package com.valtevik.project.view;

import com.valtevik.connection.BrowserOpener;
import com.valtevik.connection.User;
import com.valtevik.connection.operation.response.IncommingCommitStatusResponse;
import com.valtevik.connection.operation.response.OutgoingCommitStatusResponse;
import com.valtevik.controller.BasePanelController;
import com.valtevik.controller.ErrorHandler;
import com.valtevik.project.ProjectBranchesInfo;
import com.valtevik.project.ProjectInfo;
import com.valtevik.project.ProjectTreeModel;
import com.valtevik.project.ProjectTreeRenderer;
import com.valtevik.project.ProjectTreeUtil;
import com.valtevik.server.ServerAccess;
import com.valtevik.tasks.connection.requests.AuthenticationInfoManager;
import com.valtevik.ui.AWTUtil;
import com.valtevik.ui.ComponentsNames;
import com.valtevik.ui.IconsProvider;
import com.valtevik.ui.MessagesProvider;
import com.valtevik.ui.constants.Colors;
import com.valtevik.view.BasePanel;
import com.valtevik.view.PanelsPool;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.exml.workspace.api.standalone.ui.OxygenUIComponentsFactory;
import ro.sync.exml.workspace.api.standalone.ui.ToolbarButton;
import ro.sync.ui.application.HelpPageProvider;

/**
 * The Project view.
 */
public class ProjectViewPanel extends BasePanel  implements HelpPageProvider, ProjectView {
  
  /**
   * Logger for logging.
   */
  private static final Logger log = LoggerFactory.getLogger(ProjectViewPanel.class);

  /**
   * Number of seconds between two status polls.
   */
  private static final int NAP_TIME = 10;

  /**
   * The constants from here down are CardLayout card names; each must match the name used where
   * its card is added and where it is shown.
   */
  private static final String ACCESS_RESTRICTED_PANEL = "ACCESS_RESTRICTED_PANEL";

  private static final String UPGRADE_REQUIRED_PANEL = "UPGRADE_REQUIRED_PANEL";

  private static final String PROJECT_GUIDANCE_PANEL = "PROJECT_GUIDANCE_PANEL";

  private static final String PROJECT_TREE_PANEL = "PROJECT_TREE_PANEL";

  private static final String PROJECTS_AND_BRANCHES_PANEL = "PROJECTS_AND_BRANCHES_PANEL";

  /**
   * <p>Displays the   project names.</p>
   */
  private JComboBox<ProjectInfo> projectCombo;

  /**
   * Displays the branches of the project selected in {@link #projectCombo}.
   */
  private JComboBox<String> projectBranchesCombo;
  
  /**
   * Tree viewing the content of a project.
   */
  private JTree projectTree;
  
  /**
   * Button used to pull changes.
   */
  private PullCommitsButton pullChangesButton;
  
  /**
   * Button used to push changes.
   */
  private PushCommitsButton pushChangesButton;
  
  /**
   * The button used to refresh the list of projects.
   */
  private ToolbarButton refreshButton;
  
  /**
   * Status thread
   */
  private Thread statusThread;

  /**
   * Refresh the list of projects.
   */
  private AbstractAction refreshProjectsAction = new AbstractAction(
      MessagesProvider.getInstance().getMessage("refresh_projects")) {
    @Override
    public void actionPerformed(ActionEvent e) {
      ((ProjectViewPanelController) controller).refreshProjects();
    }
  };

  /**
   * 'Open in browser' action.
   */
  private AbstractAction openProjectInBrowserAction = new AbstractAction(
      MessagesProvider.getInstance().getMessage("open_project_in_content_fusion")) {
    @Override
    public void actionPerformed(ActionEvent e) {
      ((ProjectViewPanelController) controller).openCurrentProjectInBrowser();
    }
  };

  /**
   * Panel containing the project and branches drop-downs.
   */
  private JPanel projectsAndBranchesPanel;
  
  /**
   * Flag indicating whether the status thread has been stopped
   */
  private volatile boolean statusThreadStopped;

  /**
	 * Constructor
	 *
	 * @param browserOpener             opens a browser
	 * @param authenticationInfoManager for managing the authentication
	 */
	public ProjectViewPanel(
			BrowserOpener browserOpener,
			AuthenticationInfoManager authenticationInfoManager) {
		super(browserOpener, authenticationInfoManager);
		
		// Register this panel with the pool
		PanelsPool.getInstance().registerPanel(this);
    
    addComponentListener(new ComponentAdapter() {
      private int lastPanelWidth;
      
      @Override
      public void componentResized(ComponentEvent e) {
        // Only a width change triggers the work below; height-only resizes are ignored.
        int currentPanelWidth = getWidth();
        if (currentPanelWidth != lastPanelWidth) {
          lastPanelWidth = currentPanelWidth;
          // Refreshes the user information on resize, since its display depends on the available
          // width.
          if (isVisible()) {
            Optional<User> userOpt = controller.getUser();
            
            if (controller.isConnected() && userOpt.isPresent()) {
              //  Update the user name when the panel width changes
              displayUserInformationInPanel(userOpt.get());
            }
            
            // Forces the layout to be recomputed right away for the new width.
            invalidate();
            doLayout();
          }
        }
      }
    });
	}

  @Override
	protected void addSpecificActionsInDropdown() {
	  userDropDownButton.add(openProjectInBrowserAction);
    userDropDownButton.add(refreshProjectsAction);
	}
	
	/**
	 * @return A panel containing the pull & push buttons.
	 */
	protected JPanel createPullAndPushButtonsPanel() {
	  JPanel buttonsPanel = new JPanel(new GridBagLayout());
	  buttonsPanel.setBorder(BorderFactory.createEmptyBorder(7, 0, 5, 0));
	  pullChangesButton = new PullCommitsButton((ProjectViewPanelController) controller);
    pushChangesButton = new PushCommitsButton((ProjectViewPanelController) controller);
    
    JPanel pullButtonAndWarningLabel = new JPanel();
    pullButtonAndWarningLabel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    pullButtonAndWarningLabel.add(pullChangesButton);
    pullButtonAndWarningLabel.add(pullChangesButton.getWarningLabel());
    
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.fill = GridBagConstraints.NONE;
    gbc.weightx = 0.5;
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.anchor = GridBagConstraints.WEST;
    buttonsPanel.add(pullButtonAndWarningLabel, gbc);
    
    gbc.gridx = 1;
    gbc.anchor = GridBagConstraints.EAST;
    buttonsPanel.add(pushChangesButton, gbc); 
	  
	  return buttonsPanel;
	}
	
  /**
   * @return <code>true</code> if the panel is effectively visible in the UI.
   */
  private boolean isEffectivelyVisible() {
    if (!isShowing()) { 
      return false;
    }
   
    // Skip status requests when the application is not active
    return controller.isApplicationActive();
  }
  
  /**
   * Start the status thread
   */
  public void startStatusThread() {
		// Only one status thread may run; any earlier one is stopped and joined before a new one
		// is created.
		stopStatusThread();

		// Without project access no polling thread is started, and the previous one has already
		// been stopped above.
		if (!((ProjectViewPanelController) controller).getServerVersionAccessManager().canAccessProjects()) {
		  return;
		}
		
		// With no project selected no thread is started, so polling waits until a later call finds
		// a selection.
		ProjectInfo selectedProject = (ProjectInfo) projectCombo.getSelectedItem();
		if (selectedProject != null) {
			// Reset the flag before starting, because a preceding stopStatusThread() left it true
			// and the new loop would exit at once.
			statusThreadStopped = false;
			statusThread = new Thread(() -> {
				// Polls the incoming and outgoing commit status about every NAP_TIME seconds, only
				// while the panel is showing, the application is active and the controller is
				// connected.
				while (!statusThreadStopped && !Thread.currentThread().isInterrupted()) {
					if (isEffectivelyVisible() && controller.isConnected()) {
					  try {
					    ((ProjectViewPanelController) controller)
	              .getIncomingCommitStatus(success -> AWTUtil.invokeLater(() -> pullChangesButton.getWarningLabel().setVisible(!success)));
					    ((ProjectViewPanelController) controller)
	              .getOutgoingCommitStatus();
					  } catch (Exception e) {
					    // Any failure ends the polling thread for good; it only starts again
					    // through another call to startStatusThread().
					    log.error("Error requesting statuses {}", e, e);
					    return;
					  }
					}
					try {
						// The nap is cut into one-second sleeps so a stop or interrupt is
						// noticed within about a second instead of after the full NAP_TIME.
						for (int i = 0; i < NAP_TIME && !statusThreadStopped && !Thread.currentThread().isInterrupted(); i ++) {
				  		Thread.sleep(1000);
				  	}
					} catch (InterruptedException e) {
						// Restore the interrupt flag so the loop condition also sees it, then
						// leave the loop.
						Thread.currentThread().interrupt();
						break;
					}
				}
			});

			// Daemon, so a thread still polling never keeps the JVM alive on exit.
			statusThread.setDaemon(true);
    	statusThread.start();
		}
	}

	@Override
  public void setIncommingCommitStatus(IncommingCommitStatusResponse response) {
    // The status of the pull button notifies the user about incoming commits to pull
    pullChangesButton.setStatus(response);
  }
  
  @Override
  public void setOutgoingCommitStatus(OutgoingCommitStatusResponse response) {
    pushChangesButton.setStatus(response);
  }
  
	@Override
	protected void createAdditionalPanel(JPanel connectionPanel) {
	  projectsAndBranchesPanel = new JPanel(new CardLayout());
	  
	  //creates the project's status panel
    JPanel statusPanel = new JPanel(new GridBagLayout());
    statusPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    GridBagConstraints c = new GridBagConstraints();
    c.gridy = 0;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.anchor = GridBagConstraints.WEST;
    
    c.gridx = 0;
    c.weightx = 0.7;
    projectCombo = OxygenUIComponentsFactory.createComboBox(new DefaultComboBoxModel<>());
    projectCombo.addItemListener(e -> {
      if (e.getStateChange() == ItemEvent.SELECTED) {
        // Project selection changed!
        projectChanged(true);
      }
    });
    
    // Kept so the wrapping renderer below can delegate to it and change only the width.
    ListCellRenderer<? super ProjectInfo> baseRenderer = projectCombo.getRenderer();
    //renderer that sets the preferred width of content fusion project combo to the value of the combo's
    //display area width
    projectCombo.setRenderer((list, 
        value, idx, sel, focus) -> {
          Component comp = baseRenderer.getListCellRendererComponent(list, value, idx, sel, focus);
          // Each cell gets the combo's current width, so long project names do not widen the popup
          // or the combo itself.
          comp.setPreferredSize(new Dimension(projectCombo.getWidth(), comp.getPreferredSize().height)); 
          return comp;
        });
    // ensure one row height
    int height = projectCombo.getPreferredSize().height;
    // A small preferred width lets GridBagLayout share the row by weight instead of by name
    // length.
    projectCombo.setPreferredSize(new Dimension(100, height));
    projectCombo.setMinimumSize(new Dimension(50, height));
    projectCombo.setMaximumSize(null);
    statusPanel.add(projectCombo, c);

    c.gridx++;
    // make sure the branches combo is narrower (expandable)
    c.weightx = 0.3; 
    c.anchor = GridBagConstraints.EAST;
    projectBranchesCombo = OxygenUIComponentsFactory.createComboBox(new DefaultComboBoxModel<String>());
    projectBranchesCombo.addItemListener(e -> {
      if (e.getStateChange() == ItemEvent.SELECTED) {
        // Project branch selection changed!
        projectBranchChanged();
      }
    });
    
    // Add popup menu listener to refresh branches when dropdown is about to become visible
    projectBranchesCombo.addPopupMenuListener(new PopupMenuListener() {
      @Override
      public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
        // Get the currently selected project
        ProjectInfo selectedProject = (ProjectInfo) projectCombo.getSelectedItem();
        if (selectedProject != null) {
          // Get the currently selected branch as a fallback
          String currentBranchName = (String) projectBranchesCombo.getSelectedItem();
          // Refresh the branches list with showProgress=false
          ((ProjectViewPanelController) controller).retrieveProjectBranches(
              selectedProject.getProjectId(), currentBranchName, false);
        }
      }

      @Override
      public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
        // Do nothing
      }

      @Override
      public void popupMenuCanceled(PopupMenuEvent e) {
        // Do nothing
      }
    });
    
    Dimension branchesPreferred = projectBranchesCombo.getPreferredSize();
    projectBranchesCombo.setPreferredSize(new Dimension(50, branchesPreferred.height));
    projectBranchesCombo.setMinimumSize(new Dimension(30, branchesPreferred.height));
    projectBranchesCombo.setMaximumSize(null);

    JPanel branchesPanel = new JPanel(new BorderLayout());
    branchesPanel.setBorder(BorderFactory.createEmptyBorder(0, 7, 0, 0));
    branchesPanel.add(projectBranchesCombo, BorderLayout.CENTER);
    statusPanel.add(branchesPanel, c);

    // Refresh projects button
    c.gridx = 2;
    c.weightx = 0;
    c.fill = GridBagConstraints.NONE;
    c.anchor = GridBagConstraints.CENTER;
        
    refreshButton = new ToolbarButton(refreshProjectsAction, false);
    refreshButton.setIcon(IconsProvider.getInstance().getIcon("/Refresh16.png"));
    refreshButton.setToolTipText(MessagesProvider.getInstance().getMessage("refresh_projects"));
    refreshButton.setBorder(BorderFactory.createEmptyBorder(0, 7, 0, 0));
    refreshButton.setMinimumSize(new Dimension(20, 20));
    // The button already holds this action in its constructor, so this listener runs the refresh a
    // second time on each click.
    refreshButton.addActionListener(e -> refreshProjectsAction.actionPerformed(e));
    statusPanel.add(refreshButton, c);
    
    c.gridx = 0;
    c.gridy++;
    // The buttons row spans all three columns and takes all the extra vertical space.
    c.gridwidth = 3;
    c.weightx = 1;
    c.weighty = 1;
    c.fill = GridBagConstraints.BOTH;
    statusPanel.add(createPullAndPushButtonsPanel(), c);

		projectsAndBranchesPanel.add(statusPanel, PROJECTS_AND_BRANCHES_PANEL);
		// The row keeps at least 200 px of width; its height is left to its content.
		projectsAndBranchesPanel.setMinimumSize(new Dimension(200, 0));
		connectionPanel.setMinimumSize(new Dimension(200, connectionPanel.getMinimumSize().height));
		connectionPanel.add(projectsAndBranchesPanel, BorderLayout.SOUTH);
	}

	@Override
	protected JPanel createMainPanel() {
	  JPanel projectPanel = new JPanel(new CardLayout());
	  
	  projectPanel.setMinimumSize(new Dimension(0, 0));
	  projectPanel.setPreferredSize(null);
	  
    projectTree = OxygenUIComponentsFactory.createTree(new ProjectTreeModel());
    projectTree.setName(ComponentsNames.PROJECT_TREE_NAME.toString());
    projectTree.setBackground(Colors.PANELS_BG);
    projectTree.setRootVisible(false);
    projectTree.setShowsRootHandles(true);
    projectTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
    projectTree.setCellRenderer(new ProjectTreeRenderer());
    projectTree.setBorder(BorderFactory.createEmptyBorder(11, 11, 11, 11));
    // The callback selects a newly created folder once the tree is refreshed, and only if its path
    // is found in the model.
    ProjectTreeUtil.customizeProjectTree((ProjectViewPanelController) controller, projectTree, true, createdFolderName -> {
      // Select the created folder after it is refreshed
      TreeModel model = projectTree.getModel();
      TreePath path = ProjectTreeUtil.findPathInTree(model, createdFolderName, false);
      if (path != null) {
        // Selection and scrolling are done on the event thread.
        AWTUtil.invokeLater(() -> {
          projectTree.setSelectionPath(path);
          projectTree.scrollPathToVisible(path);
        });
      }
    });
    JScrollPane treeScrollPane = createScrollPane();
    treeScrollPane.setViewportView(projectTree);
    
    treeScrollPane.getVerticalScrollBar().setUnitIncrement(10);
    projectPanel.add(treeScrollPane, PROJECT_TREE_PANEL);
	  // The PROJECT_TREE_PANEL card is added first, so it is the one CardLayout shows until
	  // displayPanel() picks another.
	  projectPanel.add(new AccessRestrictedPanel(), ACCESS_RESTRICTED_PANEL);
	  projectPanel.add(new UpgradeRequiredPanel(), UPGRADE_REQUIRED_PANEL);
	  projectPanel.add(new ProjectGuidancePanel((ProjectViewPanelController) controller), PROJECT_GUIDANCE_PANEL);
	  
    return projectPanel;
	}
	
	@Override
	protected BasePanelController createController() {
	  ServerAccess serverAccess = ServerAccess.getInstance();
    return new ProjectViewPanelController(this, 
        serverAccess.getServerRequestsHandler(),
        serverAccess.getNotificationsServerRequestsHandler(), 
        serverAccess.getServerAuthenticationManager(), 
        browserOpener);
	}

	@Override
	protected String getRefreshActionName() {
	  return ComponentsNames.REFRESH_PROJECT_LINK.toString();
	}
	
	public String getHelpPageID() {
	  // The connected help page documents the Projects view; without a connection a general
	  // product page is shown.
	  return controller.isConnected() ? 
	  	"https://www.valtevik.com/doc/help.php?product=addons&pageId=cf-projects-view" : 
	  	"https://www.valtevik.com/content_fusion.html";
	}

	@Override
	protected String getVisiblePanelIdWhenConnected(boolean connected) {
		return connected ? "mainPanelID" : "mainPanelConnectionInfoID";
	}

	@Override
	public void askEditorsForSave() {
	  // Do nothing.
	}
	
	@Override
	protected ErrorHandler createErrorHandler() {
		return new ProjectServerRequestsErrorsUtil(this);
	}
	
	@Override
	protected JComponent createExtraPresentationPanel() {
		return null;
	}

  public void updateProjects(List<ProjectInfo> projects, String currentProjectId) {
    // Sorts the list passed in, case-insensitively by name, so the caller's list is changed.
    projects.sort((p0, p1) -> p0.getName().compareToIgnoreCase(p1.getName()));
    
    List<String> newProjectIDs = projects.stream().map(p -> p.getProjectId()).collect(Collectors.toList());
    int itemCount = projectCombo.getItemCount();

    // Compute the current list IDs 
    List<String> currentProjectIDs = new ArrayList<>(itemCount);
    for (int i = 0; i < itemCount; i++) {
      currentProjectIDs.add(projectCombo.getItemAt(i).getProjectId());
    }

    // Do not update the model if the list didn't actually change.
    if (!newProjectIDs.isEmpty() && newProjectIDs.equals(currentProjectIDs)) {
      // We also need to keep the selection stable
      ProjectInfo selectedProjectInfo = (ProjectInfo) projectCombo.getSelectedItem();
      if (selectedProjectInfo == null || !selectedProjectInfo.getProjectId().equals(currentProjectId)) {
        int currentProjectIndex = newProjectIDs.indexOf(currentProjectId);
        // Falls back to index 0 when the wanted project is missing; the list here is not empty, so
        // index 0 exists.
        projectCombo.setSelectedIndex(currentProjectIndex >= 0 ? currentProjectIndex : 0);
      }
      return;
    }
    
    ProjectInfo[] projectsArray = new ProjectInfo[projects.size()];

    // A new model is set instead of changing the old one in place.
    projectCombo.setModel(new DefaultComboBoxModel<>(projects.toArray(projectsArray)));

    // The selection made below fires the item listener, which calls projectChanged(true) on a
    // change; projectChanged(false) afterwards loads the branches again without progress.
    int currentProjectIndex = newProjectIDs.indexOf(currentProjectId);
    if (currentProjectIndex >= 0) {
      projectCombo.setSelectedIndex(currentProjectIndex);
    } else if (!newProjectIDs.isEmpty()) {
      // Current project not found in the new list, select the first one
      projectCombo.setSelectedIndex(0);
    } else {
      // Explicitly clear selection when list is empty
      projectCombo.setSelectedIndex(-1);
      
    }
    
    // Only trigger branch loading if we have a valid selection
    int selectedIndex = projectCombo.getSelectedIndex();
    if (selectedIndex >= 0 && selectedIndex < projectCombo.getItemCount()) {
      ProjectInfo selected = (ProjectInfo) projectCombo.getSelectedItem();
      if (selected != null && selected.getProjectId() != null) {
        projectChanged(false);
      }
    }
  }
	
  public void updateProjectBranches(ProjectBranchesInfo branchesInfo, String currentBranchName) {
    // Sort the branches before setting the model
    branchesInfo.getBranches().sort(String::compareToIgnoreCase);
    
    // Check if dropdown is currently visible
    if (projectBranchesCombo.isPopupVisible()) {
      // Only update if the data has actually changed
      if (areBranchesDifferent(branchesInfo.getBranches())) {
        // Close the dropdown and update the branches list
        projectBranchesCombo.hidePopup();
        // Deferred so the popup has closed before the model is replaced.
        SwingUtilities.invokeLater(() -> {
          updateProjectBranchesInternal(branchesInfo, currentBranchName);
        });
      }
      return;
    }
    
    // If dropdown is not visible, update immediately
    updateProjectBranchesInternal(branchesInfo, currentBranchName);
	}
  
  /**
   * Compare the new branches with the current ones.
   * 
   * @param newBranches New branches to compare against.
   * @return <code>true</code> If the branches are different.
   */
  private boolean areBranchesDifferent(List<String> newBranches) {
    // Also case-insensitively sorted; the lists count as equal only if they hold the same items in
    // the same order.
    List<String> currentBranches = new ArrayList<>();
    for (int i = 0; i < projectBranchesCombo.getItemCount(); i++) {
      currentBranches.add(projectBranchesCombo.getItemAt(i));
    }
    
    // Sort both lists for comparison
    currentBranches.sort(String::compareToIgnoreCase);
    
    // Compare the lists
    return !currentBranches.equals(newBranches);
  }
  
  /**
   * Updates the project branches list.
   * 
   * @param branchesInfo The project branches info.
   * @param currentBranchName The name of the currently selected branch.
   */
  private void updateProjectBranchesInternal(ProjectBranchesInfo branchesInfo, String currentBranchName) {
    // Sort the branches before setting the model
    branchesInfo.getBranches().sort(String::compareToIgnoreCase);
    // The combo selects a branch during the rebuild, so the item listener and
    // projectBranchChanged() may run more than once, and each run reloads the files.
    projectBranchesCombo.removeAllItems();
    projectBranchesCombo.setModel(new DefaultComboBoxModel<>(
        branchesInfo.getBranches().toArray(new String[0])));
    
    // Try to maintain the current selection
    boolean found = false;
    for (int i = 0; i < projectBranchesCombo.getItemCount(); i++) {
      String item = projectBranchesCombo.getItemAt(i);
      // Exact, case-sensitive match; a null currentBranchName matches nothing, so the first branch
      // is used.
      if (item.equals(currentBranchName)) {
        projectBranchesCombo.setSelectedIndex(i);
        found = true;
        break;
      }
    }
    
    if (!found && projectBranchesCombo.getItemCount() > 0) {
      // Fallback: select the first branch.
      projectBranchesCombo.setSelectedIndex(0);
    }
    
    // Only trigger branch change if we have a valid selection
    int selectedIndex = projectBranchesCombo.getSelectedIndex();
    if (selectedIndex >= 0 && selectedIndex < projectBranchesCombo.getItemCount()) {
      ProjectInfo currentProject = (ProjectInfo) projectCombo.getSelectedItem();
      if (currentProject != null && currentProject.getProjectId() != null) {
        projectBranchChanged();
      }
    }
  }

  public void displayPanel(ProjectPanelType panelType) {
    // Show the proper panel
    switch (panelType) {
      case PROJECT_TREE:
        ((CardLayout) getMainPanel().getLayout()).show(getMainPanel(), PROJECT_TREE_PANEL);
        break;
      case ACCESS_RESTRICTED:
        ((CardLayout) getMainPanel().getLayout()).show(getMainPanel(), ACCESS_RESTRICTED_PANEL);
        break;
      case UPGRADE_REQUIRED:
        ((CardLayout) getMainPanel().getLayout()).show(getMainPanel(), UPGRADE_REQUIRED_PANEL);
        break;
      case PROJECT_GUIDANCE:
        ((CardLayout) getMainPanel().getLayout()).show(getMainPanel(), PROJECT_GUIDANCE_PANEL);
        break;
      default:
        break;
    }

    // Enable or disable project-related controls based on panel type
    SwingUtilities.invokeLater(() -> {
      enableProjectControls(panelType == ProjectPanelType.PROJECT_TREE);
      
      projectsAndBranchesPanel.revalidate();
      projectsAndBranchesPanel.doLayout();
      getConnectionInfoPanel().revalidate();
      getConnectionInfoPanel().doLayout();
      JPanel mainPanel = getMainPanel();
      mainPanel.revalidate();
      mainPanel.doLayout();
      revalidate();
      doLayout();
    });
	}
	
  /**
   * Enable or disable project-related controls based on the panel type.
   * 
   * @param enable <code>true</code> to enable controls, <code>false</code> to disable them
   */
  private void enableProjectControls(boolean enable) {
    // Disable/enable project dropdown
	projectCombo.setEnabled(enable);
    
    // Disable/enable branches dropdown 
    projectBranchesCombo.setEnabled(enable);
    
    // Disable/enable pull button
    pullChangesButton.setEnabled(enable);
    
    // Disable/enable refresh button
    refreshButton.setEnabled(enable);
    
    // Disable/enable push button
    pushChangesButton.setEnabled(enable);
  }

  /**
   * Clearing the combos runs their listeners; a deselect fires only DESELECTED, so no project
   * change follows.
   */
  public void clearProjectSelection() {
    // Clear the project combo box
    projectCombo.setSelectedIndex(-1);
    // Clear the branches combo box
    projectBranchesCombo.removeAllItems();
  }

  /**
   * Stores the selected project and branch in the controller, then reloads the project files for
   * them; the branch may be null.
   */
  public void projectBranchChanged() {
    ProjectInfo selectedProject = (ProjectInfo) projectCombo.getSelectedItem();
    String currentBranchName = (String) projectBranchesCombo.getSelectedItem();
    if (selectedProject == null || selectedProject.getProjectId() == null) {
      // Nothing is selected
      return;
    }
    ((ProjectViewPanelController) controller).setCurrentProjectId(selectedProject.getProjectId());
    ((ProjectViewPanelController) controller).setCurrentBranchName(currentBranchName);
    ((ProjectViewPanelController) controller).retrieveProjectFiles(true, null);
  }

  /**
   * Uses the project's own branch as the current one and loads its branch list; the files are
   * loaded once a branch is selected there.
   */
  public void projectChanged(boolean showProgress) {
    ProjectInfo selectedProject = (ProjectInfo) projectCombo.getSelectedItem();
    if (selectedProject == null || selectedProject.getProjectId() == null) {
      // Nothing is selected
      return;
    }
    ((ProjectViewPanelController) controller).setCurrentProjectId(selectedProject.getProjectId());
    ((ProjectViewPanelController) controller).setCurrentBranchName(selectedProject.getBranch());
    ((ProjectViewPanelController) controller).retrieveProjectBranches(
        selectedProject.getProjectId(), selectedProject.getBranch(), showProgress);
  }
  
  AuthenticationInfoManager getAuthenticationInfoManager() {
    return authenticationInfoManager;
  }

  public ProjectViewPanelController getController() {
    return (ProjectViewPanelController) controller;
  }

  /**
   * Stop the status thread
   */
  public void stopStatusThread() {
    Thread threadToStop;
    
    threadToStop = statusThread;

    if (threadToStop == null) {
      return;
    }

    // Set the flag before interrupting so the loop ends even if the interrupt lands between
    // checks.
    statusThreadStopped = true;
    threadToStop.interrupt();
    try {
      // Waits at most 5 seconds (5 * 1000 ms); if the thread is still running after that, this
      // method returns anyway.
      threadToStop.join(5 * 1000);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    
    synchronized(this) {
      // Clear the field only if it still refers to the thread stopped here, so a newer thread
      // stored meanwhile is kept.
      if (statusThread == threadToStop) {
        statusThread = null;
      }
    }
  }

  @Override
  public boolean shouldRetrieveProjects() {
    // Make sure we have a project list if the current one is empty.
    return projectCombo.getItemCount() == 0;
  }

  /**
   * @return The tree instance from the panel.
   */
  public JTree getProjectTree() {
    return projectTree;
  }
}
