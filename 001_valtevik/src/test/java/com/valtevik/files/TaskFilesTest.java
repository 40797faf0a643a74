/*
 * Opens task files of the StubServer in the example host through cft- URLs and checks on the
 * server what each editor action did: locks through getTaskLocks, saved content through
 * getTaskFiles. One connection made in @BeforeAll serves all tests, and each test creates its own
 * task so the order of the tests does not matter. The editor's text is reached through the host
 * tab titled TAB, and refusals come as a message dialog that closeMessageDialog reads and closes.
 */
package com.valtevik.files;

import static com.valtevik.PluginTestSupport.files;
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
import java.awt.Window;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.valtevik.DeprecatedSingletons;
import com.valtevik.PluginTestSupport;

import ro.sync.exml.workspace.api.editor.WSEditor;
import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;

/**
 * Task files in the host's editor: opened by their cft- URL (or the server page URL), locked on the
 * server while open, saved to the server; refused saves under another user's lock; idle documents.
 */
class TaskFilesTest {

  /** A task file, and the same path as its URLs write it. */
  private static final String PATH = "topics/my intro.dita";
  /**
   * The space is percent-encoded as in URLs; locks and saved content are keyed by the plain PATH.
   */
  private static final String URL_PATH = "topics/my%20intro.dita";
  /**
   * The title the host gives the editor tab of PATH, found by editorText.
   */
  private static final String TAB = "[CF] my intro.dita";
  private static final String TEXT = "<topic id=\"intro\"><title>Intro</title></topic>";

  @BeforeAll
  static void connect() throws Exception {
    PluginTestSupport.start();
    PluginTestSupport.connect();
    // u2 gets a display name, which the refused-save message shows instead of the id.
    server.addUser("u2", "Other Reviewer", "other@example.com", true);
  }

  @Test
  void aTaskFileOpensByItsUrlIsLockedWhileOpenAndSavesToTheServer() throws Exception {
    // Opening locks the file under u1, the user this connection works as, as the lock assertion
    // below shows.
    String taskId = server.createTask("u1", "Intro", files(PATH, TEXT), null);
    URL url = new URL("cft-" + server.getUrl() + "/tasks/" + taskId + "/edit/" + URL_PATH);

    assertTrue(host.getWorkspace().open(url));
    JTextArea text = editorText(TAB);
    assertEquals(TEXT, onEdt(text::getText));
    assertEquals(Map.of(PATH, "u1"), server.getTaskLocks(taskId));

    onEdt(() -> {
      text.setText("<topic id=\"intro\"><title>Changed</title></topic>");
      return null;
    });
    // The save goes to the server: the task's stored file content changes.
    editor(url).save();
    assertEquals("<topic id=\"intro\"><title>Changed</title></topic>", content(taskId));

    assertTrue(host.getWorkspace().close(url));
    // Closing the editor releases the lock.
    assertEquals(Map.of(), server.getTaskLocks(taskId));
  }

  @Test
  void aServerPageUrlOpensAsTheTaskFile() throws Exception {
    String taskId = server.createTask("u1", "Page", files(PATH, TEXT), null);
    String page = server.getUrl() + "/tasks/" + taskId + "/edit/" + URL_PATH;

    assertTrue(host.getWorkspace().open(new URL(page)));
    // The plain page URL opens the same editor that the cft- form of that URL looks up.
    WSEditor editor = editor(new URL("cft-" + page));
    assertNotNull(editor);
    assertEquals(TEXT, onEdt(editorText(TAB)::getText));
    editor.close(false);
  }

  @Test
  void aLockHeldByAnotherUserRefusesTheSave() throws Exception {
    String taskId = server.createTask("u1", "Locked", files(PATH, TEXT), null);
    URL url = new URL("cft-" + server.getUrl() + "/tasks/" + taskId + "/edit/" + URL_PATH);
    host.getWorkspace().open(url);
    // u2 takes the lock for 60000 after the file is open, so the save below meets another user's
    // lock.
    server.lockTaskFile(taskId, PATH, "u2", 60000);

    JTextArea text = editorText(TAB);
    onEdt(() -> {
      text.setText("mine");
      return null;
    });
    editor(url).save();
    String message = closeMessageDialog();
    assertTrue(message.contains("Locked by \"Other Reviewer\""), message);
    // The refused save left the server content as it was.
    assertEquals(TEXT, content(taskId));
    editor(url).close(false);
  }

