/*
 * Drives the plug-in's real-time notifications end to end against the test server that
 * PluginTestSupport starts. The shared TasksPanel is found once, and logIn brings the session up
 * and waits for exactly one subscription to the user's tasks topic. Each test then changes state
 * on the server, or in the notifications controller, and polls the view, the controller or the
 * server's subscriber counts until the effect shows. The status helper opens the tasks view's user
 * menu and clicks "Connection status". It reads the ServerStatusDialog's text once it no longer
 * ends in "...", then switches back to the project view. All tests share one host and one session,
 * so each one calls logIn instead of assuming it starts fresh.
 */
package com.valtevik.notifications;

import static com.valtevik.PluginTestSupport.files;
import static com.valtevik.PluginTestSupport.onEdt;
import static com.valtevik.PluginTestSupport.server;
import static com.valtevik.PluginTestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valtevik.PluginTestSupport;
import com.valtevik.controller.NotificationsController;
import com.valtevik.controller.NotificationsControllerListener;
import com.valtevik.tasks.ReviewContributeTasksPluginExtension;
import com.valtevik.tasks.serverstatus.ServerStatusDialog;
import com.valtevik.tasks.view.TasksPanel;
import com.valtevik.tasks.view.task.RemoteTask;
import com.valtevik.tasks.view.task.Task;
import com.valtevik.ui.ComponentsNames;

/**
 * Real-time notifications: the plug-in's notifications controller with 002's client against the
 * server stand-in's socket.io side.
 */
class NotificationsTest {

  /**
   * The server counts subscribers for u1's task list under this topic name; a single task's topic
   * is "task" followed by its id, as the later checks show.
   */
  private static final String USER_TASKS = "userTasksu1";

  private static TasksPanel tasksPanel;

  @BeforeAll
  static void start() throws Exception {
    PluginTestSupport.start();
    // Read on the EDT because Swing components must be read there; the tasks list is found by its
    // component name, and its enclosing TasksPanel gives the controller and model used by logIn
    // and task.
    tasksPanel = onEdt(() -> (TasksPanel) SwingUtilities.getAncestorOfClass(TasksPanel.class,
        PluginTestSupport.find(PluginTestSupport.host.getFrame(), ComponentsNames.TASKS_LIST_PANEL_NAME)));
  }

  /**
   * Logs in, unless logged in, and waits until the client listens to the user's tasks.
   */
  private static void logIn() throws Exception {
    // Tests run in one host in any order, so an earlier test may have left the session connected;
    // connecting again is skipped then.
    if (!tasksPanel.getController().isConnected()) {
      PluginTestSupport.connect();
    }
    // Requiring exactly 1 also catches a duplicate subscription, which would show as 2.
    waitFor("subscribed to the user's tasks", () -> server.getSubscribers(USER_TASKS) == 1);
  }

  @Test
  void aTaskChangedOnTheServerReachesTheTasksViewAtOnce() throws Exception {
    logIn();
    assertRealTime();

    // Creating a task for u1 should make the server notify u1's tasks topic, so the row must
    // appear without any Refresh click.
    String id = server.createTask("u1", "Spelling", files("topics/a.dita", "<topic/>"), null);
    waitFor("the new task in the view", () -> task(id) != null);
    // The view subscribes to a task's own topic only after it knows the task, so the change below
    // must wait for this, or its notification would reach no one.
    waitFor("subscribed to the task", () -> server.getSubscribers("task" + id) == 1);
    // Changed by u2, another user, so it counts as a change to u1's task that the view reports in
    // getFilesChangedCount.
    server.changeTaskFile(id, "topics/a.dita", "<topic>b</topic>".getBytes(StandardCharsets.UTF_8), "u2");
    waitFor("the change in the view", () -> task(id).getFilesChangedCount() == 1);

    // Log-out closes the notifications; the next log-in opens them once for both views.
    PluginTestSupport.disconnect();
    waitFor("unsubscribed", () -> server.getSubscribers(USER_TASKS) == 0);
    logIn();
    // Gives a second subscription, if the log-in made one, time to reach the server; a waitFor
    // would return at the first count of 1 and miss it.
    Thread.sleep(1000);
    assertEquals(1, server.getSubscribers(USER_TASKS));
  }

