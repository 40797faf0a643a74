/*
 * Tests the tasks view for user u1. It checks list order, each row menu action (close, reopen,
 * mark integrated, delete, open in browser and in editor), row links, error reporting, the info
 * panel above an open map, and some standalone Swing parts. Setup signs in once and finds the
 * TasksPanel through the named tasks list. Most tests create tasks on the server, click Refresh in
 * the user menu and poll with waitFor, since the list is rebuilt later. Row lookups are repeated
 * inside each poll because a refresh replaces the row components. showing searches every showing
 * window breadth first by name or button text; dialog and answerConfirmation answer the modal
 * option panes that tests open with invokeLater.
 */
package com.valtevik.tasks;

import static com.valtevik.PluginTestSupport.files;
import static com.valtevik.PluginTestSupport.find;
import static com.valtevik.PluginTestSupport.host;
import static com.valtevik.PluginTestSupport.onEdt;
import static com.valtevik.PluginTestSupport.server;
import static com.valtevik.PluginTestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.valtevik.PluginTestSupport;
import com.valtevik.connection.operation.exception.ServerRequestException;
import com.valtevik.connection.operation.listener.RetrieveTasksRequestListener;
import com.valtevik.server.ServerAccess;
import com.valtevik.stub.server.ServerState;
import com.valtevik.tasks.options.OptionTag;
import com.valtevik.tasks.options.OptionsManager;
import com.valtevik.tasks.view.ScrollablePanel;
import com.valtevik.tasks.view.TasksPanel;
import com.valtevik.tasks.view.task.RemoteTask;
import com.valtevik.tasks.view.task.Task;
import com.valtevik.tasks.view.task.renderer.RemoteTaskRenderer;
import com.valtevik.ui.ComponentsNames;
import com.valtevik.ui.DitaMapsManagerInfoPanel;
import com.valtevik.ui.MessagesProvider;
import com.valtevik.ui.UserInteractionHelper;
import com.valtevik.view.dpi.ResultsViewDPI;

import ro.sync.exml.HostWorkspace;
import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;

/**
 * The tasks view lists the user's tasks from the server and acts on them through each row's menu
 * and links.
 */
class TasksViewTest {

  private static final String PATH = "topics/intro.dita";
  private static final String TEXT = "<topic id=\"intro\"><title>Intro</title></topic>";

  private static TasksPanel panel;

  @BeforeAll
  static void connect() throws Exception {
    PluginTestSupport.start();
    PluginTestSupport.connect();
    ReviewContributeTasksPluginExtension.getInstance().showTasksView();
    panel = (TasksPanel) SwingUtilities.getAncestorOfClass(TasksPanel.class,
        find(host.getFrame(), ComponentsNames.TASKS_LIST_PANEL_NAME));
    // The tests need a connected controller before they act on tasks.
    waitFor("the tasks view connected", () -> panel.getController().isConnected());
  }

  @Test
  void theListShowsTheUsersTasksNewestFirst() throws Exception {
    server.createTask("u1", "Older", files(PATH, TEXT), null);
    // Makes the two tasks get different timestamps, so newest-first has one answer.
    Thread.sleep(5);
    server.createTask("u1", "Newer", files(PATH, TEXT), null);
    refresh();
    waitFor("both tasks", () -> summaries().containsAll(List.of("Older", "Newer")));
    // The expected order comes from the server: all of u1's tasks, earlier tests' tasks included,
    // sorted by timestamp from newest.
    List<String> newestFirst = server.getTasks().stream().filter(t -> t.ownerUserId.equals("u1"))
        .sorted(Comparator.comparingLong((ServerState.Task t) -> t.timestamp).reversed())
        .map(t -> t.title).collect(Collectors.toList());
    assertEquals(newestFirst, summaries());
  }