  @Test
  void anIdleTaskDocumentKeepsNoLockAndTurnsReadOnlyTillReopened() throws Exception {
    String taskId = server.createTask("u1", "Idle", files(PATH, TEXT), null);
    URL url = new URL("cft-" + server.getUrl() + "/tasks/" + taskId + "/edit/" + URL_PATH);
    URL projectPage = new URL(server.getUrl() + "/workspace/guide/main/publication/x/topics/intro.dita");
    // A 300 ms idle timeout, with the 600 ms sleep below, lets the task document go idle while the
    // project page is in front.
    DeprecatedSingletons.getIdleTracker().setIdleTimeout(300);
    try {
      host.getWorkspace().open(url);
      host.getWorkspace().open(projectPage);
      WSEditor project = host.getWorkspace().getCurrentEditorAccess(StandalonePluginWorkspace.MAIN_EDITING_AREA);
      Thread.sleep(600);
      // Our lock lapses on the server; an active document would take it again as it saves.
      server.lockTaskFile(taskId, PATH, "u1", 1);
      host.getWorkspace().open(url);
      // The idle document turned read-only, its save is refused with a message, and it holds no
      // lock.
      assertFalse(editor(url).isEditable());
      editor(url).save();
      assertTrue(closeMessageDialog().startsWith("Saving is not allowed"));
      assertEquals(Map.of(), server.getTaskLocks(taskId));
      // A project file has no lock: it does not go idle.
      host.getWorkspace().open(projectPage);
      assertTrue(project.isEditable());

      // As its read-only reason says: closed and opened again, it is editable and locked.
      editor(url).close(false);
      host.getWorkspace().open(url);
      assertTrue(editor(url).isEditable());
      assertEquals(Map.of(PATH, "u1"), server.getTaskLocks(taskId));
    } finally {
      // Restored in finally, since the idle tracker serves the other tests in this JVM too.
      DeprecatedSingletons.getIdleTracker().setIdleTimeout(TimeUnit.MINUTES.toMillis(30));
      host.getWorkspace().close(url);
      // The current editor here is the project page.
      host.getWorkspace().getCurrentEditorAccess(StandalonePluginWorkspace.MAIN_EDITING_AREA).close(false);
    }
  }

  private static WSEditor editor(URL url) {
    return host.getWorkspace().getEditorAccess(url, StandalonePluginWorkspace.MAIN_EDITING_AREA);
  }

  private static String content(String taskId) {
    return new String(server.getTaskFiles(taskId).get(PATH), StandardCharsets.UTF_8);
  }

  /**
   * @return The text area of the editor tab with the given title.
   */
  private static JTextArea editorText(String tabTitle) {
    // The search runs on the event thread; a missing tab fails the test with its title.
    JTextArea text = onEdt(() -> editorText(host.getFrame(), tabTitle));
    assertNotNull(text, "No editor tab " + tabTitle);
    return text;
  }

  /**
   * Depth-first; the tab's component must be a JScrollPane whose view is a JTextArea, otherwise
   * the casts throw. Panes without the title are searched further as containers.
   */
  private static JTextArea editorText(Container root, String tabTitle) {
    for (Component child : root.getComponents()) {
      if (child instanceof JTabbedPane) {
        JTabbedPane tabs = (JTabbedPane) child;
        int index = tabs.indexOfTab(tabTitle);
        if (index != -1) {
          return (JTextArea) ((JScrollPane) tabs.getComponentAt(index)).getViewport().getView();
        }
      }
      if (child instanceof Container) {
        JTextArea found = editorText((Container) child, tabTitle);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /**
   * Waits for the host's message dialog, closes it and returns its message.
   */
  private static String closeMessageDialog() throws InterruptedException {
    // A one-element array lets the lambda hand the found dialog out.
    JDialog[] dialog = new JDialog[1];
    // Takes the first showing JDialog among all windows.
    waitFor("a message dialog", () -> onEdt(() -> {
      for (Window window : Window.getWindows()) {
        if (window instanceof JDialog && window.isShowing()) {
          dialog[0] = (JDialog) window;
          return true;
        }
      }
      return false;
    }));
    return onEdt(() -> {
      // The option pane must be the first component of the content pane; its message is read after
      // dispose and String.valueOf turns a null message into "null".
      JOptionPane pane = (JOptionPane) dialog[0].getContentPane().getComponent(0);
      dialog[0].dispose();
      return String.valueOf(pane.getMessage());
    });
  }
}
