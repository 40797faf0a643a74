package com.valtevik.project.view;

import com.google.common.annotations.VisibleForTesting;
import com.valtevik.connection.BrowserOpener;
import com.valtevik.connection.NotificationsServerRequestsHandler;
import com.valtevik.connection.ServerRequestsHandler;
import com.valtevik.connection.ServerVersionProvider;
import com.valtevik.connection.User;
import com.valtevik.connection.operation.OperationType;
import com.valtevik.connection.operation.exception.ServerOperationException;
import com.valtevik.connection.operation.exception.ServerRequestException;
import com.valtevik.connection.operation.listener.IncommingCommitStatusRequestListener;
import com.valtevik.connection.operation.listener.NewFolderRequestListener;
import com.valtevik.connection.operation.listener.OutgoingCommitStatusRequestListener;
import com.valtevik.connection.operation.listener.PullIncommingChangesRequestListener;
import com.valtevik.connection.operation.listener.RetrieveProjectBranchesRequestListener;
import com.valtevik.connection.operation.listener.RetrieveProjectFilesRequestListener;
import com.valtevik.connection.operation.listener.RetrieveProjectsRequestListener;
import com.valtevik.connection.operation.response.IncommingCommitStatusResponse;
import com.valtevik.connection.operation.response.OutgoingCommitStatusResponse;
import com.valtevik.connection.operation.response.PullIncommingChangesResponse;
import com.valtevik.controller.BasePanelController;
import com.valtevik.files.FusionUrlStreamHandlerPluginExtension;
import com.valtevik.files.FusionUrlUtil;
import com.valtevik.project.NewFolderCallBack;
import com.valtevik.project.ProjectBranchesInfo;
import com.valtevik.project.ProjectFileInfo;
import com.valtevik.project.ProjectFileNode;
import com.valtevik.project.ProjectInfo;
import com.valtevik.project.ProjectTreeModel;
import com.valtevik.project.files.FileWriteListener;
import com.valtevik.project.files.FusionApiClient;
import com.valtevik.tasks.ReviewContributeTasksPluginExtension;
import com.valtevik.tasks.connection.requests.AuthenticationInfoManager;
import com.valtevik.tasks.connection.requests.ServerAuthenticationManager;
import com.valtevik.tasks.options.OptionTag;
import com.valtevik.tasks.options.OptionsManager;
import com.valtevik.ui.AWTUtil;
import com.valtevik.ui.MessagesProvider;
import com.valtevik.view.BasePanel;
import com.valtevik.view.ProgressDialog;

import java.awt.Dialog;
import java.awt.Window;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.util.Equaler;
import ro.sync.exml.workspace.api.editor.WSEditor;
import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;

/**
 * Controller for the Project tab.
 * 
 * THREADING:
 * - Server requests are asynchronous - most methods return immediately
 * - Listeners and callbacks execute when the server responds
 */
public class ProjectViewPanelController extends BasePanelController {

  private static final Logger log = LoggerFactory.getLogger(ProjectViewPanelController.class);

  private final ProjectView projectView;
  private String currentProjectId = OptionsManager.getInstance().getStringProperty(OptionTag.CURRENT_PROJECT_ID);
  private String currentBranchName = OptionsManager.getInstance().getStringProperty(OptionTag.CURRENT_BRANCH_NAME);
  private String currentServerUrl = OptionsManager.getInstance().getStringProperty(OptionTag.CURRENT_SERVER_URL);
  private boolean skipCurrentFileWriteEvent = false;
  private int progressDialogDelay = 2000;
  private ServerVersionAccessManager serverVersionAccessManager;
  /**
   * Last retrieved project files from server.
   * Cached for checking if a newly written file exists before opening it.
   */
  private List<ProjectFileInfo> lastProjectFiles;
  /**
   * Last retrieved projects from server.
   * Used to validate if the current project still exists before making branch operations.
   */
  private List<ProjectInfo> lastProjects;

  private Set<String> savedURLs = ConcurrentHashMap.newKeySet();

  /**
   * Gets the AuthenticationInfoManager from the ProjectViewPanel.
   * 
   * @return The AuthenticationInfoManager instance.
   */
  private AuthenticationInfoManager getAuthenticationInfoManager() {
    if (projectView instanceof ProjectViewPanel) {
      ProjectViewPanel panel = (ProjectViewPanel) projectView;
      return panel.getAuthenticationInfoManager();
    }
    throw new IllegalStateException("Cannot access AuthenticationInfoManager");
  }

  /**
   * Constructor.
   * 
   * @param projectView Project view.
   * @param serverRequestExecutor Server requests executor.
   * @param notificationsServerRequestsHandler Notifications server requests handler.
   * @param authenticationManager Authentication manager.
   * @param browserOpener Browser opener.
   */
  public ProjectViewPanelController(ProjectView projectView, ServerRequestsHandler serverRequestExecutor,
      NotificationsServerRequestsHandler notificationsServerRequestsHandler, ServerAuthenticationManager authenticationManager, BrowserOpener browserOpener) {
    super(projectView, serverRequestExecutor, notificationsServerRequestsHandler, authenticationManager, browserOpener);
    this.projectView = projectView;    

    // The panel cast inside getAuthenticationInfoManager means construction throws
    // IllegalStateException unless the view is a ProjectViewPanel; projectView must already be
    // assigned above this call.
    AuthenticationInfoManager authInfoManager = getAuthenticationInfoManager();
    ServerVersionProvider serverVersionProvider = new ServerVersionProvider(authInfoManager);
    this.serverVersionAccessManager = new ServerVersionAccessManager(serverVersionProvider, authInfoManager);

    // Registering the write listener last ensures the listener sees a fully initialized
    // controller, since its callback calls retrieveProjectFiles, which reads the authentication
    // manager and current project fields.
    setupFileWriteListener();
  }

  /**
   * Setup listener to refresh project when new files are written.
   * 
   * The listener is registered both on the stream handler plugin extension and,
   * if available, directly on the FusionApiClient.
   */
  private void setupFileWriteListener() {
    FileWriteListener listener = new FileWriteListener() {
      @Override
      public void fileWritten(URL url) {
        // Every written URL is recorded, including ones whose refresh is skipped, so
        // checkEditorFocused can later tell that a custom-area editor's file was saved and force
        // its refresh.
        savedURLs.add(url.toExternalForm());
        // The flag suppresses exactly one write event: the save issued by refreshEditorURL before
        // it closes a modified editor. Without it, that save would trigger another file refresh,
        // which refreshes editors again and can loop.
        if (skipCurrentFileWriteEvent) {
          // The write was triggered by refreshOpenedEditorsURLs(), skip only this one
          skipCurrentFileWriteEvent = false;
        } else {
          log.debug("New file written, refreshing project: {}", url);
          // Refresh the project files
          SwingUtilities.invokeLater(() -> retrieveProjectFiles(false, null));
        }
      }
    };
    
    // Register on the static holder
    FusionUrlStreamHandlerPluginExtension.setProjectFileWriteListener(listener);
    
    // Also register directly on the client
    FusionApiClient apiClient = FusionUrlStreamHandlerPluginExtension.getProjectFusionApiClient();
    // The client may not exist yet, in which case only the static holder carries the listener.
    if (apiClient != null) {
      apiClient.setFileWriteListener(listener);
    }
  }