  @Test
  void aTopicTheTokenDeniesIsRefused() throws Exception {
    logIn();
    // Owned by u2, so the token of the signed-in u1 does not allow this task's topic.
    String other = server.createTask("u2", "Not mine", files("topics/b.dita", "<topic/>"), null);
    List<String> refused = new CopyOnWriteArrayList<>();
    NotificationsController controller = NotificationsController.getInstance();
    controller.addListener(new NotificationsControllerListener() {
      @Override
      public void handleNotAllowedCallback(List<String> notAllowedTopicsIds) {
        refused.addAll(notAllowedTopicsIds);
      }

      @Override
      public void handleDisconnected() {
      }

      @Override
      public void handleConnected() {
      }

      @Override
      public void handleMessageOnUserTasksTopic(Object... args) {
      }

      @Override
      public void handleMessageOnTaskTopic(String taskId, Object... args) {
      }
    });
    // A RemoteTask holding only an id is enough for the controller to ask for that task's topic,
    // without going through the tasks view.
    controller.handleNotifications(List.of(new ObjectMapper().readValue("{\"id\":\"" + other + "\"}", RemoteTask.class)));
    waitFor("refused", () -> !refused.isEmpty());
    // The refused entry is the topic name, "task" plus the id, not the bare task id.
    assertEquals(List.of("task" + other), refused);
    assertEquals(0, server.getSubscribers("task" + other));
    assertTrue(controller.isConnected(), "a refused topic keeps the connection");
  }

  @Test
  void aLostConnectionIsShownAndRecovers() throws Exception {
    logIn();
    // Stops the server's notifications side so the controller sees the loss; the finally block
    // restarts it even when an assertion fails, so later tests keep their notifications.
    server.setNotificationsRunning(false);
    try {
      waitFor("lost", () -> !NotificationsController.getInstance().isConnected());
      // The tasks view falls back to the periodic refresh.
      String status = status();
      assertTrue(status.contains("Updates from server: Periodical"), status);
    } finally {
      server.setNotificationsRunning(true);
    }
    // Nothing in the test logs in again: the count only returns to 1 through the controller
    // reconnecting by itself.
    waitFor("subscribed again", () -> server.getSubscribers(USER_TASKS) == 1);
    assertRealTime();
  }

  @Test
  void aPingThatNeverArrivesEndsTheStatusCheckWithAFailure() throws Exception {
    logIn();
    // The ping is accepted but never sent.
    server.failNext("POST", "/api/notifications/ping", 200, "");
    String status = status();
    assertTrue(status.contains("Updates from server: Real time\nFail to troubleshoot"), status);
  }

  private static void assertRealTime() throws Exception {
    String status = status();
    assertTrue(status.contains("Updates from server: Real time\nSubscribe took"), status);
  }

  /**
   * Returns null while the id is not yet in the model, which the wait for the new task polls on.
   */
  private static RemoteTask task(String id) {
    for (Task task : tasksPanel.getController().getModel().getTasks()) {
      if (id.equals(task.getID())) {
        return (RemoteTask) task;
      }
    }
    return null;
  }

  /**
   * @return The status shown by the tasks view's "Connection status" menu item.
   */
  private static String status() throws Exception {
    // Posted with invokeLater rather than onEdt, because the clicked item opens a modal dialog
    // that would block an onEdt call until it closed; the dialog is read by a second, polled EDT
    // call below.
    SwingUtilities.invokeLater(() -> {
      ReviewContributeTasksPluginExtension.getInstance().showTasksView();
      tasksPanel.getUserDropDownButton().doClick();
      for (Window window : Window.getWindows()) {
        // Only showing windows are searched, so the popup the drop-down button has just opened is
        // found and hidden windows are skipped.
        AbstractButton item = window.isShowing() ? item(window, "Connection status") : null;
        if (item != null) {
          item.doClick();
          // Stops at the first match so the status check is started only once.
          break;
        }
      }
    });
    AtomicReference<String> text = new AtomicReference<>();
    waitFor("the status dialog", () -> onEdt(() -> {
      for (Window window : Window.getWindows()) {
        if (window instanceof ServerStatusDialog && window.isShowing()) {
          // The dialog's first content component is taken as its text area.
          String shown = ((JTextArea) ((ServerStatusDialog) window).getContentPane().getComponent(0)).getText();
          // Text ending in "..." is the check still running, so polling goes on; once final, the
          // text is kept and the dialog disposed, which also frees the EDT from the modal loop.
          if (!shown.endsWith("...")) {
            text.set(shown);
            window.dispose();
          }
        }
      }
      return text.get() != null;
    }));
    onEdt(() -> {
      // Undoes the showTasksView call made before the menu click.
      ReviewContributeTasksPluginExtension.getInstance().showProjectView();
      return null;
    });
    return text.get();
  }

  /**
   * Searches the container tree depth first for a button whose text equals the given text exactly;
   * returns the first one, or null if none.
   */
  private static AbstractButton item(Container root, String text) {
    for (Component child : root.getComponents()) {
      if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())) {
        return (AbstractButton) child;
      }
      AbstractButton found = child instanceof Container ? item((Container) child, text) : null;
      if (found != null) {
        return found;
      }
    }
    return null;
  }
}
