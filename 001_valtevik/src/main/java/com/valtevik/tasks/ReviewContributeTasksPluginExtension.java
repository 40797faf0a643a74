package com.valtevik.tasks;

import com.valtevik.DeprecatedSingletons;
import com.valtevik.connection.BrowserOpener;
import com.valtevik.files.FusionUrlUtil;
import com.valtevik.project.view.ProjectViewPanel;
import com.valtevik.server.ServerAccess;
import com.valtevik.tasks.connection.requests.AuthenticationInfoManager;
import com.valtevik.tasks.options.OptionTag;
import com.valtevik.tasks.options.OptionsManager;
import com.valtevik.tasks.view.TasksPanel;
import com.valtevik.ui.DitaMapsManagerInfoPanel;
import com.valtevik.ui.MessagesProvider;
import com.valtevik.ui.UserInteractionHelper;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.exml.plugin.workspace.WorkspaceAccessPluginExtension;
import ro.sync.exml.workspace.api.editor.WSEditor;
import ro.sync.exml.workspace.api.options.WSOptionChangedEvent;
import ro.sync.exml.workspace.api.options.WSOptionListener;
import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;

/**
 * The plugin's workspace access extension: creates the project and tasks views when the
 * application starts.
 */
public class ReviewContributeTasksPluginExtension implements WorkspaceAccessPluginExtension {

  private static final Logger log = LoggerFactory.getLogger(ReviewContributeTasksPluginExtension.class);

  /**
   * The workspace given when the application started, <code>null</code> before.
   */
  private static StandalonePluginWorkspace pluginWorkspaceAccess;

  /**
   * The extension started by the application, <code>null</code> before.
   */
  private static ReviewContributeTasksPluginExtension instance;

  /**
   * The project view.
   */
  private ProjectViewPanel projectViewPanel;

  /**
   * The tasks view.
   */
  private TasksPanel tasksPanel;

  @Override
  public void applicationStarted(StandalonePluginWorkspace workspace) {
    // These are set first, so getPluginWorkspaceAccess and getInstance already answer while the
    // views below are built.
    pluginWorkspaceAccess = workspace;
    instance = this;

    // A malformed URL is only logged. The user sees nothing, and no exception leaves the opener.
    BrowserOpener browserOpener = url -> {
      try {
        workspace.openInExternalApplication(new URL(url), true);
      } catch (MalformedURLException e) {
        log.error(e.getMessage(), e);
      }
    };
    // ServerAccess.init runs before the panels are built, so its getters are no longer null by
    // then.
    ServerAccess.init(browserOpener, workspace.getDiffAndMergeTools());

    AuthenticationInfoManager authenticationInfoManager = DeprecatedSingletons.getAuthenticationInfoManager();
    projectViewPanel = new ProjectViewPanel(browserOpener, authenticationInfoManager);
    tasksPanel = new TasksPanel(browserOpener, authenticationInfoManager);

    // The customizer is asked for every view. It only fills in the two views of the plug-in and
    // leaves all others untouched.
    workspace.addViewComponentCustomizer(viewInfo -> {
      JComponent component = null;
      String title = null;
      if (PluginConstants.PROJECT_VIEW_ID.equals(viewInfo.getViewID())) {
        component = projectViewPanel;
        // The project view title comes from the messages; the tasks view title is the fixed
        // constant.
        title = MessagesProvider.getInstance().getMessage("project_view_title");
      } else if (PluginConstants.TASKS_VIEW_ID.equals(viewInfo.getViewID())) {
        component = tasksPanel;
        title = PluginConstants.TASKS_VIEW_TITLE;
      }
      if (component != null) {
        viewInfo.setComponent(component);
        viewInfo.setTitle(title);
      }
    });

    // Above the DITA maps, until the user closes it or sees a view of the plug-in.
    DitaMapsManagerInfoPanel infoPanel = new DitaMapsManagerInfoPanel(browserOpener) {
      @Override
      public void showTasksView() {
        // Resolved through the static instance when the panel asks, not through the enclosing
        // object.
        ReviewContributeTasksPluginExtension.getInstance().showTasksView();
      }
    };
    // Set once now and again on every change of the option, so the panel follows the option
    // without a restart.
    infoPanel.setVisible(isShowInfoPanel());
    OptionsManager.getInstance().addOptionListener(
        new WSOptionListener(OptionTag.SHOW_INFO_PANEL_IN_DITAMAP_VIEW.getTag()) {
      @Override
      public void optionValueChanged(WSOptionChangedEvent event) {
        infoPanel.setVisible(isShowInfoPanel());
      }
    });
    workspace.setDITAMapsAreaTopComponent(infoPanel);
  }