  @Test
  void closeReopenAndMarkIntegratedChangeTheTaskOnTheServerAndInTheList() throws Exception {
    String id = newTask("Review me");
    menu(id, "close_review").doClick();
    // The change must show both on the server and in the view's model.
    waitFor("review closed", () -> serverTask(id).reviewClosed && listTask(id).isReviewClosed());
    menu(id, "reopen_review").doClick();
    waitFor("review reopened", () -> !serverTask(id).reviewClosed && !listTask(id).isReviewClosed());
    menu(id, "mark_as_integrated").doClick();
    waitFor("integrated", () -> serverTask(id).integratingReviews && listTask(id).isIntegratingReviews());
  }

  @Test
  void deleteAsksThenRemovesTheTaskFromTheServerAndTheList() throws Exception {
    String id = newTask("Delete me");
    JMenuItem delete = menu(id, "delete_task");
    // The delete item carries its component name.
    assertEquals(ComponentsNames.DELETE_REMOTE_TASK_BUTTON.toString(), delete.getName());
    // invokeLater because the item opens a modal confirmation that would block an onEdt call.
    SwingUtilities.invokeLater(delete::doClick);
    // YES confirms the delete.
    answerConfirmation(JOptionPane.YES_OPTION);
    // Gone both from the server and from the rows.
    waitFor("the task deleted", () -> serverTask(id) == null && row(id) == null);
  }

  @Test
  void theTaskAndItsActivityOpenInTheBrowser() throws Exception {
    String id = newTask("Browse me");
    String page = server.getUrl() + "/tasks/" + id;
    // Again on the current row while a refresh lays the rows out anew.
    waitFor("the task page", () -> {
      RemoteTaskRenderer row = row(id);
      onEdt(() -> {
        // Hovering the row makes its summary a link.
        row.dispatchEvent(new MouseEvent(row, MouseEvent.MOUSE_ENTERED, 0, 0, 1, 1, 0, false));
        return null;
      });
      click(row.getSummaryLinkTextArea());
      return page.equals(lastOpened());
    });

    menu(id, "open_in_browser").doClick();
    assertEquals(page, lastOpened());

    // A change by u2 gives the task activity, shown as a link in the row's messages-and-changes
    // toolbar after a refresh.
    server.changeTaskFile(id, PATH, "<topic/>".getBytes(), "u2");
    refresh();
    waitFor("the activity page", () -> {
      // The toolbar's first component is taken as the activity link; it is null until the
      // refreshed row has one, and the poll goes on.
      JComponent link = onEdt(() -> row(id).getMessagesAndChangesToolbar().getComponentCount() > 0
          ? (JComponent) row(id).getMessagesAndChangesToolbar().getComponent(0) : null);
      if (link != null) {
        click(link);
      }
      return (page + "/activity").equals(lastOpened());
    });
  }

  @Test
  void theTaskMapOpensInTheEditorLockedForTheUser() throws Exception {
    String id = server.createTask("u1", "With a map",
        files("main.ditamap", "<map><topicref href=\"" + PATH + "\"/></map>", PATH, TEXT), null);
    refresh();
    menu(id, "open_in_editor").doClick();
    // The editor URL is "cft-" put before the server's task edit address.
    URL map = new URL("cft-" + server.getUrl() + "/tasks/" + id + "/edit/main.ditamap");
    waitFor("the map's editor", () -> host.getWorkspace()
        .getEditorAccess(map, StandalonePluginWorkspace.DITA_MAPS_EDITING_AREA) != null);
    // Opening locks the map for u1 on the server, and only the map.
    assertEquals(java.util.Map.of("main.ditamap", "u1"), server.getTaskLocks(id));
    // Closed so later tests do not see it open.
    host.getWorkspace().close(map);
  }