  /**
   * Retrieve the projects from the server. If a current project is set, its branches and files
   * are also retrieved.
   * 
   * @param currentProjectId Current project ID.
   * @param currentBranchName Current branch name.
   * @param showProgress Whether to show the progress dialog.
   */
  public void retrieveProjects(String currentProjectId, String currentBranchName, boolean showProgress) {
    // Only try to retrieve projects if the user is logged in and is an author
    Optional<User> user = getAuthenticationManager().getUser();
    // Users who are absent or not authors get no request at all; the else branch still picks a
    // panel so the view never stays blank.
    boolean shouldTryToRetrieveProjects = user.isPresent() && user.get().isAuthor();

    if (shouldTryToRetrieveProjects) {
      ProgressDialog progressDialog = showProgress ? 
          createProgressDialog(MessagesProvider.getInstance().getMessage("loading_projects")) : null;
      // The parameter is copied into a local name so the anonymous listener captures it
      // explicitly.
      boolean finalShowProgress = showProgress;
      serverRequestsHandler.getProjects(new RetrieveProjectsRequestListener() {
        // Volatile because the flag is written by the request callbacks and read by the delay
        // thread that decides whether to show the dialog.
        private volatile boolean requestCompleted = false;

        @Override
        public void requestFailed(ServerRequestException ex) {
          requestCompleted = true;
          projectView.getErrorsHandler().handleServerRequestException(ex, "review.all.tasks.id", null, false);
          hideDialog(progressDialog);
        }

        @Override
        public void requestEnded(boolean canceled, boolean exceptionThrown) {
          requestCompleted = true;
          projectView.setRefreshInProgressIconVisible(false);
          hideDialog(progressDialog);
        }

        @Override
        public void beforeRequestStarted() {
          if (progressDialog != null) {
            progressDialog.setStatus("Retrieving projects from server...");
            // The dialog is shown only if the request is still running after progressDialogDelay
            // milliseconds (2000 by default), so quick responses never flash a dialog. The sleep
            // is not cancelled; the flag check after it is what prevents a late show.
            new Thread(() -> {
              try {
                Thread.sleep(progressDialogDelay);
              } catch (InterruptedException ignored) {
              }
              if (!requestCompleted) {
                AWTUtil.invokeLater(() -> progressDialog.setVisible(true));
              }
            }).start();
          }
        }

        @Override
        public void setRefreshTime(int refreshTime) {
        }

        @Override
        public void projectsRetrieved(List<ProjectInfo> projects) {
          // Marking completion first keeps the delay thread from showing the dialog while the
          // result is being applied.
          requestCompleted = true;
          // Cache the projects for later validation
          lastProjects = projects;
          AWTUtil.invokeLater(() -> {
            // The fields, not the method parameters, are used here; the parameters of
            // retrieveProjects are shadowed by same-named fields and are not read.
            updateProjects(projects, ProjectViewPanelController.this.currentProjectId);
            // Validate that the current project still exists
            if (ProjectViewPanelController.this.currentProjectId != null && 
                !isProjectInList(ProjectViewPanelController.this.currentProjectId, projects)) {
              log.warn("Current project {} no longer exists, resetting project and branch", 
                  ProjectViewPanelController.this.currentProjectId);
              // This clears the stored project and branch, so neither branches nor files are
              // requested for a project the server no longer lists.
              handleProjectNoLongerExists();
            } else {
              // Project still exists or there is no current project, proceed with retrieving branches and files if needed
              if (ProjectViewPanelController.this.currentProjectId != null) {
                // Retrieve branches for the current project
                retrieveProjectBranches(ProjectViewPanelController.this.currentProjectId, 
                    ProjectViewPanelController.this.currentBranchName, finalShowProgress);
                // Refresh files if we also have a branch
                if (ProjectViewPanelController.this.currentBranchName != null) {
                  // Files are fetched only once both a project and a branch are known;
                  // retrieveProjectFiles would otherwise just log and return.
                  retrieveProjectFiles(finalShowProgress, null);
                }
              }
            }
            // Projects are available if the list is not empty
            displayAppropriatePanel(!projects.isEmpty());
          });

          hideDialog(progressDialog);
        }
      });
    } else {
      displayAppropriatePanel(false);
    }
  }

  /**
   * Update project selector with projects list and current project.
   * 
   * @param projects Projects list.
   * @param currentProjectId Current project ID.
   */
  protected void updateProjects(List<ProjectInfo> projects, String currentProjectId) {
    ((ProjectViewPanel) projectView).updateProjects(projects, currentProjectId);
  }
  
  /**
   * Check if a project exists in the provided list.
   * 
   * @param projectId Project ID to check.
   * @param projects List of projects from the server.
   * @return true if the project exists in the list, false otherwise.
   */
  private boolean isProjectInList(String projectId, List<ProjectInfo> projects) {
    // A null id or list counts as absent, so callers treat the project as missing rather than
    // throwing.
    if (projectId == null || projects == null) {
      return false;
    }
    return projects.stream().anyMatch(p -> projectId.equals(p.getProjectId()));
  }
  
  /**
   * Handle the scenario when the current project no longer exists on the server.
   * This method resets the project and branch selections and clears all related data.
   */
  private void handleProjectNoLongerExists() {
    log.info("Project {} no longer exists, resetting current project and branch", currentProjectId);
    
    // Reset current project and branch in controller and settings
    setCurrentProjectId(null);
    setCurrentBranchName(null);
    
    // Update UI: clear branches and tree
    if (projectView instanceof ProjectViewPanel) {
      ProjectViewPanel panel = (ProjectViewPanel) projectView;
      
      // Clear branches dropdown
      ProjectBranchesInfo emptyBranches = new ProjectBranchesInfo();
      emptyBranches.setBranches(new ArrayList<>());
      // An empty list rather than null is passed, so the branch selector is emptied instead of
      // receiving no data.
      panel.updateProjectBranches(emptyBranches, null);
      
      // Clear tree
      panel.getProjectTree().setModel(new ProjectTreeModel());
      
      // Clear project selection
      AWTUtil.invokeLater(() -> {
        panel.clearProjectSelection();
      });
    }
  }

  /**
   * Refresh projects from server.
   */
  public void refreshProjects() {
    // Check if user can access projects and if we need to display an upgrade or access restriction message
    if (!serverVersionAccessManager.canAccessProjects()) {
      displayAppropriatePanel(false);
      return;
    }
    
    retrieveProjects(currentProjectId, currentBranchName, true);
  }

