package com.valtevik.tasks.view;

import com.valtevik.connection.BrowserOpener;
import com.valtevik.controller.BasePanelController;
import com.valtevik.controller.ErrorHandler;
import com.valtevik.server.ServerAccess;
import com.valtevik.tasks.ReviewContributeTasksPluginExtension;
import com.valtevik.tasks.connection.requests.AuthenticationInfoManager;
import com.valtevik.tasks.controller.TasksPanelController;
import com.valtevik.tasks.view.task.LocalTask;
import com.valtevik.tasks.view.task.RemoteTask;
import com.valtevik.tasks.view.task.Task;
import com.valtevik.tasks.view.task.renderer.TaskComponentCreator;
import com.valtevik.tasks.view.task.renderer.TaskRendererPanel;
import com.valtevik.tasks.view.task.renderer.local.LocalTaskRenderer;
import com.valtevik.ui.ComponentsNames;
import com.valtevik.ui.ErrorButton;
import com.valtevik.ui.MessagesProvider;
import com.valtevik.ui.UserInteractionHelper;
import com.valtevik.ui.constants.Colors;
import com.valtevik.ui.swing.layout.SwingUtil;
import com.valtevik.view.BasePanel;
import com.valtevik.view.PanelsPool;
import com.valtevik.view.ScrollablePanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import ro.sync.exml.workspace.api.editor.WSEditor;
import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;
import ro.sync.exml.workspace.api.standalone.ui.PopupMenu;

/**
 * The Tasks view: the local task first, then the user's tasks from the server, newest first.
 */
public class TasksPanel extends BasePanel implements TasksView {

  /**
   * The panel holding one row per task. Created in {@link #createMainPanel()}, which runs inside the
   * base constructor, like the other fields created there: they must have no initializer.
   */
  private JPanel tasksListPanel;

  /**
   * The scroll pane of the tasks list.
   */
  private JScrollPane tasksScrollPane;

  /**
   * The row of the local task.
   */
  private LocalTaskRenderer localTaskRenderer;

  /**
   * The rows and their tasks, in the list order.
   */
  private Map<TaskRendererPanel, Task> rows;

  /**
   * Shows the error of the last refresh of the tasks.
   */
  private ErrorButton refreshTasksErrorsButton;

  /**
   * The id of the selected task, or <code>null</code>.
   */
  private String selectedTaskId;

  /**
   * The row showing its actions.
   */
  private TaskRendererPanel hoveredRow;

  /**
   * Refreshes the tasks.
   */
  private AbstractAction refreshTasksAction;

  /**
   * Constructor.
   * 
   * @param browserOpener Opens links in a browser.
   * @param authenticationInfoManager The authentication information manager.
   */
  public TasksPanel(BrowserOpener browserOpener, AuthenticationInfoManager authenticationInfoManager) {
    super(browserOpener, authenticationInfoManager);

    PanelsPool.getInstance().registerPanel(this);

    addComponentListener(new ComponentAdapter() {
      @Override
      public void componentResized(ComponentEvent e) {
        // This is null while the model holds no local task, because that row is only created in
        // updateTasksList.
        if (localTaskRenderer != null) {
          localTaskRenderer.componentResized();
        }
        controller.viewResized();
      }
    });
  }

  /**
   * @return The tasks controller.
   */
  public TasksPanelController getController() {
    // The cast holds because createController always returns a TasksPanelController.
    return (TasksPanelController) controller;
  }

  @Override
  protected BasePanelController createController() {
    ServerAccess serverAccess = ServerAccess.getInstance();
    return new TasksPanelController(this,
        serverAccess.getServerRequestsHandler(),
        serverAccess.getNotificationsServerRequestsHandler(),
        serverAccess.getServerAuthenticationManager(),
        browserOpener);
  }

  @Override
  protected ErrorHandler createErrorHandler() {
    return new ServerRequestsErrorsUtil(this);
  }