  @Test
  void aServerErrorShowsInTheViewAndTheResultsUntilTheNextRefresh() throws Exception {
    // A refresh that an earlier change set off would take the failure as an automatic one.
    waitForNoTasksRequest();
    // Only the next GET of the tasks list fails, with 500.
    server.failNext("GET", "/api/review/tasks", 500, "Server down");
    refresh();
    waitFor("the error button", () -> onEdt(() -> panel.getRefreshTasksErrorsButton().isVisible()));
    waitFor("the error in the Results", () -> host.getWorkspace().getResultsManager()
        .getAllResults(PluginConstants.RESULTS_VIEW_TAB_NAME).stream()
        .anyMatch(r -> "review.all.tasks.id".equals(((ResultsViewDPI) r).getTaskID())));
    // This refresh succeeds, which must hide the error button.
    refresh();
    waitFor("the error button hidden", () -> !onEdt(() -> panel.getRefreshTasksErrorsButton().isVisible()));
  }

  @Test
  void aTaskDeletedOnTheServerLeavesTheListOnRefresh() throws Exception {
    String id = newTask("Gone");
    // Removed on the server only; the list drops it at the next refresh.
    server.deleteTask(id);
    refresh();
    waitFor("the row removed", () -> row(id) == null);
    assertFalse(panel.getController().getModel().getTasks().stream().anyMatch(t -> id.equals(t.getID())));
  }

  @Test
  void theInfoPanelAboveAnOpenMapBringsTheTasksViewToFront() throws Exception {
    ReviewContributeTasksPluginExtension.getInstance().showProjectView();
    // As for a user who has seen none of the plug-in's views yet.
    OptionsManager.getInstance().setOption(OptionTag.SHOW_INFO_PANEL_IN_DITAMAP_VIEW, true);
    URL map = PluginTestSupport.file("maps/info.ditamap", "<map/>").toURI().toURL();
    assertTrue(host.getWorkspace().open(map));
    assertNotNull(host.getWorkspace().getEditorAccess(map, StandalonePluginWorkspace.DITA_MAPS_EDITING_AREA));
    DitaMapsManagerInfoPanel infoPanel = onEdt(() -> (DitaMapsManagerInfoPanel) SwingUtilities.getAncestorOfClass(
        DitaMapsManagerInfoPanel.class, showing(null, MessagesProvider.getInstance().getMessage("create_review_task_button_text"))));
    assertFalse(onEdt(panel::isShowing));

    onEdt(() -> {
      ((AbstractButton) showing(null, MessagesProvider.getInstance().getMessage("create_review_task_button_text"))).doClick();
      return null;
    });
    assertTrue(onEdt(panel::isShowing));
    assertFalse(onEdt(infoPanel::isShowing));
    host.getWorkspace().close(map);
  }