  /**
   * Retrieve project branches for the current project from the server.
   * 
   * @param currentProjectId The current project ID.
   * @param currentBranchName The current branch name.
   * @param showProgress Whether to show the progress dialog.
   */
  public void retrieveProjectBranches(String currentProjectId, String currentBranchName, boolean showProgress) {
    // Only try to retrieve branches if user is an author and a project is selected
    Optional<User> user = getAuthenticationManager().getUser();
    // A null project id, missing user or non-author skips both the existence check and the request
    // silently.
    boolean shouldTryToRetrieveProjectBranches = currentProjectId != null
        && user.isPresent() && user.get().isAuthor();
    
    // Validate that the project still exists before calling the server
    if (shouldTryToRetrieveProjectBranches && lastProjects != null && 
        !isProjectInList(currentProjectId, lastProjects)) {
      log.warn("Cannot retrieve branches: project {} no longer exists", currentProjectId);
      handleProjectNoLongerExists();
      return;
    }

    if (shouldTryToRetrieveProjectBranches) {
      ProgressDialog progressDialog = showProgress ? 
          createProgressDialog(MessagesProvider.getInstance().getMessage("loading_project_branches")) : null;

      serverRequestsHandler.getProjectBranches(currentProjectId, new RetrieveProjectBranchesRequestListener() {
        private volatile boolean requestCompleted = false;

        @Override
        public void requestFailed(ServerRequestException ex) {
          requestCompleted = true;
          projectView.getErrorsHandler().handleServerRequestException(ex, "review.all.tasks.id", null, false);
          hideDialog(progressDialog);
        }

        @Override
        public void requestEnded(boolean canceled, boolean exceptionThrown) {
          requestCompleted = true;
          projectView.setRefreshInProgressIconVisible(false);
          hideDialog(progressDialog);
        }

        @Override
        public void beforeRequestStarted() {
          if (progressDialog != null) {
            progressDialog.setStatus("Retrieving project branches from server...");
            new Thread(() -> {
              try {
                Thread.sleep(progressDialogDelay);
              } catch (InterruptedException ignored) {
              }
              if (!requestCompleted) {
                AWTUtil.invokeLater(() -> progressDialog.setVisible(true));
              }
            }).start();
          }
        }

        @Override
        public void setRefreshTime(int refreshTime) {
        }

        @Override
        public void projectBranchesRetrieved(ProjectBranchesInfo branches) {
          requestCompleted = true;
          // The branch name passed into this method, not the field, selects the branch shown.
          updateProjectBranches(branches, currentBranchName);

          hideDialog(progressDialog);
        }
      });
    }
  }

  /**
   * Update project branches selector with project branches and current branch.
   * 
   * @param branches Project branches.
   * @param selectedBranch Selected branch.
   */
  protected void updateProjectBranches(ProjectBranchesInfo branches, String selectedBranch) {
    ((ProjectViewPanel) projectView).updateProjectBranches(branches, selectedBranch);
  }


  /**
   * Retrieve and display project files from server for the current project and branch.
   * 
   * @param showProgress Whether to show the progress dialog.
   * @param performOnSuccess Optional action to perform after files are successfully retrieved.
   */
  public void retrieveProjectFiles(boolean showProgress, Runnable performOnSuccess) {
    // Only try to retrieve files if user is an author and a project is selected
    Optional<User> user = getAuthenticationManager().getUser();
    boolean shouldTryToRetrieveProjectFiles = user.isPresent() && user.get().isAuthor();

    if (shouldTryToRetrieveProjectFiles) {
      // Both values are required because the file request is scoped to one project and one branch.
      if (currentProjectId == null || currentBranchName == null) {
        log.warn("Cannot refresh project: project ID or branch name not set");
        return;
      }
      
      // Validate that the project still exists before attempting to refresh files
      if (lastProjects != null && !isProjectInList(currentProjectId, lastProjects)) {
        log.warn("Cannot retrieve files: project {} no longer exists", currentProjectId);
        handleProjectNoLongerExists();
        return;
      }

      log.debug("Refreshing project data for project: {}, branch: {}", 
          currentProjectId, currentBranchName);

      ProgressDialog progressDialog = showProgress ? 
          createProgressDialog(MessagesProvider.getInstance().getMessage("loading_project_files")) : null;

      try {
        serverRequestsHandler.getProjectFiles(currentProjectId, currentBranchName, 
            new RetrieveProjectFilesRequestListener() {
              private volatile boolean requestCompleted = false;

              @Override
              public void requestFailed(ServerRequestException ex) {
                requestCompleted = true;
                // The cache is dropped on failure, so newFileExistsInCurrentProjectFiles reports
                // false and editors are not reopened from outdated data.
                lastProjectFiles = null;
                projectView.getErrorsHandler().handleServerRequestException(ex, "review.all.tasks.id", null, false);
                hideDialog(progressDialog);
              }

              @Override
              public void requestEnded(boolean canceled, boolean exceptionThrown) {
                requestCompleted = true;
                projectView.setRefreshInProgressIconVisible(false);
                hideDialog(progressDialog);
              }

              @Override
              public void beforeRequestStarted() {
                if (progressDialog != null) {
                  progressDialog.setStatus("Retrieving project files from server...");
                  new Thread(() -> {
                    try {
                      Thread.sleep(progressDialogDelay);
                    } catch (InterruptedException ignored) {
                    }
                    if (!requestCompleted) {
                      AWTUtil.invokeLater(() -> progressDialog.setVisible(true));
                    }
                  }).start();
                }
              }

              @Override
              public void setRefreshTime(int refreshTime) {
              }

              @Override
              public void projectFilesRetrieved(List<ProjectFileInfo> projectFiles) {
                requestCompleted = true;
                // Cache the project files for later validation
                lastProjectFiles = projectFiles;
                // The fields are read when the response arrives, so a project or branch switch
                // made in between tags the nodes with the new context.
                updateProjectTree(convertToProjectFileNodes(projectFiles, currentProjectId, currentBranchName));
                // The success action runs after updateProjectTree has queued its own EDT task, so
                // the new model is already set when the action runs.
                AWTUtil.invokeLater(() -> {
                  if (performOnSuccess != null) {
                    performOnSuccess.run();
                  }
                  // The dialog is disposed directly here because this code already runs on the
                  // EDT.
                  if (progressDialog != null) {
                    progressDialog.setVisible(false);
                    progressDialog.dispose();
                  }
                });
              }
            });
      } catch (Exception e) {
        log.error("Error refreshing project data", e);
        projectView.getErrorsHandler().handleServerRequestException(
            new ServerRequestException("Failed to refresh project data", e), null, null, true);
        hideDialog(progressDialog);
      }
    }
  }

