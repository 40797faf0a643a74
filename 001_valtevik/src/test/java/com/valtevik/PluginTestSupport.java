package com.valtevik;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

import com.valtevik.stub.server.StubServer;
import com.valtevik.tasks.options.OptionTag;
import com.valtevik.tasks.options.OptionsManager;
import com.valtevik.ui.ComponentsNames;

import ro.sync.exml.ExampleHost;

/**
 * Starts the server stand-in with a seeded project and the example host with the plug-in, as a
 * user would: the plug-in's server address setting points at the stand-in. One of each per test
 * JVM (each test class runs in its own JVM).
 */
public final class PluginTestSupport {

  /** The seeded project. */
  public static final String PROJECT = "guide";

  public static StubServer server;
  public static ExampleHost host;
  public static Path dir;

  private PluginTestSupport() {
  }

  /**
   * Starts the server stand-in and the example host, once.
   */
  public static synchronized void start() throws Exception {
    // The host is assigned last, so a start that failed part way runs again in full on the next
    // call.
    if (host != null) {
      return;
    }
    dir = Files.createTempDirectory("plugin-test");
    // Set before the first option is written below.
    System.setProperty("valtevik.options.file", dir.resolve("options.properties").toString());
    Path project = Files.createDirectories(dir.resolve("seed").resolve(PROJECT).resolve("topics"));
    Files.writeString(project.getParent().resolve("guide.ditamap"), "<map><topicref href=\"topics/intro.dita\"/></map>");
    Files.writeString(project.resolve("intro.dita"), "<topic id=\"intro\"><title>Intro</title></topic>");
    server = new StubServer(0, dir.resolve("seed").toFile());
    server.setAutoApproveGrants(true);
    server.start();
    OptionsManager.getInstance().setOption(OptionTag.SERVER_URL, server.getUrl());
    host = ExampleHost.start();
  }

  /**
   * @return A component of the host's window by name, <code>null</code> if there is none.
   */
  @SuppressWarnings("unchecked")
  public static <T extends Component> T find(Container root, ComponentsNames name) {
    // Swing components are read on the event thread. The cast is unchecked: a wrong T fails only
    // where the caller uses the result.
    return (T) onEdt(() -> find(root, name.toString()));
  }

  /**
   * Depth first; the first match in component order wins, and the root itself is never matched.
   */
  private static Component find(Container root, String name) {
    for (Component child : root.getComponents()) {
      if (name.equals(child.getName())) {
        return child;
      }
      if (child instanceof Container) {
        Component found = find((Container) child, name);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /**
   * Waits up to 20 seconds for the condition.
   */
  public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
    // Polls every 100 ms on the calling thread; a condition that reads Swing state must wrap that
    // in onEdt.
    long end = System.currentTimeMillis() + 20000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("Timed out waiting for: " + what);
      }
      Thread.sleep(100);
    }
  }

  /**
   * Runs on the event thread and returns the result.
   */
  public static <T> T onEdt(Callable<T> call) {
    // The result and any failure cross from the event thread through these references.
    AtomicReference<T> result = new AtomicReference<>();
    AtomicReference<Exception> error = new AtomicReference<>();
    Runnable run = () -> {
      try {
        result.set(call.call());
      } catch (Exception e) {
        error.set(e);
      }
    };
    try {
      // invokeAndWait throws when called on the event thread, so the call runs directly there.
      if (SwingUtilities.isEventDispatchThread()) {
        run.run();
      } else {
        SwingUtilities.invokeAndWait(run);
      }
    } catch (Exception e) {
      // A failed handoff, including an Error thrown by the call, ends here wrapped.
      throw new IllegalStateException(e);
    }
    if (error.get() != null) {
      throw new IllegalStateException(error.get());
    }
    return result.get();
  }

  /**
   * @return A file of the test folder with the content.
   */
  public static File file(String name, String content) throws Exception {
    Path file = dir.resolve("local").resolve(name);
    Files.createDirectories(file.getParent());
    return Files.writeString(file, content).toFile();
  }

  /**
   * @return The files as server content.
   */
  public static Map<String, byte[]> files(String... pathsAndContents) {
    // Keeps argument order. Arguments alternate path and content: files("a.dita", "<topic/>")
    // gives one entry; an odd count throws.
    Map<String, byte[]> files = new java.util.LinkedHashMap<>();
    for (int i = 0; i < pathsAndContents.length; i += 2) {
      files.put(pathsAndContents[i], pathsAndContents[i + 1].getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }
    return files;
  }

  /**
   * Clicks Connect in the project view, as a user would, and waits until the user is shown.
   */
  public static void connect() throws Exception {
    com.valtevik.project.view.ProjectViewPanel view = com.valtevik.tasks.ReviewContributeTasksPluginExtension.getProjectViewPanel();
    javax.swing.JButton button = find(view, ComponentsNames.CONNECT_BUTTON_NAME);
    onEdt(() -> {
      button.doClick();
      return null;
    });
    // Being connected is not enough: the wait also needs the user drop-down shown with its tooltip
    // set.
    waitFor("connected", () -> view.getController().isConnected()
        && onEdt(() -> view.getUserDropDownButton().getToolTipText() != null && view.getUserDropDownButton().isShowing()));
  }

  /**
   * Clicks Disconnect in the project view's user drop-down and waits until signed out.
   */
  public static void disconnect() throws Exception {
    com.valtevik.project.view.ProjectViewPanel view = com.valtevik.tasks.ReviewContributeTasksPluginExtension.getProjectViewPanel();
    waitFor("the user drop-down", () -> onEdt(() -> view.getUserDropDownButton().isShowing()));
    onEdt(() -> {
      view.getUserDropDownButton().doClick();
      // The menu may show in a popup window of its own or inside the frame, so every showing
      // window is searched.
      for (java.awt.Window window : java.awt.Window.getWindows()) {
        Component item = window.isShowing() ? find(window, ComponentsNames.DISCONNECT_COMPONENT_NAME.toString()) : null;
        if (item != null) {
          // A click closes the menu.
          javax.swing.MenuSelectionManager.defaultManager().clearSelectedPath();
          ((javax.swing.JMenuItem) item).doClick();
          break;
        }
      }
      return null;
    });
    waitFor("disconnected", () -> !view.getController().isConnected() && onEdt(() -> view.getConnectButton().isShowing()));
  }
}