  @Test
  void theSummaryLinkTakesNoFocusOnceTheMouseLeavesTheRow() throws Exception {
    String id = newTask("Leave me");
    JComponent list = find(host.getFrame(), ComponentsNames.TASKS_LIST_PANEL_NAME);
    RemoteTaskRenderer row = row(id);
    onEdt(() -> {
      row.dispatchEvent(new MouseEvent(row, MouseEvent.MOUSE_ENTERED, 0, 0, 1, 1, 0, false));
      // A move on the list at (0,0), outside the row, stands for the mouse leaving the row.
      list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_MOVED, 0, 0, 0, 0, 0, false));
      return null;
    });
    assertFalse(onEdt(() -> row.getSummaryLinkTextArea().isLinkActive()));
    assertFalse(onEdt(() -> row.getSummaryLinkTextArea().isFocusable()));
  }

  @Test
  void contentTallerThanTheViewportScrollsInAScrollablePanel() {
    // Content 500 high in a viewport 200 high: the panel must keep 500 and scroll, not shrink to
    // 200 or to the 50 minimum.
    assertEquals(500, (int) onEdt(() -> {
      JScrollPane scrollPane = new JScrollPane();
      ScrollablePanel scrollablePanel = new ScrollablePanel(scrollPane);
      JPanel content = new JPanel();
      content.setMinimumSize(new Dimension(100, 50));
      content.setPreferredSize(new Dimension(100, 500));
      scrollablePanel.add(content);
      scrollPane.setViewportView(scrollablePanel);
      scrollPane.setSize(300, 200);
      scrollPane.doLayout();
      scrollPane.getViewport().doLayout();
      return scrollablePanel.getHeight();
    }));
  }

  @Test
  void theCopyButtonOfAnInfoDialogSaysCopy() throws Exception {
    // invokeLater because the info dialog is modal and blocks its caller.
    SwingUtilities.invokeLater(() -> UserInteractionHelper.showInfoWithCopy("Status", "Checking", () -> "Done"));
    waitFor("the info dialog", () -> onEdt(() -> dialog() != null));
    // Not required, so a missing button gives null; it is asserted after the dialog is closed so a
    // failure does not leave it open.
    Component copy = onEdt(() -> showing(null, MessagesProvider.getInstance().getMessage("copy"), false));
    // CLOSED_OPTION closes the dialog as if dismissed.
    answerConfirmation(JOptionPane.CLOSED_OPTION);
    assertNotNull(copy);
  }

  /**
   * Makes a task on the server and waits for its row.
   */
  private static String newTask(String title) throws Exception {
    String id = server.createTask("u1", title, files(PATH, TEXT), null);
    refresh();
    waitFor("the row of " + title, () -> row(id) != null);
    return id;
  }

  /**
   * Clicks Refresh in the tasks view's user menu.
   */
  private static void refresh() {
    onEdt(() -> {
      // The drop-down opens the user menu, in which the Refresh link is found by its name.
      panel.getUserDropDownButton().doClick();
      ((AbstractButton) showing(ComponentsNames.REFRESH_TASKS_LINK.toString(), null)).doClick();
      return null;
    });
  }

  /**
   * Waits until a tasks request of its own starts, so none of the view's is running.
   */
  private static void waitForNoTasksRequest() throws InterruptedException {
    waitFor("no tasks request running", () -> {
      // One-element array, because the listener is an inner class and can only change a captured
      // array.
      boolean[] started = new boolean[1];
      CountDownLatch ended = new CountDownLatch(1);
      // Starts a tasks request of the test's own with a null argument; as the helper's comment
      // says, it starts only when no view request is running, and the poll repeats until it does.
      ServerAccess.getInstance().getServerRequestsHandler().getTasks(null, new RetrieveTasksRequestListener() {
        @Override
        public void beforeRequestStarted() {
          started[0] = true;
        }

        @Override
        public void setRefreshTime(int refreshTime) {
        }

        @Override
        public void tasksRetrieved(List<RemoteTask> tasks) {
        }

        @Override
        public void requestFailed(ServerRequestException ex) {
        }

        @Override
        public void requestEnded(boolean canceled, boolean exceptionThrown) {
          ended.countDown();
        }
      });
      try {
        // Blocks until this request ends, so the next try never overlaps it.
        ended.await();
      } catch (InterruptedException e) {
        // Wrapped because the lambda cannot throw a checked exception.
        throw new IllegalStateException(e);
      }
      return started[0];
    });
  }

  /**
   * Opens the context menu of a task's row.
   *
   * @return Its item with the message of the key.
   */
  private static JMenuItem menu(String taskId, String key) throws InterruptedException {
    String text = MessagesProvider.getInstance().getMessage(key);
    JMenuItem[] item = new JMenuItem[1];
    // Again while a refresh lays the rows out anew.
    waitFor("the menu item " + text, () -> onEdt(() -> {
      RemoteTaskRenderer row = row(taskId);
      if (row != null) {
        // A right-button press with the popup-trigger flag set opens the row's context menu.
        row.dispatchEvent(new MouseEvent(row, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON3_DOWN_MASK,
            5, 5, 1, true, MouseEvent.BUTTON3));
        // Not required: null keeps the poll going until the menu shows the item.
        item[0] = (JMenuItem) showing(null, text, false);
      }
      return item[0] != null;
    }));
    return item[0];
  }

  /**
   * @return The showing component with the name or button (menu item) text.
   */
  private static Component showing(String name, String text) {
    return showing(name, text, true);
  }

  private static Component showing(String name, String text, boolean required) {
    List<Component> all = new ArrayList<>();
    for (Window window : Window.getWindows()) {
      if (window.isShowing()) {
        all.add(window);
      }
    }
    // The list grows while it is read, making this a breadth-first search; an index loop is used
    // because adding during a for-each would throw ConcurrentModificationException.
    for (int i = 0; i < all.size(); i++) {
      Component c = all.get(i);
      // When a name is given only the name is matched; otherwise a button's text must equal the
      // text.
      if (c.isShowing() && (name != null ? name.equals(c.getName())
          : c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()))) {
        return c;
      }
      if (c instanceof Container) {
        all.addAll(List.of(((Container) c).getComponents()));
      }
    }
    if (required) {
      // A required miss fails with the name or text that was sought.
      throw new AssertionError("Not showing: " + (name != null ? name : text));
    }
    return null;
  }

  private static void click(JComponent link) {
    onEdt(() -> {
      // A left click at (2,2) inside the component.
      link.dispatchEvent(new MouseEvent(link, MouseEvent.MOUSE_CLICKED, 0, InputEvent.BUTTON1_DOWN_MASK,
          2, 2, 1, false, MouseEvent.BUTTON1));
      return null;
    });
  }

  private static String lastOpened() {
    List<URL> opened = ((HostWorkspace) host.getWorkspace()).getOpenedInExternalApplication();
    // Fails when nothing has been opened outside the host yet.
    assertFalse(opened.isEmpty());
    return opened.get(opened.size() - 1).toExternalForm();
  }

  private static void answerConfirmation(int option) throws InterruptedException {
    waitFor("the confirmation", () -> onEdt(() -> dialog() != null));
    onEdt(() -> {
      JDialog dialog = dialog();
      ((JOptionPane) dialog.getContentPane().getComponent(0)).setValue(option);
      dialog.dispose();
      return null;
    });
  }

  private static JDialog dialog() {
    // The first showing JDialog, or null.
    for (Window window : Window.getWindows()) {
      if (window instanceof JDialog && window.isShowing()) {
        return (JDialog) window;
      }
    }
    return null;
  }

  /**
   * @return The summaries of the task rows, in the list order.
   */
  private static List<String> summaries() {
    return onEdt(() -> rows().stream().map(r -> r.getSummaryLinkTextArea().getText()).collect(Collectors.toList()));
  }

  private static List<RemoteTaskRenderer> rows() {
    List<RemoteTaskRenderer> rows = new ArrayList<>();
    // Only direct children of the tasks list that are task rows, in list order.
    for (Component c : ((Container) find(host.getFrame(), ComponentsNames.TASKS_LIST_PANEL_NAME)).getComponents()) {
      if (c instanceof RemoteTaskRenderer) {
        rows.add((RemoteTaskRenderer) c);
      }
    }
    return rows;
  }

  private static RemoteTaskRenderer row(String taskId) {
    return onEdt(() -> rows().stream().filter(r -> taskId.equals(r.getTaskId())).findFirst().orElse(null));
  }

  private static RemoteTask listTask(String taskId) {
    for (Task task : panel.getController().getModel().getTasks()) {
      if (taskId.equals(task.getID())) {
        return (RemoteTask) task;
      }
    }
    // Throws, not null, since callers expect the task still in the model.
    throw new AssertionError("Not in the list: " + taskId);
  }

  private static ServerState.Task serverTask(String taskId) {
    // Null once the task is gone from the server.
    return server.getTasks().stream().filter(t -> t.id.equals(taskId)).findFirst().orElse(null);
  }
}