  /**
   * Open a file in the editor.
   * 
   * This method ensures that a project is selected before attempting to open the file.
   * The URL is retrieved from the server and opened in the editor.
   * 
   * @param fileNode ProjectFileNode to open.
   */
  public void openFile(ProjectFileNode fileNode) {
    log.debug("Opening file: {}", fileNode.getPath());

    // Validate that a project is selected before attempting to open the file.
    if (currentProjectId == null) {
      log.warn("Cannot open file: project ID is null. Please select a project first.");
      String errorMessage = "Cannot open file: No project selected. Please select a project from the dropdown first.";
      ReviewContributeTasksPluginExtension.getPluginWorkspaceAccess().showErrorMessage(errorMessage);
      return;
    }

    ProgressDialog progressDialog = createProgressDialog(
        MessagesProvider.getInstance().getMessage("opening_file"));
    progressDialog.setStatus(MessageFormat.format(
        MessagesProvider.getInstance().getMessage("opening_file_with_name"), fileNode.getName()));

    // Connecting and resolving the editor URL are blocking server calls, so they run off the EDT.
    SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
      @Override
      protected Void doInBackground() {
        try {
          // Ensure connection is active before opening file
          ensureConnectionActive();

          String url = serverRequestsHandler.getOpenInEditorURL(fileNode.getPath(), currentProjectId, currentBranchName);
          ReviewContributeTasksPluginExtension.getPluginWorkspaceAccess()
              .open(FusionUrlUtil.getFusionProjectUrlFromAPIBrowserUrl(new URL(url)));
        } catch (ServerOperationException | MalformedURLException e) {
          projectView.getErrorsHandler()
              .handleServerRequestException(new ServerRequestException("Failed to open file", e), null, null, true);
        }
        return null;
      }

      @Override
      protected void done() {
        hideDialog(progressDialog);
      }
    };

    worker.execute();       

