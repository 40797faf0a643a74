/*
 * Drives the Get changes action of an uploaded task end to end. Each test uploads local files
 * through the tasks view and alters the task on the server with changeTaskFile. It then triggers
 * the action from the task's row and polls the file system, a dialog or the Results for the
 * outcome. Setup calls UploadTaskTest.start, so the panel, server and connection are shared with
 * that class, whose helpers also find components and dialogs by their text. Swing access goes
 * through onEdt, while waitFor polls until a condition holds.
 */
package com.valtevik.upload;

import static com.valtevik.PluginTestSupport.file;
import static com.valtevik.PluginTestSupport.find;
import static com.valtevik.PluginTestSupport.host;
import static com.valtevik.PluginTestSupport.onEdt;
import static com.valtevik.PluginTestSupport.server;
import static com.valtevik.PluginTestSupport.waitFor;
import static com.valtevik.upload.UploadTaskTest.addFiles;
import static com.valtevik.upload.UploadTaskTest.clickButton;
import static com.valtevik.upload.UploadTaskTest.message;
import static com.valtevik.upload.UploadTaskTest.panel;
import static com.valtevik.upload.UploadTaskTest.text;
import static com.valtevik.upload.UploadTaskTest.waitForDialog;
import static com.valtevik.upload.UploadTaskTest.waitForTask;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.valtevik.tasks.PluginConstants;
import com.valtevik.tasks.view.task.renderer.RemoteTaskRenderer;
import com.valtevik.ui.ComponentsNames;
import com.valtevik.view.LinkTextArea;
import com.valtevik.view.dpi.ResultsViewDPI;

/**
 * Get Changes of an uploaded task merges the changes made on the server into the local files.
 */
class GetChangesTest {

  /**
   * Base topic from which both sides are derived by replacing one distinct line, the title or a
   * paragraph, so a merge can keep edits from both sides.
   */
  private static final String TOPIC = "<topic id=\"a\">\n<title>A</title>\n<p>one</p>\n<p>two</p>\n</topic>\n";

  @BeforeAll
  static void start() throws Exception {
    // Reuses the upload test's setup, which stores the tasks panel in UploadTaskTest.panel; every
    // helper here reads that field.
    UploadTaskTest.start();
  }

  @Test
  void aChangeMadeOnTheServerIsMergedIntoTheLocalFile() throws Exception {
    File a = file("changes/topics/a.dita", TOPIC);
    File b = file("changes/topics/b.dita", "<topic id=\"b\"/>\n");
    String id = upload("Changes", a, b);
    // The server edits the title as user "u2" while the local write below edits another paragraph,
    // so the two changes do not overlap.
    server.changeTaskFile(id, "a.dita", TOPIC.replace("<title>A", "<title>Reviewed").getBytes(StandardCharsets.UTF_8), "u2");
    Files.writeString(a.toPath(), TOPIC.replace("two", "mine"));
    // Refreshing makes the controller fetch the task again, so the changed-files count reflects
    // the server edit before the action runs.
    panel.getController().refresh();
    waitFor("one file changed shown", () -> UploadTaskTest.remoteTask("Changes").getFilesChangedCount() == 1);

    getChanges(id);
    String merged = TOPIC.replace("<title>A", "<title>Reviewed").replace("two", "mine");
    // The merged text keeps both edits, the server title and the local "mine". Polling tolerates
    // read returning null while the file is being replaced.
    waitFor("merged", () -> merged.equals(read(a)));
    // b was not changed on the server, so it must stay exactly as uploaded.
    assertEquals("<topic id=\"b\"/>\n", read(b));
    waitFor("no changed file shown", () -> UploadTaskTest.remoteTask("Changes").getFilesChangedCount() == 0);
  }

  @Test
  void aReadOnlyFileThatCannotBeUpdatedIsReported() throws Exception {
    File a = file("readonly/a.dita", TOPIC);
    String id = upload("Read-only", a);
    server.changeTaskFile(id, "a.dita", TOPIC.replace("one", "changed").getBytes(StandardCharsets.UTF_8), "u2");
    // The owner write bit is cleared: read-only for root too.
    assertTrue(a.setReadOnly());

    getChanges(id);
    // The error dialog is recognized by its retry button, and its text must contain the file path.
    JDialog dialog = waitForDialog(message("try_again"));
    assertNotNull(onEdt(() -> text(dialog, a.getPath())));
    waitFor("try again focused", () -> onEdt(() -> dialog.getFocusOwner() instanceof AbstractButton
        && message("try_again").equals(((AbstractButton) dialog.getFocusOwner()).getText())));
    // The failed update left the local content untouched.
    assertEquals(TOPIC, read(a));
    // Write permission is restored before the retry so the second attempt can write the file.
    assertTrue(a.setWritable(true));
    onEdt(() -> clickButton(dialog, message("try_again")));
    waitFor("updated after retry", () -> TOPIC.replace("one", "changed").equals(read(a)));
  }