  /**
   * @return <code>true</code> to show the information panel above the DITA maps, the default.
   */
  private static boolean isShowInfoPanel() {
    // An option never saved reads as null and counts as true, so the panel shows by default.
    return OptionsManager.getInstance().getStringProperty(OptionTag.SHOW_INFO_PANEL_IN_DITAMAP_VIEW) == null
        || OptionsManager.getInstance().getBooleanProperty(OptionTag.SHOW_INFO_PANEL_IN_DITAMAP_VIEW);
  }

  @Override
  public boolean applicationClosing() {
    // Always returns true, so closing is never vetoed. The project view's status thread is stopped
    // first.
    projectViewPanel.stopStatusThread();
    return true;
  }

  /**
   * @return The workspace, <code>null</code> before the application started.
   */
  public static StandalonePluginWorkspace getPluginWorkspaceAccess() {
    return pluginWorkspaceAccess;
  }

  /**
   * @return The extension, <code>null</code> before the application started.
   */
  public static ReviewContributeTasksPluginExtension getInstance() {
    return instance;
  }

  /**
   * @return The server URL imposed on the user, <code>null</code> when the user chooses it.
   */
  public static String getImposedServerURL() {
    // Always null here, so the user always chooses the server.
    return null;
  }

  /**
   * @return The server URL in use, <code>null</code> when not connected.
   */
  public static String getCurrentServerURL() {
    // An empty optional, when no server URL is in use, becomes null.
    return DeprecatedSingletons.getAuthenticationInfoManager().getServerUrlInUse().orElse(null);
  }

  /**
   * @return The project view, <code>null</code> before the application started.
   */
  public static ProjectViewPanel getProjectViewPanel() {
    // Checks instance because this may be asked before applicationStarted ran.
    return instance == null ? null : instance.projectViewPanel;
  }

  /**
   * Brings the project view to front.
   */
  public void showProjectView() {
    // Call only after applicationStarted; the workspace is null before.
    pluginWorkspaceAccess.showView(PluginConstants.PROJECT_VIEW_ID, true);
  }

  /**
   * Brings the tasks view to front.
   */
  public void showTasksView() {
    pluginWorkspaceAccess.showView(PluginConstants.TASKS_VIEW_ID, true);
  }

  /**
   * Called when an editor of a project file is activated: reloads it when the file changed on the
   * server and the editor holds no changes of its own.
   * 
   * @param location The editor location.
   * @param area The editing area.
   * @param forceRefresh Reload even if the server reports no change.
   */
  public static void editorActivated(URL location, int area, boolean forceRefresh) {
    // Only project URLs are considered, so other editors are never reloaded here. forceRefresh
    // skips the isModified check.
    if (FusionUrlUtil.isProjectFusionProtocol(location.getProtocol())
        && (forceRefresh || FusionUrlUtil.isModified(location))) {
      WSEditor editor = pluginWorkspaceAccess.getEditorAccess(location, area);
      // An editor with unsaved edits is left alone so the edits are not lost. Otherwise it is
      // closed and opened again from the same location, and since it holds no changes nothing is
      // lost.
      if (editor != null && !editor.isModified()) {
        editor.close(false);
        pluginWorkspaceAccess.open(location);
      }
    }
  }

  /**
   * Tells the user that files of a project workspace cannot be added to a review task.
   * 
   * @param droppedFiles The files the user added.
   * @param workspaceFiles The files among them that belong to a project workspace.
   */
  public static void showCFWorkspaceFilesErrorDialog(List<URL> droppedFiles, List<URL> workspaceFiles) {
    // Each workspace file goes on its own line below the message, so two files give two lines
    // after it.
    String files = workspaceFiles.stream().map(URL::toExternalForm).collect(Collectors.joining("\n"));
    UserInteractionHelper.showErrorDialog(
        MessagesProvider.getInstance().getMessage("cannot_add_project_files_to_task") + "\n" + files,
        MessagesProvider.getInstance().getMessage("add_to_review_task"));
  }
}