  @Override
  protected ErrorButton createErrorButton() {
    // The field keeps the button the base panel shows, so getRefreshTasksErrorsButton returns that
    // same button.
    refreshTasksErrorsButton = new ErrorButton(getErrorsHandler());
    return refreshTasksErrorsButton;
  }

  /**
   * @return The button showing the error of the last refresh of the tasks.
   */
  public ErrorButton getRefreshTasksErrorsButton() {
    return refreshTasksErrorsButton;
  }

  @Override
  protected JPanel createMainPanel() {
    // Insertion order is the list order, so getTaskAt and setSelectedTask walk the rows top to
    // bottom.
    rows = new LinkedHashMap<>();
    tasksListPanel = new JPanel(new GridBagLayout());
    tasksListPanel.setName(ComponentsNames.TASKS_LIST_PANEL_NAME.toString());
    tasksListPanel.setBackground(Colors.PANELS_BG);
    tasksListPanel.setBorder(SwingUtil.createContainerRootMarginEmptyBorder());
    // Presses between the rows reach the list directly. The rows forward their own presses through
    // addRowMouseListener.
    tasksListPanel.addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent e) {
        handleTasksListMouseEvent(e);
      }

      @Override
      public void mouseReleased(MouseEvent e) {
        handleTasksListMouseEvent(e);
      }
    });
    tasksListPanel.addMouseMotionListener(new MouseAdapter() {
      @Override
      public void mouseMoved(MouseEvent e) {
        // Between the rows: no row shows its actions.
        setHoveredRow(null);
      }
    });

    tasksScrollPane = createScrollPane();
    ScrollablePanel scrollablePanel = new ScrollablePanel(tasksScrollPane);
    scrollablePanel.add(tasksListPanel);
    tasksScrollPane.setViewportView(scrollablePanel);
    // Scrolls 10 pixels per wheel notch or arrow click. The scroll bar default is 1 pixel.
    tasksScrollPane.getVerticalScrollBar().setUnitIncrement(10);

    JPanel mainPanel = new JPanel(new BorderLayout());
    mainPanel.add(tasksScrollPane, BorderLayout.CENTER);

    // Every model change rebuilds the whole list.
    getController().getModel().addListDataListener(new ListDataListener() {
      @Override
      public void intervalAdded(ListDataEvent e) {
        updateTasksList();
      }

      @Override
      public void intervalRemoved(ListDataEvent e) {
        updateTasksList();
      }

      @Override
      public void contentsChanged(ListDataEvent e) {
        updateTasksList();
      }
    });
    // Builds the list for the tasks already in the model before the listener was added.
    updateTasksList();
    return mainPanel;
  }

  @Override
  protected JComponent createExtraPresentationPanel() {
    return null;
  }

  /**
   * Shows the tasks of the model, one row per task. The row of the local task is kept.
   */
  private void updateTasksList() {
    TasksPanelController tasksController = getController();
    tasksListPanel.removeAll();
    rows.clear();
    // The old rows are discarded. Resetting hoveredRow means the next mouse entry sets actions on
    // a new row instead of a stale one.
    hoveredRow = null;

    GridBagConstraints constr = new GridBagConstraints();
    constr.gridx = 0;
    constr.gridy = 0;
    constr.weightx = 1;
    constr.fill = GridBagConstraints.HORIZONTAL;
    constr.anchor = GridBagConstraints.NORTH;
    // Leaves a 7-pixel gap below each row.
    constr.insets = new Insets(0, 0, 7, 0);
    for (Task task : tasksController.getModel().getTasks()) {
      TaskRendererPanel row;
      if (task instanceof LocalTask) {
        // The local row is created once and reused across rebuilds, so its state, such as a title
        // being typed, survives.
        if (localTaskRenderer == null) {
          localTaskRenderer = (LocalTaskRenderer) TaskComponentCreator.createTaskRendererComponent(
              task, tasksController, serverFeatureDetector);
        }
        row = localTaskRenderer;
      } else {
        row = TaskComponentCreator.createTaskRendererComponent(task, tasksController, serverFeatureDetector);
        // Restores the selection on the new row. A task with a null ID is never selected.
        row.setSelected(task.getID() != null && task.getID().equals(selectedTaskId));
        // Only remote rows get this listener. The local row never shows actions and is never
        // selected by the mouse.
        addRowMouseListener(row);
      }
      rows.put(row, task);
      tasksListPanel.add(row, constr);
      constr.gridy++;
    }
    // The filler after the last row takes the leftover height, so the rows stay packed at the top.
    SwingUtil.addFillerPanel(tasksListPanel, constr, 1);

    // removeAll and add need a relayout. The repaint clears the area of removed rows.
    tasksListPanel.revalidate();
    tasksListPanel.repaint();
  }

  /**
   * Shows the actions of a task row while the mouse is over it, and handles its mouse clicks.
   * 
   * @param row The row of a remote task.
   */
  private void addRowMouseListener(TaskRendererPanel row) {
    row.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseEntered(MouseEvent e) {
        setHoveredRow(row);
      }

      @Override
      public void mousePressed(MouseEvent e) {
        // Row events come in row coordinates. getTaskAt compares against row bounds in the list,
        // so the events are converted first.
        handleTasksListMouseEvent(SwingUtilities.convertMouseEvent(row, e, tasksListPanel));
      }

      @Override
      public void mouseReleased(MouseEvent e) {
        handleTasksListMouseEvent(SwingUtilities.convertMouseEvent(row, e, tasksListPanel));
      }
    });
  }

  /**
   * @param row The row that shows its actions, <code>null</code> for none.
   */
  private void setHoveredRow(TaskRendererPanel row) {
    // Entering the same row again does nothing, so its actions are not rebuilt on every entry.
    if (row != hoveredRow) {
      if (hoveredRow != null) {
        hoveredRow.removeActions();
      }
      hoveredRow = row;
      // For a null row, rows.get gives null, so clearing adds no actions.
      Task task = rows.get(row);
      if (task instanceof RemoteTask) {
        row.setActions(createTaskActions((RemoteTask) task));
      }
    }
  }

  /**
   * @param remoteTask The task.
   * 
   * @return The actions shown on the row of the task.
   */
  private List<Action> createTaskActions(RemoteTask remoteTask) {
    TasksPanelController tasksController = getController();
    MessagesProvider messages = MessagesProvider.getInstance();
    List<Action> actions = new ArrayList<>();
    if (remoteTask.includesContextMap()) {
      actions.add(createAction(messages.getMessage("open_in_editor"),
          () -> tasksController.openTaskMapInEditor(remoteTask)));
    }
    actions.add(createAction(messages.getMessage("get_changes"), () -> tasksController.getChanges(remoteTask)));
    actions.add(createAction(messages.getMessage("delete"), () -> deleteTask(remoteTask)));
    return actions;
  }

  /**
   * Handles a mouse event on the tasks list: a press selects the task under the mouse, a popup
   * trigger shows its actions, the wheel scrolls the list.
   * 
   * @param e The mouse event, relative to the tasks list.
   */
  private void handleTasksListMouseEvent(MouseEvent e) {
    // Wheel events that reach the list are handed to the scroll pane, in its coordinates, so the
    // list still scrolls under the mouse.
    if (e instanceof MouseWheelEvent) {
      tasksScrollPane.dispatchEvent(SwingUtilities.convertMouseEvent(tasksListPanel, e, tasksScrollPane));
      return;
    }
    Task task = getTaskAt(e.getPoint());
    // The local task and the gaps between rows get no selection and no menu.
    if (task instanceof RemoteTask) {
      // Selection happens on press only. The popup trigger is checked on both press and release
      // because platforms raise it on either one.
      if (e.getID() == MouseEvent.MOUSE_PRESSED) {
        setSelectedTask(task.getID());
      }
      if (e.isPopupTrigger()) {
        createTaskPopupMenu((RemoteTask) task).show(tasksListPanel, e.getX(), e.getY());
      }
    }
  }

  @Override
  public void delegateMouseEventToTasksList(MouseEvent e) {
    Component source = e.getComponent();
    // Without a source, the event is taken to be in list coordinates already.
    handleTasksListMouseEvent(source == null ? e : SwingUtilities.convertMouseEvent(source, e, tasksListPanel));
  }

  /**
   * @param point A point of the tasks list.
   * 
   * @return The task whose row is at the point, or <code>null</code>.
   */
  private Task getTaskAt(Point point) {
    for (Map.Entry<TaskRendererPanel, Task> row : rows.entrySet()) {
      // Row bounds are in list coordinates, so the point must be too.
      if (row.getKey().getBounds().contains(point)) {
        return row.getValue();
      }
    }
    return null;
  }

  /**
   * @param remoteTask The task.
   * 
   * @return The context menu of the task.
   */
  private PopupMenu createTaskPopupMenu(RemoteTask remoteTask) {
    TasksPanelController tasksController = getController();
    MessagesProvider messages = MessagesProvider.getInstance();
    PopupMenu popupMenu = new PopupMenu();
    popupMenu.add(createAction(messages.getMessage("open_in_browser"), 
        () -> tasksController.openInBrowser(remoteTask)));
    if (remoteTask.includesContextMap()) {
      popupMenu.add(createAction(messages.getMessage("open_in_editor"),
          () -> tasksController.openTaskMapInEditor(remoteTask)));
    }
    popupMenu.add(createAction(messages.getMessage("get_changes"), () -> tasksController.getChanges(remoteTask)));
    popupMenu.addSeparator();
    // A closed review offers reopening and an open one offers closing, never both.
    if (remoteTask.isReviewClosed()) {
      popupMenu.add(createAction(messages.getMessage("reopen_review"), () -> tasksController.openReview(remoteTask)));
    } else {
      popupMenu.add(createAction(messages.getMessage("close_review"), () -> tasksController.closeReview(remoteTask)));
    }
    if (!remoteTask.isIntegratingReviews()) {
      popupMenu.add(createAction(messages.getMessage("mark_as_integrated"),
          () -> tasksController.markAsIntegrated(remoteTask)));
    }
    popupMenu.addSeparator();
    JMenuItem deleteItem = popupMenu.add(createAction(messages.getMessage("delete_task"), () -> deleteTask(remoteTask)));
    deleteItem.setName(ComponentsNames.DELETE_REMOTE_TASK_BUTTON.toString());
    popupMenu.addSeparator();
    popupMenu.add(getRefreshAction());
    return popupMenu;
  }

  /**
   * Deletes the task, once the user confirms.
   * 
   * @param remoteTask The task.
   */
  private void deleteTask(RemoteTask remoteTask) {
    boolean delete = UserInteractionHelper.showConfirmDialog(
        MessageFormat.format(MessagesProvider.getInstance().getMessage("delete_task_confirmation"), 
            remoteTask.getSummary()),
        MessagesProvider.getInstance().getMessage("delete_task"));
    // Nothing is deleted when the user cancels.
    if (delete) {
      getController().deleteTask(remoteTask);
    }
  }

  /**
   * @param name The name of the action.
   * @param operation What the action does.
   * 
   * @return The action.
   */
  private static Action createAction(String name, Runnable operation) {
    return new AbstractAction(name) {
      @Override
      public void actionPerformed(ActionEvent e) {
        operation.run();
      }
    };
  }

  @Override
  protected Action getRefreshAction() {
    // Created once. Every caller, including each new popup menu, gets the same action.
    if (refreshTasksAction == null) {
      refreshTasksAction = new AbstractAction(MessagesProvider.getInstance().getMessage("refresh_tasks")) {
        @Override
        public void actionPerformed(ActionEvent e) {
          getController().refresh();
        }
      };
    }
    return refreshTasksAction;
  }

  @Override
  protected String getRefreshActionName() {
    return ComponentsNames.REFRESH_TASKS_LINK.toString();
  }

  /**
   * Selects the row of a task.
   * 
   * @param taskId The task id, <code>null</code> to select none.
   */
  public void setSelectedTask(String taskId) {
    selectedTaskId = taskId;
    // Every row is updated, so the previous selection is cleared. The selected row is scrolled
    // into view.
    for (Map.Entry<TaskRendererPanel, Task> row : rows.entrySet()) {
      boolean selected = taskId != null && taskId.equals(row.getValue().getID());
      row.getKey().setSelected(selected);
      if (selected) {
        scrollToVisible(row.getKey());
      }
    }
  }

  @Override
  public void relayoutLocalTask(LocalTask localTask) {
    // The row is changed on the event thread, whatever thread calls this method.
    SwingUtilities.invokeLater(() -> {
      // This is null while the model holds no local task.
      if (localTaskRenderer != null) {
        if (localTaskRenderer.isUpdating()) {
          // Keeps the title being typed.
          localTaskRenderer.componentResized();
        }
        localTaskRenderer.update(localTask);
        tasksListPanel.revalidate();
        tasksListPanel.repaint();
      }
    });
  }

  @Override
  public void focusLocalTask(List<URL> reviewFiles) {
    SwingUtilities.invokeLater(() -> {
      if (localTaskRenderer != null) {
        scrollToVisible(localTaskRenderer);
        localTaskRenderer.highlightReviewFiles(reviewFiles);
      }
    });
  }

  @Override
  public void scrollToLocalTaskVisible() {
    SwingUtilities.invokeLater(() -> {
      if (localTaskRenderer != null) {
        scrollToVisible(localTaskRenderer);
      }
    });
  }

  /**
   * Scrolls the tasks list to show a row.
   */
  private static void scrollToVisible(JComponent row) {
    // The rectangle is in the row's own coordinates. scrollRectToVisible passes it up to the
    // viewport.
    row.scrollRectToVisible(new Rectangle(0, 0, row.getWidth(), row.getHeight()));
  }

  @Override
  public void askEditorsForSave() {
    StandalonePluginWorkspace workspace = ReviewContributeTasksPluginExtension.getPluginWorkspaceAccess();
    // Without a workspace there are no editors to save.
    if (workspace == null) {
      return;
    }
    // The files of the local task are uploaded as saved on disk.
    LocalTask localTask = getController().getModel().getLocalTask();
    // A set, because each open editor is looked up in it. Besides the review files, it holds the
    // root map and the ditaval.
    Set<URL> taskFiles = new HashSet<>(localTask.getReviewFiles());
    taskFiles.add(localTask.getRootMap());
    taskFiles.add(localTask.getDitaval());
    // Both areas are checked because a task file may be open in either one.
    for (int area : new int[] {StandalonePluginWorkspace.MAIN_EDITING_AREA, StandalonePluginWorkspace.DITA_MAPS_EDITING_AREA}) {
      URL[] editorLocations = workspace.getAllEditorLocations(area);
      if (editorLocations != null) {
        for (URL editorLocation : editorLocations) {
          WSEditor editor = workspace.getEditorAccess(editorLocation, area);
          // Only modified editors of the task's own files are saved. Other editors are left
          // untouched.
          if (editor != null && editor.isModified() && taskFiles.contains(editorLocation)) {
            editor.save();
          }
        }
      }
    }
  }

  @Override
  public String getHelpPageID() {
    // The help page depends on whether the panel is connected.
    return controller.isConnected() ?
        "https://www.valtevik.com/doc/help.php?product=addons&pageId=cf-tasks-view" :
        "https://www.valtevik.com/content_fusion.html";
  }

  @Override
  protected String getVisiblePanelIdWhenConnected(boolean connected) {
    // While disconnected, the connection info panel is shown instead of the tasks.
    return connected ? MAIN_PANEL_ID : MAIN_PANEL_CONNECTION_INFO_ID;
  }
}