  @Test
  void aConflictingChangeReachesTheMergeTool() throws Exception {
    File a = file("conflict/a.dita", TOPIC);
    String id = upload("Conflict", a);
    // Both sides change the same paragraph "one", so the merge tool opens and shows both versions.
    server.changeTaskFile(id, "a.dita", TOPIC.replace("one", "theirs").getBytes(StandardCharsets.UTF_8), "u2");
    Files.writeString(a.toPath(), TOPIC.replace("one", "mine"));

    getChanges(id);
    JDialog dialog = waitForDialog("Take modified");
    assertNotNull(onEdt(() -> text(dialog, "<p>mine</p>")));
    assertNotNull(onEdt(() -> text(dialog, "<p>theirs</p>")));
    // Taking the modified side makes the file match the server version.
    onEdt(() -> clickButton(dialog, "Take modified"));
    waitFor("modified taken", () -> TOPIC.replace("one", "theirs").equals(read(a)));
  }

  @Test
  void taskDetailsTheServerDoesNotSendAreReported() throws Exception {
    String id = upload("No details", file("nodetails/a.dita", TOPIC));
    // The next request for the original details answers 200 with a null body, so the details are
    // absent although the request itself succeeds.
    server.failNext("GET", "/api/review/tasks/" + id + "/download/original/details", 200, "null");
    getChanges(id);
    // The error counts as reported once any entry of the plugin's Results tab carries this task
    // id.
    waitFor("the error in the Results", () -> host.getWorkspace().getResultsManager()
        .getAllResults(PluginConstants.RESULTS_VIEW_TAB_NAME).stream()
        .anyMatch(r -> id.equals(((ResultsViewDPI) r).getTaskID())));
  }

  /**
   * Uploads a local task of the files.
   *
   * @return The task id.
   */
  private static String upload(String title, File... files) throws Exception {
    // Adds the files the way a drop does, types the title and clicks Upload. It returns only after
    // the server holds the task and its row is listed, so getChanges can find that row.
    addFiles(files);
    onEdt(() -> {
      ((JTextArea) find(panel, ComponentsNames.SUMMARY_AREA)).setText(title);
      return UploadTaskTest.click(ComponentsNames.UPLOAD_BUTTON_NAME);
    });
    String id = waitForTask(title).id;
    waitFor("task row", () -> row(id) != null);
    return id;
  }

  /**
   * Runs the Get changes action the row of the task shows under the mouse.
   */
  private static void getChanges(String id) {
    onEdt(() -> {
      RemoteTaskRenderer row = row(id);
      // A synthetic mouse-entered event makes the row show its hover state. The Get changes link
      // is then found by its message text and run directly.
      row.dispatchEvent(new MouseEvent(row, MouseEvent.MOUSE_ENTERED, System.currentTimeMillis(), 0, 1, 1, 0, false));
      ((LinkTextArea) text(row, message("get_changes"))).performAction();
      return null;
    });
  }

  private static RemoteTaskRenderer row(String id) {
    return onEdt(() -> {
      // Scans only the direct children of the tasks list panel and returns null when no row has
      // the id, the case the wait in upload polls past.
      for (Component row : ((JPanel) find(panel, ComponentsNames.TASKS_LIST_PANEL_NAME)).getComponents()) {
        if (row instanceof RemoteTaskRenderer && id.equals(((RemoteTaskRenderer) row).getTaskId())) {
          return (RemoteTaskRenderer) row;
        }
      }
      return null;
    });
  }

  /**
   * @return The content, <code>null</code> while the file is being replaced.
   */
  private static String read(File file) {
    try {
      return Files.readString(file.toPath());
    } catch (java.io.IOException e) {
      // An IOException becomes null so polling callers keep waiting instead of failing.
      return null;
    }
  }
}