    // The dialog appears only if opening takes longer than 2 seconds and no modal dialog is up; it
    // waits for modal dialogs, such as a login prompt raised while reconnecting, so it does not
    // cover them.
    new Thread(() -> {
      try {
        Thread.sleep(2000);
        while (isAnyModalDialogVisible()) {
          Thread.sleep(100);
        }
        if (!worker.isDone()) {
          SwingUtilities.invokeLater(() -> progressDialog.setVisible(true));
        }
      } catch (InterruptedException ignored) {
        // The interrupt status is restored so the thread's owner can still see it.
        Thread.currentThread().interrupt();
      }
    }, "ProgressDialog-Display-Thread").start();
  }

  /**
   * @return <code>true</code> if any modal dialog is visible currently.
   */
  private boolean isAnyModalDialogVisible() {
    // Only visible modal dialogs count; modeless windows do not delay the progress dialog.
    return Arrays.stream(Window.getWindows())
        .anyMatch(w -> w instanceof Dialog && w.isVisible() && ((Dialog) w).isModal());
  }

  /**
   * Ensure connection to server is active before performing operations.
   * If connection is lost, tries to reconnect using the stored server URL.
   * 
   * @throws ServerOperationException If connection cannot be established.
   */
  private void ensureConnectionActive() throws ServerOperationException {
    // If auth manager should initialize connection, try to connect
    if (authenticationManager.shouldInitializeConnection()) {
      if (log.isDebugEnabled()) {
        log.debug("Connection needs initialization, attempting to reconnect");
      }
      // An imposed or saved server URL is required; without one the operation fails instead of
      // prompting.
      String serverUrl = AuthenticationInfoManager.getImposedOrSavedServerUrl()
          .orElseThrow(() -> new ServerOperationException(
              OperationType.GET_PROJECT_FILES,
              "Server URL not configured"));
      // Set flag to ignore server change and reconnect to the same server
      ((BasePanel) projectView).setServerChangedShouldBeIgnored(true);
      // Connect to the server
      connectToServer(serverUrl);
    }

    // Double check that we are actually connected
    if (!isConnected()) {
      throw new ServerOperationException(
          OperationType.GET_PROJECT_FILES,
          "Not connected to server. Please connect first.");
    }
  }

  /**
   * Open a file in the browser.
   * 
   * This method ensures a connection is established before attempting to open the file.
   * 
   * @param fileNode ProjectFileNode to open.
   */
  public void openFileInBrowser(ProjectFileNode fileNode) {
    log.debug("Opening file in browser: {}", fileNode.getPath());

    if (currentProjectId == null) {
      log.warn("Cannot open file in browser: project ID is null");
      return;
    }

    // This runs on the calling thread, so a reconnect blocks the caller until it completes.
    try {
      ensureConnectionActive();
      String url = serverRequestsHandler.getOpenInBrowserURL(fileNode.getPath(), currentProjectId, currentBranchName);
      browserOpener.openWebpage(url);
    } catch (ServerOperationException e) {
      projectView.getErrorsHandler()
          .handleServerRequestException(new ServerRequestException("Failed to open file in browser.", e), null, null, true);
    }
  }

  /**
   * Open the current project in Content Fusion in browser.
   * 
   * This method ensures a connection is established before attempting to open the project.
   */
  public void openCurrentProjectInBrowser() {
    log.debug("Opening project: {}", currentProjectId);

    if (currentProjectId == null) {
      log.warn("Cannot open project in browser: project ID is null");
      return;
    }

    try {
      ensureConnectionActive();
      String url = serverRequestsHandler.getOpenProjectInBrowserURL(currentProjectId, currentBranchName);
      browserOpener.openWebpage(url);
    } catch (ServerOperationException e) {
      projectView.getErrorsHandler()
          .handleServerRequestException(new ServerRequestException("Failed to open project in browser.", e), null, null, true);
    }
  }


  /**
   * Set the current project ID.
   * 
   * @param projectId Project ID.
   */
  public void setCurrentProjectId(String projectId) {
    this.currentProjectId = projectId;
    // Persist the change in settings
    OptionsManager.getInstance().setOption(OptionTag.CURRENT_PROJECT_ID, projectId);
    // Update FusionUrlUtil so it can reconstruct project URLs with current context
    FusionUrlUtil.setCurrentProjectAndBranch(projectId, currentBranchName);
  }


  /**
   * Set the current branch name.
   * 
   * @param branchName Branch name.
   */
  public void setCurrentBranchName(String branchName) {
    this.currentBranchName = branchName;
    // Persist the change in settings
    OptionsManager.getInstance().setOption(OptionTag.CURRENT_BRANCH_NAME, branchName);
    // Update FusionUrlUtil so it can reconstruct project URLs with current context
    FusionUrlUtil.setCurrentProjectAndBranch(currentProjectId, branchName);
  }

  /**
   * Convert ProjectFileInfo list to ProjectFileNode list.
   * 
   * @param fileInfos ProjectFileInfo list.
   * @param projectId Project ID.
   * @param branchName Branch name.
   * @return ProjectFileNode list.
   */
  private List<ProjectFileNode> convertToProjectFileNodes(List<ProjectFileInfo> fileInfos, String projectId, String branchName) {
    List<ProjectFileNode> nodes = new ArrayList<>();
    for (ProjectFileInfo fileInfo : fileInfos) {
      convertToProjectFileNodesRecursive(fileInfo, nodes, projectId, branchName);
    }
    return nodes;
  }

  /**
   * Recursively convert ProjectFileInfo to ProjectFileNode.
   * 
   * @param fileInfo ProjectFileInfo.
   * @param nodes List of ProjectFileNode to add to.
   * @param projectId Project ID.
   * @param branchName Branch name.
   */
  private void convertToProjectFileNodesRecursive(ProjectFileInfo fileInfo, List<ProjectFileNode> nodes, String projectId, String branchName) {
    ProjectFileNode node = new ProjectFileNode(
        fileInfo.getName(),
        fileInfo.getPath(),
        fileInfo.isDirectory(),
        projectId,
        branchName
        );
    nodes.add(node);

    // Recursively add children if they exist
    if (fileInfo.getChildren() != null) {
      for (ProjectFileInfo child : fileInfo.getChildren()) {
        convertToProjectFileNodesRecursive(child, nodes, projectId, branchName);
      }
    }
  }

  /**
   * Update the project tree model.
   * 
   * @param projectFiles Project files.
   */
  private void updateProjectTree(List<ProjectFileNode> projectFiles) {
    // Update the tree model in the view
    if (projectView instanceof ProjectViewPanel) {
      ProjectViewPanel panel = (ProjectViewPanel) projectView;
      JTree tree = panel.getProjectTree();
      
      // Save expanded paths before any changes
      List<List<Object>> expandedDescendants = getExpandedPaths(tree);

      AWTUtil.invokeLater(() -> {
        // Create new model with updated files
        ProjectTreeModel treeModel = new ProjectTreeModel();
        // The tree is built from the fields at run time, which can differ from the project and
        // branch stored on the nodes if the selection changed in between.
        treeModel.updateProjectFiles(projectFiles, currentProjectId, currentBranchName);
        
        // Set the new model on the tree
        tree.setModel(treeModel);

        // Restoring happens only when both a project and a branch are set, since the filter
        // compares against both.
        if (expandedDescendants != null && !expandedDescendants.isEmpty() && 
            currentProjectId != null && currentBranchName != null) {
          // Filter expanded paths to only include nodes from the current project/branch
          List<List<Object>> validExpandedPaths = filterExpandedPathsByProject(
              expandedDescendants, currentProjectId, currentBranchName);
          if (!validExpandedPaths.isEmpty()) {
            restoreExpandedPaths(tree, validExpandedPaths);
          }
        }
        
        // Open editors are remapped only after the new file list has been cached, so reopening can
        // check that the files exist.
        refreshOpenedEditorsURLs();
        
        // The status thread starts after every tree refresh.
        panel.startStatusThread();
      });
    }
  }

  private void refreshOpenedEditorsURLs() {
    // The main and DITA maps editing areas are both scanned.
    AWTUtil.invokeLater(() -> {
      // Main editing area
      getAllCFEditorsFomCurrentProject(StandalonePluginWorkspace.MAIN_EDITING_AREA).forEach(editor -> {
        refreshEditorURL(editor);
      });
      
      // DITA maps editing area
      getAllCFEditorsFomCurrentProject(StandalonePluginWorkspace.DITA_MAPS_EDITING_AREA).forEach(editor -> {
        refreshEditorURL(editor);
      });
    });
  }

  /**
   * Filters expanded paths to only include paths belonging to the specified project and branch.
   * 
   * @param expandedPaths List of expanded paths (each path is a list of user objects).
   * @param projectId Current project ID.
   * @param branchName Current branch name.
   * @return Filtered list containing only paths from the current project/branch.
   */
  private List<List<Object>> filterExpandedPathsByProject(List<List<Object>> expandedPaths, 
      String projectId, String branchName) {
    List<List<Object>> filtered = new ArrayList<>();
    
    for (List<Object> path : expandedPaths) {
      // Check if any node in this path belongs to the current project/branch
      boolean belongsToCurrentProject = false;
      for (Object obj : path) {
        if (obj instanceof ProjectFileNode) {
          ProjectFileNode node = (ProjectFileNode) obj;
          if (Objects.equals(node.getProjectId(), projectId) && 
              Objects.equals(node.getBranchName(), branchName)) {
            belongsToCurrentProject = true;
            break;
          }
        }
      }
      
      if (belongsToCurrentProject) {
        filtered.add(path);
      }
    }
    
    return filtered;
  }

  private void refreshEditorURL(WSEditor editor) {
    URL oldURL = editor.getEditorLocation();
    // A null result means the URL needs no change, and the editor is left alone.
    URL newURL = FusionUrlUtil.getUpdatedProjectFileURL(oldURL, currentProjectId, currentBranchName);
    if (newURL != null) {
      log.debug("Refreshing editor URL from {} to {}", oldURL, newURL);
      if (editor.isModified()) {
        // The flag is set right before save so the resulting write event is the one skipped,
        // without triggering another file refresh.
        skipCurrentFileWriteEvent = true;
        editor.save();
      }
      // Closed without a prompt because any changes were just saved. If the file is absent from
      // the cached list it is not reopened, so the editor disappears.
      editor.close(false);
      if (newFileExistsInCurrentProjectFiles(newURL)) {
        // Open the file with the new URL
        ReviewContributeTasksPluginExtension.getPluginWorkspaceAccess().open(newURL);
      }
    }
  }

  
  /**
   * Checks if the newly written file exists in the current project files before opening it.
   * 
   * @param newURL New URL of the newly created file.
   */
  private boolean newFileExistsInCurrentProjectFiles(URL newURL) {
    if (lastProjectFiles != null) {
      // The URL path is encoded, the listed paths are not.
      String newFilePath = URLDecoder.decode(FusionUrlUtil.getLocalPathFromFusionProjectURL(newURL), StandardCharsets.UTF_8);
      // The children of folders are appended, so nested entries are compared too.
      List<ProjectFileInfo> filesToCheck = new ArrayList<>(lastProjectFiles);
      for (int i = 0; i < filesToCheck.size(); i++) {
        ProjectFileInfo fileInfo = filesToCheck.get(i);
        if (newFilePath.equals(fileInfo.getPath())) {
          return true;
        }
        if (fileInfo.getChildren() != null) {
          filesToCheck.addAll(fileInfo.getChildren());
        }
      }
    }
    return false;
  }

  /**
   * Get all editors from the current project.
   * @param area Editing area (main or DITA maps).
   * @return List of editors from the current project.
   */
  private List<WSEditor> getAllCFEditorsFomCurrentProject(int area) {
    List<WSEditor> editors = new ArrayList<>();
    URL[] allEditorLocations = ReviewContributeTasksPluginExtension.getPluginWorkspaceAccess()
        .getAllEditorLocations(area);
    for (URL url : allEditorLocations) {
      // Only editors whose URL uses the project protocol and belongs to the current project are
      // returned; null editor lookups are skipped.
      if (FusionUrlUtil.isProjectFusionProtocol(url.getProtocol())
          && FusionUrlUtil.isURLInProject(url, currentProjectId)) {
        WSEditor editor = ReviewContributeTasksPluginExtension.getPluginWorkspaceAccess()
            .getEditorAccess(url, area);   
        if(editor != null) {
          editors.add(editor);
        }
      }
    }
    return editors;
  }
  
  /**
   * Gets the expanded paths of a tree.
   * 
   * @param tree The JTree to get expanded paths from
   * @return List of expanded paths, each given as the list of user objects of its nodes
   */
  private List<List<Object>> getExpandedPaths(JTree tree) {
    List<List<Object>> result = new ArrayList<>();
    // Expansion is read starting from the model root, so a null enumeration, meaning nothing is
    // expanded, yields an empty list.
    Enumeration<TreePath> enumeration = tree.getExpandedDescendants(new TreePath(tree.getModel().getRoot()));
    if (enumeration != null) {
      while (enumeration.hasMoreElements()) {
        TreePath path = enumeration.nextElement();
        List<Object> userObjects = new ArrayList<>();
        Arrays.asList(path.getPath()).stream().forEach(p -> {
          // Every node on the path must be a DefaultMutableTreeNode, or this cast throws.
          userObjects.add(((DefaultMutableTreeNode)p).getUserObject());
        });
        result.add(userObjects);
      }
    }
    return result;
  }
  
  /**
   * Finds a child node of *parent* whose user object equals {@code userObject}.
   */
  private DefaultMutableTreeNode findChild(DefaultMutableTreeNode parent, Object userObject) {
    for (int i = 0; i < parent.getChildCount(); i++) {
      DefaultMutableTreeNode child = (DefaultMutableTreeNode) parent.getChildAt(i);
      // The saved object's equals is used, so node identity across models depends on
      // ProjectFileNode equality.
      if (userObject.equals(child.getUserObject())) {
        return child;
      }
    }
    return null;
  }

  /**
   * Re‑builds a {@link TreePath}.  
   * The first element of {@code userObjects} may simply be the *user object* of the root node; 
   * we always start from the real root of the model.
   */
  private TreePath rebuildPath(DefaultMutableTreeNode root, List<Object> userObjects) {
    List<Object> nodes = new ArrayList<>();
    DefaultMutableTreeNode current = root;          // *always* start from the model root
    nodes.add(current);                             // index 0
    // Index 0 holds the old root's object and is skipped. For example, a saved path [root, docs,
    // a.xml] is matched as docs under the new root, then a.xml under docs.
    for (int i = 1; i < userObjects.size(); i++) {  // skip index 0 – we already have it
      current = findChild(current, userObjects.get(i));
      if (current == null) {
        // A folder removed on the server makes the whole path unreachable; it is skipped rather
        // than partly expanded.
        return null;                                // the path can no longer be reached
      }
      nodes.add(current);
    }
    return new TreePath(nodes.toArray());
  }
  
  /**
   * Re-expands a set of expanded descendants after the tree model has been
   * replaced.
   *
   * @param tree            the JTree that is being rebuilt
   * @param savedPaths      the list of paths that were expanded *before* the model
   *                      was replaced – each element is a list of user objects
   */
  public void restoreExpandedPaths(JTree tree,
                                   List<List<Object>> savedPaths) {

    // the new model that now lives in the tree
    DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();

    for (List<Object> userObjects : savedPaths) {
      TreePath path = rebuildPath(root, userObjects);
      // Paths are expanded in saved order; expanding a child also expands its ancestors.
      if (path != null) {
        tree.expandPath(path);
      }
    }
  }

  @Override
  protected void clearModel() {
    // Don't clear model here - the model will be updated with data from server
  }

  @Override
  public void connectToServer(String serverUrl) {

    // If the connection is not to the same server as before, reset the current project and branch.
    if (!Equaler.verifyEquals(serverUrl, currentServerUrl)) {
      // Only the fields are cleared here; the persisted options are left unchanged, unlike
      // setCurrentProjectId.
      currentProjectId = null;
      currentBranchName = null;
      
      // Clear the project selection in the UI
      if (projectView instanceof ProjectViewPanel) {
        ProjectViewPanel panel = (ProjectViewPanel) projectView;
        AWTUtil.invokeLater(() -> {
          panel.clearProjectSelection();
        });
      }
    }

    // The URL is recorded and persisted before the base connect runs, so later comparisons use the
    // new server.
    currentServerUrl = serverUrl;
    // Persist the change in settings
    OptionsManager.getInstance().setOption(OptionTag.CURRENT_SERVER_URL, serverUrl);

    super.connectToServer(serverUrl);
  }

  @Override
  public void disconnectGui(boolean clearErrors, boolean reconfigureView) {
    super.disconnectGui(clearErrors, reconfigureView);
    ((ProjectViewPanel) projectView).stopStatusThread();
  }

  /**
   * Refresh projects when refresh is called.
   */
  @Override
  protected void doRefresh(boolean fromUserRequest) {
    // Check if user can access projects and if we need to display an upgrade or access restriction message
    if (!serverVersionAccessManager.canAccessProjects()) {
      displayAppropriatePanel(false);
      return;
    }
    
    // Progress is shown only for refreshes the user asked for.
    retrieveProjects(currentProjectId, currentBranchName, fromUserRequest);
  }

  @Override
  protected boolean isRefreshRemoteTasksRunning() {
    // Always false, because this view runs no remote-task refresh.
    return false;
  }

  @Override
  public void viewResized() {
  }

  @Override
  public void windowActivated(boolean forceRefresh) {
    super.windowActivated(forceRefresh);
    refreshEditors(forceRefresh);
  }

  /**
   * Updates the editors from components visibility and focus.
   * 
   * @param forceRefresh Refresh also if the editor has already been displayed.
   */
  public void refreshEditors(boolean forceRefresh) {
    if (isConnected()) {
      StandalonePluginWorkspace pluginWorkspaceAccess = 
          ReviewContributeTasksPluginExtension.getPluginWorkspaceAccess();
      if (pluginWorkspaceAccess != null) {
        // Check the main and the DITA maps editing areas on a separate thread
        new Thread(() -> {
          checkEditorFocused(pluginWorkspaceAccess, StandalonePluginWorkspace.MAIN_EDITING_AREA, forceRefresh);
          checkEditorFocused(pluginWorkspaceAccess, StandalonePluginWorkspace.DITA_MAPS_EDITING_AREA, forceRefresh);
        }).start();
      }
    }
  }
  
  /**
   * Verify if the given area has a focused editor and notify the plugin extension that the editor was activated.
   * 
   * @param pluginWorkspaceAccess The PluginWorkspace.
   * @param area Editing area.
   * @param forceRefresh Refresh also if the editor has already been displayed.
   * @return <code>true</code> if area contains an editor.
   */
  private boolean checkEditorFocused(
      StandalonePluginWorkspace pluginWorkspaceAccess,
      int area,
      boolean forceRefresh) {
    WSEditor editor = pluginWorkspaceAccess.getCurrentEditorAccess(area);
    if (editor != null && editor.isEditable()) {
      boolean wasSaved = false;
      // The saved-URL check applies only to the DITA maps area.
      if (area == StandalonePluginWorkspace.DITA_MAPS_EDITING_AREA) {
        try {
          URL browserUrl = FusionUrlUtil.getBrowserUrlFromFusionProjectUrl(editor.getEditorLocation(), null);
          // The match is by prefix, so a save under the browser URL, including longer URLs
          // starting with it, forces the refresh. Entries in savedURLs are never removed, so once
          // saved it always forces.
          wasSaved = savedURLs.stream().anyMatch(urlStr -> urlStr.startsWith(browserUrl.toExternalForm()));
        } catch (MalformedURLException e1) {
        }
      }
        
      ReviewContributeTasksPluginExtension.editorActivated(editor.getEditorLocation(), area, forceRefresh || wasSaved);
    }

    return editor != null;
  }


  /**
   * Display the appropriate panel based on server version and project availability.
   * 
   * Checked in order:
   * 1. Upgrade required -> UPGRADE_REQUIRED
   * 2. Access restricted -> ACCESS_RESTRICTED
   * 3. Project guidance needed -> PROJECT_GUIDANCE
   * 4. Otherwise -> PROJECT_TREE
   * 
   * @param hasProjects Whether there are projects on the server
   */
  private void displayAppropriatePanel(boolean hasProjects) {
    if (projectView instanceof ProjectViewPanel) {
      ProjectViewPanel panel = (ProjectViewPanel) projectView;
      
      // Check the decision tree in order of precedence
      if (serverVersionAccessManager.shouldShowUpgradeMessage()) {
        panel.displayPanel(ProjectPanelType.UPGRADE_REQUIRED);
      } else if (serverVersionAccessManager.shouldShowAccessRestrictedMessage()) {
        panel.displayPanel(ProjectPanelType.ACCESS_RESTRICTED);
      } else if (serverVersionAccessManager.shouldShowProjectGuidanceMessage(hasProjects)) {
        panel.displayPanel(ProjectPanelType.PROJECT_GUIDANCE);
      } else {
        panel.displayPanel(ProjectPanelType.PROJECT_TREE);
      }
    }
  }

  /**
   * Creates a progress dialog (can be overridden for testing).
   * 
   * @param title Dialog title
   * @return ProgressDialog instance
   */
  protected ProgressDialog createProgressDialog(String title) {
    return new ProgressDialog(title);
  }

  /**
   * Get incoming commit status from the server.
   * 
   * Note: No progress dialog shown for this background operation.
   * 
   * @param onFinished Callback to be called when operation completes
   */
  public void getIncomingCommitStatus(Consumer<Boolean> onFinished) {
    // With no project the callback still receives true, so callers proceed as if the status were
    // fetched.
    if (currentProjectId == null) {
      onFinished.accept(true);
      return;
    }
    serverRequestsHandler.getIncommingCommitStatus(currentProjectId, currentBranchName, 
        true,
        createIncomingStatusListener(onFinished));
  }

  /**
   * Creates a listener for incoming commit status.
   * 
   * @param onFinished Callback to be called when operation completes (null if not needed)
   * @return Configured listener
   */
  private IncommingCommitStatusRequestListener createIncomingStatusListener(Consumer<Boolean> onFinished) {
    return new IncommingCommitStatusRequestListener() {
      @Override
      public void beforeRequestStarted() {
        // Don't show progress dialog for background operation
      }

      @Override
      public void statusRetrieved(IncommingCommitStatusResponse status) {
        // The status view is updated before the callback runs, so the callback sees the new
        // status.
        projectView.setIncommingCommitStatus(status);
        if (onFinished != null) {
          onFinished.accept(true);
        }
      }

      @Override
      public void requestFailed(ServerRequestException ex) {
        if (onFinished != null) {
          onFinished.accept(false);
        }
        // A failure clears the displayed incoming status after notifying the caller.
        projectView.setIncommingCommitStatus(null);
      }

      @Override
      public void requestEnded(boolean canceled, boolean exceptionThrown) {
      }

      @Override
      public void setRefreshTime(int refreshTime) {
      }
    };
  }

  /**
   * Pull incoming changes from the server.
   * Gets the incoming status first and then pulls the changes.
   */
  public void pullIncomingChangesWithStatusCheck() {
    ProgressDialog progressDialog = createProgressDialog(
        MessagesProvider.getInstance().getMessage("pull_incoming_commits"));
    
    // A one-element array so the lambdas and the pull listener can share and update the completion
    // flag.
    boolean[] requestCompleted = {false};
    
    // Start delayed progress dialog thread
    new Thread(() -> {
      try {
        Thread.sleep(progressDialogDelay);
      } catch (InterruptedException ignored) {
      }
      
      if (!requestCompleted[0]) {
        AWTUtil.invokeLater(() -> progressDialog.setVisible(true));
      }
    }).start();
    
    // Get status first, then pull
    this.getIncomingCommitStatus((success) -> {
      if (!success) {
        requestCompleted[0] = true;
        hideDialog(progressDialog);
        ReviewContributeTasksPluginExtension.getPluginWorkspaceAccess().showErrorMessage(MessagesProvider.getInstance().getMessage("failed_loading_incoming_commits"));
        return;
      }
      
    // Status retrieved successfully, now pull the changes
      this.pullIncomingChanges(progressDialog, requestCompleted);
    
    });
  }

  /**
   * Pull incoming changes from the server.
   * 
   * @param externalProgressDialog Optional external progress dialog (if provided, used instead of creating a new one)
   * @param requestCompleted Tracking flag for the request
   */
  public void pullIncomingChanges(ProgressDialog externalProgressDialog, boolean[] requestCompleted) {
    // When no dialog is provided, a new one is created and this method runs its own delay thread.
    ProgressDialog progressDialog = externalProgressDialog != null ? 
        externalProgressDialog : 
        createProgressDialog(MessagesProvider.getInstance().getMessage("pull_incoming_commits")) ;
    
    // No project check is done here; the call is sent with whatever project and branch are
    // current.
    serverRequestsHandler.pullIncommingChanges(currentProjectId, currentBranchName,
        new PullIncommingChangesRequestListener() {
      /**
       * Called when request fails.
       */
          @Override
      public void requestFailed(ServerRequestException ex) {
        requestCompleted[0] = true;
            projectView.getErrorsHandler().handleServerRequestException(ex, "review.all.tasks.id", null, false);
        hideDialog(progressDialog);
      }

      /**
       * Called when request ends.
       */
      @Override
      public void requestEnded(boolean canceled, boolean exceptionThrown) {
        requestCompleted[0] = true;
        hideDialog(progressDialog);
      }

      /**
       * Called before request starts.
       */
      @Override
      public void beforeRequestStarted() {
        progressDialog.setStatus("Pull incoming commits from server...");
        // Only start delayed progress dialog thread if no external progress dialog was provided
        if (externalProgressDialog == null) {
          new Thread(() -> {
            try {
              Thread.sleep(progressDialogDelay);
            } catch (InterruptedException ignored) {
            }
            if (!requestCompleted[0]) {
              AWTUtil.invokeLater(() -> progressDialog.setVisible(true));
                      }
          }).start();
        }
      }

      /**
       * Set the refresh time.
       */
      @Override
      public void setRefreshTime(int refreshTime) {
        // Nothing to do
      }

      /**
       * Called when pull incoming changes result is retrieved.
       */
      @Override
      public void statusRetrieved(PullIncommingChangesResponse status) {
        requestCompleted[0] = true;
        hideDialog(progressDialog);
        // A pull that did not complete is treated as conflicting and opens the confirm dialog.
        if (status.getType().isCompleted()) {
          // The view and editors are refreshed only when the pull brought in changes; the incoming
          // status is cleared either way.
          if(!status.hasNoChanges()) {
            doRefresh(true);
            refreshEditors(true);
          }
          projectView.setIncommingCommitStatus(null);
        } else {
          int result = ReviewContributeTasksPluginExtension.getPluginWorkspaceAccess().showConfirmDialog(
              MessagesProvider.getInstance().getMessage("conflicts_detected"),
              status.toUserFriendlyString(),
              new String[] {MessagesProvider.getInstance().getMessage("open_in_content_fusion")},
              new int[] {JOptionPane.OK_OPTION});
          // OK_OPTION is the id of the only button, "open in content fusion"; any other result,
          // such as closing the dialog, opens nothing.
          if(result == JOptionPane.OK_OPTION) {
            try {
              String url = serverRequestsHandler.showChangesForProjectInBrowserURL(currentProjectId, currentBranchName);
              browserOpener.openWebpage(url);
            } catch (ServerOperationException e) {
              projectView.getErrorsHandler().handleServerRequestException(new ServerRequestException("Failed to open file", e), null, null, true);
            }
          }
        }
      }
    });
  }

  /**
   * Push outgoing changes: opens the project changes page in the browser.
   */
  public void pushOutgoingChanges() {
    log.debug("Push outgoing changes: {}", currentProjectId);

    if (currentProjectId == null) {
      log.warn("Cannot push outgoing changes: project ID is null");
              return;
            }

    try {
      String url = serverRequestsHandler.showChangesForProjectInBrowserURL(currentProjectId, currentBranchName);
      browserOpener.openWebpage(url);
    } catch (ServerOperationException e) {
      projectView.getErrorsHandler().handleServerRequestException(new ServerRequestException("Failed to open file", e), null, null, true);
    }
  }

  /**
   * Get outgoing commit status from the server.
   */
  public void getOutgoingCommitStatus() {
    log.debug("get outgoing commit status: {}", currentProjectId);

    if (currentProjectId != null) {
      serverRequestsHandler.getOutgoingCommitStatus(currentProjectId, currentBranchName,
          new OutgoingCommitStatusRequestListener() {
            @Override
            public void requestFailed(ServerRequestException ex) {
            }

            @Override
            public void requestEnded(boolean canceled, boolean exceptionThrown){
            }

            @Override
            public void beforeRequestStarted() {
            }

            @Override
            public void setRefreshTime(int refreshTime) {
            }

            @Override
            public void statusRetrieved(OutgoingCommitStatusResponse status) {
            projectView.setOutgoingCommitStatus(status);
            }
        });
    }
  }

  /**
   * Sets the delay (in milliseconds) before showing the progress dialog.
   * This method is primarily for testing purposes.
   * 
   * @param milliseconds Delay in milliseconds
   */
  @VisibleForTesting
  void setProgressDialogDelay(int milliseconds) {
    this.progressDialogDelay = milliseconds;
  }

  /**
   * Get Content Fusion URL for a selected file.
   * 
   * @param selectedPath Selected path.
   * @return Content Fusion URL.
   * @throws ServerOperationException If the URL cannot be retrieved.
   * @throws MalformedURLException If the URL cannot be parsed.
   */
  public URL getContentFusionUrl(String selectedPath) throws ServerOperationException, MalformedURLException {
    if (currentProjectId == null) {
      throw new ServerOperationException(OperationType.GET_PROJECT_FILES, "Project ID is null. Please select a project first.");
    }
    // Throws MalformedURLException if the server returns an unparsable URL.
    return new URL(serverRequestsHandler.getOpenInEditorURL(selectedPath, currentProjectId, currentBranchName));
  }

  public String getContentFusionProjectsUrl() throws ServerOperationException {
    return serverRequestsHandler.getProjectsURL();
  }

  /**
   * Create a new folder in the project.
   * Refreshes the tree after the folder was created.
   * 
   * @param parentFolderPath Parent folder path.
   * @param folderName Folder name.
   * @param onNewFolderSuccess Callback notified after the tree was refreshed.
   */
  public void createNewFolder(String parentFolderPath, String folderName, NewFolderCallBack onNewFolderSuccess) {
    if (currentProjectId == null) {
      log.warn("Cannot create new folder: project ID is null");
      return;
    }
    
    // Only try to create the folder if the user is logged in and is an author
    Optional<User> user = getAuthenticationManager().getUser();
    // Non-authors and logged-out users skip the request and fall back to the panel decision.
    boolean shouldTryToCreateFolder = user.isPresent() && user.get().isAuthor();
    
    if (shouldTryToCreateFolder) {
      serverRequestsHandler.newFolder(currentProjectId, currentBranchName, parentFolderPath, folderName, new NewFolderRequestListener() {
        @Override
        public void requestFailed(ServerRequestException ex) {
          projectView.getErrorsHandler().handleServerRequestException(ex, "review.all.tasks.id", null, false);
        }

      @Override
      public void requestEnded(boolean canceled, boolean exceptionThrown) {
        projectView.setRefreshInProgressIconVisible(false);
      }

      @Override
      public void beforeRequestStarted() {
      }

      @Override
        public void setRefreshTime(int refreshTime) {
      }

      @Override
        public void newFolderCreated(String createdFolderName) {
          // Refresh the tree, then notify the callback
          retrieveProjectFiles(true, () -> onNewFolderSuccess.newFolderWascreated(createdFolderName));
        }
      });
    } else {
      displayAppropriatePanel(false);
    }
  }

  /**
   * Safely hides and disposes a progress dialog on the EDT.
   * This method can be called from any thread, but always executes on the EDT.
   * 
   * @param progressDialog The progress dialog to hide (can be null)
   */
  private void hideDialog(ProgressDialog progressDialog) {
    if (progressDialog != null) {
      // Hidden on the EDT so this is safe to call from request callbacks on any thread; a null
      // dialog is ignored.
      AWTUtil.invokeLater(() -> {
        progressDialog.setVisible(false);
        progressDialog.dispose();
      });
    }
  }

  /**
   * Get the current project ID.
   * @return Current project ID.
   */
  public String getCurrentProjectId() {
    return currentProjectId;
  }

  /**
   * Get the current branch name.
   * @return Current branch name.
   */
  public String getCurrentBranchName() {
    return currentBranchName;
  }

  /**
   * Get the current server URL.
   * @return Current server URL.
   */
  public String getCurrentServerUrl() {
    return currentServerUrl;
  }

  /**
   * Get the server version access manager.
   * @return Server version access manager instance.
   */
  public ServerVersionAccessManager getServerVersionAccessManager() {
    return serverVersionAccessManager;
  }
}
