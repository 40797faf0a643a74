/*
 * Exercises the local task of the tasks view the way a user would. Files are added through the
 * controller, the file chooser or drag and drop, the summary and due date are filled in, and the
 * upload or preview buttons are clicked; the server's recorded tasks and files are then checked.
 * One-time setup starts the host, connects, opens the tasks view and keeps its TasksPanel in a
 * static field that GetChangesTest also uses. Before each test the local task leaves preview and
 * is cancelled. Package-level helpers find components by type or text, wait for dialogs and tasks,
 * and click buttons, with Swing work run through onEdt.
 */
package com.valtevik.upload;

import static com.valtevik.PluginTestSupport.file;
import static com.valtevik.PluginTestSupport.find;
import static com.valtevik.PluginTestSupport.onEdt;
import static com.valtevik.PluginTestSupport.server;
import static com.valtevik.PluginTestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.valtevik.PluginTestSupport;
import com.valtevik.connection.ExplanationMessageWithLinkWord;
import com.valtevik.stub.server.ServerState;
import com.valtevik.tasks.ReviewContributeTasksPluginExtension;
import com.valtevik.tasks.view.TasksPanel;
import com.valtevik.tasks.view.task.RemoteTask;
import com.valtevik.tasks.view.task.renderer.local.ReviewResourcesTable;
import com.valtevik.tasks.view.task.renderer.local.filestable.ToUploadFilesTable;
import com.valtevik.ui.ComponentsNames;
import com.valtevik.ui.MessagesProvider;

import ro.sync.basic.util.URLUtil;

/**
 * The local task of the tasks view: built, previewed and uploaded as a user would, against the
 * server stand-in.
 */
class UploadTaskTest {

  /**
   * Set once in start and shared by both test classes of this package; every component lookup
   * starts from it.
   */
  static TasksPanel panel;

  @BeforeAll
  static void start() throws Exception {
    PluginTestSupport.start();
    PluginTestSupport.connect();
    onEdt(() -> {
      ReviewContributeTasksPluginExtension.getInstance().showTasksView();
      return null;
    });
    panel = onEdt(() -> findType(PluginTestSupport.host.getFrame(), TasksPanel.class));
    // The connection completes asynchronously, so tests would otherwise race it.
    waitFor("tasks view connected", () -> panel.getController().isConnected());
  }

  @BeforeEach
  void emptyLocalTask() {
    onEdt(() -> {
      // Preview is switched off before the task is cancelled, so a test left in preview does not
      // carry that state into the next one.
      panel.getController().getModel().getLocalTask().setPreview(false);
      panel.getController().cancelLocalTask();
      return null;
    });
  }

  @Test
  void aTaskOfTwoFilesWithRootMapAndDueDateUploads() throws Exception {
    File map = file("up/main.ditamap", "<map><topicref href=\"topics/a.dita\"/><topicref href=\"topics/b.dita\"/></map>");
    // Files come through the host's file chooser here, unlike addFiles, so the link-word path is
    // covered.
    chooseFiles(file("up/topics/a.dita", "<topic id=\"a\"/>"), file("up/topics/b.dita", "<topic id=\"b\"/>"));
    waitFor("two review files", () -> panel.getController().getModel().getLocalTask().getReviewFiles().size() == 2);
    onEdt(() -> {
      panel.getController().getLocalTaskHandler().rootMapChagedByUser(URLUtil.correct(map));
      return null;
    });
    waitFor("root map shown", () -> onEdt(() -> text(panel, "main.ditamap")) != null);
    onEdt(() -> {
      ((JTextArea) find(panel, ComponentsNames.SUMMARY_AREA)).setText("Two topics");
      // A spinner value of 3 is checked below as a due date of today plus three days.
      findType(panel, JSpinner.class).setValue(3);
      click(ComponentsNames.UPLOAD_BUTTON_NAME);
      return null;
    });

    ServerState.Task task = waitForTask("Two topics");
    // Entry points are the two topics relative to the map's folder. The map is packaged but is not
    // an entry point, as the file list below shows with main.ditamap first.
    assertEquals(List.of("topics/a.dita", "topics/b.dita"), task.entryPoints);
    assertEquals(LocalDate.now().plusDays(3),
        Instant.ofEpochMilli(task.dueDate).atZone(ZoneId.systemDefault()).toLocalDate());
    Map<String, byte[]> files = server.getTaskFiles(task.id);
    // The key order is checked as well: the map first, then the topics.
    assertEquals(List.of("main.ditamap", "topics/a.dita", "topics/b.dita"), new ArrayList<>(files.keySet()));
    assertEquals("<topic id=\"b\"/>", new String(files.get("topics/b.dita"), StandardCharsets.UTF_8));
    // The task is in the list and the local task is empty again.
    waitFor("task in the list", () -> remoteTask("Two topics") != null);
    waitFor("empty local task", () -> find(panel, ComponentsNames.EMPTY_LOCAL_TASK) != null);
  }

  @Test
  void aTaskWithoutTitleIsRefusedThenPreviewedAndUploaded() throws Exception {
    addFiles(file("untitled/notes.txt", "notes"));
    onEdt(() -> {
      ((JTextArea) find(panel, ComponentsNames.SUMMARY_AREA)).setText("  ");
      click(ComponentsNames.NEXT_BUTTON_NAME);
      return null;
    });
    waitFor("title message", () -> onEdt(() -> text(panel, message("enter_task_summary_message")).isShowing()));
    assertNotNull(find(panel, ComponentsNames.NEXT_BUTTON_NAME), "no preview");

    onEdt(() -> {
      ((JTextArea) find(panel, ComponentsNames.SUMMARY_AREA)).setText("Notes");
      click(ComponentsNames.NEXT_BUTTON_NAME);
      return null;
    });
    // The Back button is taken as the sign that the preview is open.
    waitFor("preview", () -> find(panel, ComponentsNames.BACK_BUTTON_NAME) != null);
    onEdt(() -> click(ComponentsNames.UPLOAD_BUTTON_NAME));
    assertEquals(List.of("notes.txt"), waitForTask("Notes").entryPoints);
  }

  @Test
  void aReviewFileOutsideTheRootMapIsFlagged() throws Exception {
    // out.dita is not referenced by guide.ditamap, which brings up the warning dialog whose text
    // names the map.
    addFiles(file("outside/guide.ditamap", "<map><topicref href=\"in.dita\"/></map>"),
        file("outside/in.dita", "<topic id=\"in\"/>"), file("outside/out.dita", "<topic id=\"out\"/>"));
    onEdt(() -> {
      ((JTextArea) find(panel, ComponentsNames.SUMMARY_AREA)).setText("Outside");
      click(ComponentsNames.UPLOAD_BUTTON_NAME);
      return null;
    });
    JDialog dialog = waitForDialog(message("upload_anyway"));
    assertTrue(onEdt(() -> findType(dialog, JTextArea.class).getText()).contains("guide.ditamap"));
    // Cancel returns to editing without a task. The second attempt confirms with Upload anyway,
    // and all three files are then packaged.
    onEdt(() -> clickButton(dialog, message("cancel")));
    assertNoTask("Outside");
    assertNotNull(find(panel, ComponentsNames.SUMMARY_AREA), "in progress again");

    onEdt(() -> click(ComponentsNames.UPLOAD_BUTTON_NAME));
    onEdt(() -> clickButton(waitForDialog(message("upload_anyway")), message("upload_anyway")));
    assertEquals(3, server.getTaskFiles(waitForTask("Outside").id).size());
  }

  @Test
  void cancelDuringUploadLeavesNoTask() throws Exception {
    // A file the packager reads only when the test writes it: the upload waits there.
    File slow = new File(file("slow/a.dita", "<topic id=\"a\"/>").getParentFile(), "slow.txt");
    // mkfifo creates a named pipe, so the packager's read of slow.txt blocks until the writer
    // thread writes it; the exit code 0 asserts the pipe was made.
    assertEquals(0, new ProcessBuilder("mkfifo", slow.getPath()).start().waitFor());
    addFiles(new File(slow.getParentFile(), "a.dita"), slow);
    onEdt(() -> {
      ((JTextArea) find(panel, ComponentsNames.SUMMARY_AREA)).setText("Canceled");
      click(ComponentsNames.UPLOAD_BUTTON_NAME);
      return null;
    });
    CountDownLatch reading = new CountDownLatch(1);
    CountDownLatch canceled = new CountDownLatch(1);
    // Opening the pipe for writing blocks until the packager opens it for reading, so reaching
    // countDown means the upload is waiting on the pipe. The writer then holds the data back until
    // the cancel has been clicked.
    Thread writer = new Thread(() -> {
      try (FileOutputStream out = new FileOutputStream(slow)) {
        reading.countDown();
        canceled.await();
        out.write("slow".getBytes(StandardCharsets.UTF_8));
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    });
    // A daemon writer cannot keep the JVM alive if it stays blocked.
    writer.setDaemon(true);
    writer.start();
    assertTrue(reading.await(20, TimeUnit.SECONDS));
    // The Cancel button is looked up inside the parent of the progress bar, so it is the cancel of
    // the running upload.
    onEdt(() -> clickButton(findType(panel, JProgressBar.class).getParent(), message("cancel")));
    // Releasing the writer after the cancel lets the blocked read finish, so the upload thread can
    // end and assertNoTask stops waiting.
    canceled.countDown();
    writer.join(20000);
    assertNoTask("Canceled");
    assertNotNull(find(panel, ComponentsNames.SUMMARY_AREA), "in progress again");
    // Both files are still in the local task after the cancel.
    assertEquals(2, panel.getController().getModel().getLocalTask().getReviewFiles().size());
  }

  @Test
  void aPressOnTheRemoveCellRemovesTheFile() throws Exception {
    addFiles(file("remove/a.dita", "<topic id=\"a\"/>"));
    JTable table = onEdt(() -> findType(panel, ToUploadFilesTable.class));
    onEdt(() -> {
      // Column 0 holds the file name and column 1 the remove cell.
      Rectangle name = table.getCellRect(0, 0, true);
      Rectangle remove = table.getCellRect(0, 1, true);
      // Over the file name the row is selected; then a click on the remove cell.
      table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_MOVED, 0, 0, name.x + 5, name.y + 5, 0, false));
      // A press with button 1 down, then a release, both at the remove cell's centre.
      for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED}) {
        table.dispatchEvent(new MouseEvent(table, id, 0, id == MouseEvent.MOUSE_PRESSED ? InputEvent.BUTTON1_DOWN_MASK : 0,
            (int) remove.getCenterX(), (int) remove.getCenterY(), 1, false, MouseEvent.BUTTON1));
      }
      return null;
    });
    waitFor("the file removed", () -> panel.getController().getModel().getLocalTask().getReviewFiles().isEmpty());
  }

  @Test
  void adjustingRowSizesAgainKeepsTheRowHeight() throws Exception {
    addFiles(file("rows/a.dita", "<topic id=\"a\"/>"));
    List<List<Integer>> heights = onEdt(() -> {
      // Anonymous subclasses of the two ReviewResourcesTable classes get one-row models. They and
      // the panel's ToUploadFilesTable are adjusted twice, and the heights after each round must
      // match, so repeating the adjustment must not change the row height.
      ReviewResourcesTable resources = new ReviewResourcesTable() {
      };
      com.valtevik.tasks.view.task.renderer.local.filestable.ReviewResourcesTable otherResources =
          new com.valtevik.tasks.view.task.renderer.local.filestable.ReviewResourcesTable() {
      };
      for (JTable table : List.of(resources, otherResources)) {
        table.setModel(new DefaultTableModel(new Object[][] {{"a.dita"}}, new Object[] {"File"}));
      }
      resources.adjustRowSizes();
      otherResources.adjustRowSizes();
      ToUploadFilesTable files = findType(panel, ToUploadFilesTable.class);
      List<Integer> first = List.of(resources.getRowHeight(), otherResources.getRowHeight(), files.getRowHeight());
      resources.adjustRowSizes();
      otherResources.adjustRowSizes();
      files.adjustRowSizes();
      return List.of(first, List.of(resources.getRowHeight(), otherResources.getRowHeight(), files.getRowHeight()));
    });
    assertEquals(heights.get(0), heights.get(1));
  }

  @Test
  void aDitavalDraggedOverTheEndOfTheContextTextBecomesTheDitaval() throws Exception {
    File map = file("context/main.ditamap", "<map><topicref href=\"a.dita\"/></map>");
    File ditaval = file("context/print.ditaval", "<val/>");
    addFiles(file("context/a.dita", "<topic id=\"a\"/>"));
    onEdt(() -> {
      panel.getController().getLocalTaskHandler().rootMapChagedByUser(URLUtil.correct(map));
      return null;
    });
    Component explanation = waitForShowing(message("context_map_explanation"));
    Component localTask = find(panel, ComponentsNames.TO_UPLOAD_LOCAL_TASK);
    Transferable files = files(ditaval);
    onEdt(() -> {
      // A point 5 pixels in and one pixel above the bottom of the explanation text, converted into
      // the local task's coordinates, since the local task owns the drop target.
      Point end = SwingUtilities.convertPoint(explanation, 5, explanation.getHeight() - 1, localTask);
      DropTarget target = localTask.getDropTarget();
      // The drag event is subclassed to report the test's transfer and flavors, as no native drag
      // supplies them.
      target.dragOver(new DropTargetDragEvent(target.getDropTargetContext(), end, DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
        @Override
        public DataFlavor[] getCurrentDataFlavors() {
          return files.getTransferDataFlavors();
        }

        @Override
        public Transferable getTransferable() {
          return files;
        }
      });
      // The drop happens at the same point as the drag.
      target.drop(drop(target, end, files));
      return null;
    });
    // The ditaval becomes the task's ditaval rather than a review file, so the review files stay
    // at one.
    assertEquals(URLUtil.correct(ditaval), panel.getController().getLocalTaskHandler().getDitaval());
    assertEquals(1, panel.getController().getModel().getLocalTask().getReviewFiles().size());
  }

  /**
   * @return A transfer of the file.
   */
  private static Transferable files(File file) {
    // Offers only the Java file-list flavor and returns a one-file list whatever flavor is asked
    // for.
    return new Transferable() {
      @Override
      public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[] {DataFlavor.javaFileListFlavor};
      }

      @Override
      public boolean isDataFlavorSupported(DataFlavor flavor) {
        return DataFlavor.javaFileListFlavor.equals(flavor);
      }

      @Override
      public Object getTransferData(DataFlavor flavor) {
        return List.of(file);
      }
    };
  }

  /**
   * @return A drop of the transfer at the point.
   */
  private static DropTargetDropEvent drop(DropTarget target, Point point, Transferable transfer) {
    // Like the drag event in the test above, it reports the given transfer; dropComplete is
    // overridden to do nothing.
    return new DropTargetDropEvent(target.getDropTargetContext(), point, DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
      @Override
      public DataFlavor[] getCurrentDataFlavors() {
        return transfer.getTransferDataFlavors();
      }

      @Override
      public Transferable getTransferable() {
        return transfer;
      }

      @Override
      public void dropComplete(boolean success) {
      }
    };
  }

  private static Component waitForShowing(String text) throws InterruptedException {
    // Polls until a component containing the text exists and is on screen, then looks it up once
    // more to return it.
    waitFor("showing " + text, () -> onEdt(() -> text(panel, text) != null && text(panel, text).isShowing()));
    return onEdt(() -> text(panel, text));
  }

  /**
   * Adds review files to the local task as the drop and choose actions do.
   */
  static void addFiles(File... files) throws Exception {
    List<URL> urls = new ArrayList<>();
    for (File file : files) {
      urls.add(URLUtil.correct(file));
    }
    onEdt(() -> {
      // The corrected URLs go to addReviewFiles with null and false as the other arguments; the
      // wait below ends when the summary area appears.
      panel.getController().getLocalTaskHandler().addReviewFiles(urls, null, false);
      return null;
    });
    waitFor("local task panel", () -> find(panel, ComponentsNames.SUMMARY_AREA) != null);
  }

  /**
   * Adds review files as a user does: a click on the link word of the New task area, then the
   * host's file chooser.
   */
  static void chooseFiles(File... files) throws Exception {
    ExplanationMessageWithLinkWord area = onEdt(() -> findType((Container) find(panel, ComponentsNames.EMPTY_LOCAL_TASK), ExplanationMessageWithLinkWord.class));
    SwingUtilities.invokeLater(() -> {
      try {
        // The link word is the part of the message inside square brackets; the regex strips
        // everything outside them, and the word's index plus one points inside it in the area's
        // text. The click lands at the vertical centre of that character. invokeLater keeps the
        // test thread free if the click opens a modal chooser.
        Rectangle word = area.modelToView2D(area.getText().indexOf(message("drag_and_drop_here_message").replaceAll(".*\\[|\\].*", "")) + 1).getBounds();
        area.dispatchEvent(new MouseEvent(area, MouseEvent.MOUSE_CLICKED, 0, 0, word.x, word.y + word.height / 2, 1, false));
      } catch (BadLocationException e) {
        throw new IllegalStateException(e);
      }
    });
    JFileChooser[] chooser = new JFileChooser[1];
    waitFor("file chooser", () -> onEdt(() -> {
      for (Window window : Window.getWindows()) {
        // Keeps the first JFileChooser found in a showing window in a one-element array, which the
        // lambda can write to.
        if (window.isShowing() && chooser[0] == null) {
          chooser[0] = findType(window, JFileChooser.class);
        }
      }
      return chooser[0] != null;
    }));
    onEdt(() -> {
      chooser[0].setSelectedFiles(files);
      chooser[0].approveSelection();
      return null;
    });
    waitFor("local task panel", () -> find(panel, ComponentsNames.SUMMARY_AREA) != null);
  }

  /**
   * Waits for the packaging to end and for an upload it might start.
   */
  private static void assertNoTask(String title) throws InterruptedException {
    // Waits until no thread is named "Upload task", then sleeps one second so a request already
    // sent can reach the server before the absence of the title is asserted.
    waitFor("packaging ended", () -> Thread.getAllStackTraces().keySet().stream()
        .noneMatch(t -> "Upload task".equals(t.getName())));
    Thread.sleep(1000);
    assertTrue(server.getTasks().stream().noneMatch(t -> title.equals(t.title)), title);
  }

  static ServerState.Task waitForTask(String title) throws InterruptedException {
    waitFor("task " + title, () -> server.getTasks().stream().anyMatch(t -> title.equals(t.title)));
    // With several tasks of the same title, the first one in the server's list is returned.
    return server.getTasks().stream().filter(t -> title.equals(t.title)).findFirst().get();
  }

  static RemoteTask remoteTask(String title) {
    // Searches the model's tasks, not the view, for a RemoteTask whose summary equals the title;
    // returns null when none matches.
    return panel.getController().getModel().getTasks().stream()
        .filter(t -> t instanceof RemoteTask && title.equals(((RemoteTask) t).getSummary()))
        .map(RemoteTask.class::cast).findFirst().orElse(null);
  }

  /**
   * Returns Void so it can be the result of an onEdt lambda.
   */
  static Void click(ComponentsNames name) {
    ((AbstractButton) find(panel, name)).doClick();
    return null;
  }

  static String message(String key) {
    return MessagesProvider.getInstance().getMessage(key);
  }

  /**
   * @return The showing dialog with a button of the text.
   */
  static JDialog waitForDialog(String buttonText) throws InterruptedException {
    JDialog[] found = new JDialog[1];
    waitFor("dialog with " + buttonText, () -> onEdt(() -> {
      for (Window window : Window.getWindows()) {
        // A dialog qualifies when it is showing and has a button whose text contains buttonText.
        // When several qualify, the last one in the window list is kept.
        if (window instanceof JDialog && window.isShowing() && findText(window, AbstractButton.class, buttonText) != null) {
          found[0] = (JDialog) window;
        }
      }
      return found[0] != null;
    }));
    return found[0];
  }

  static Void clickButton(Container root, String text) {
    AbstractButton button = findText(root, AbstractButton.class, text);
    assertNotNull(button, text);
    button.doClick();
    return null;
  }

  static Component text(Container root, String text) {
    return findText(root, Component.class, text);
  }

  /**
   * Depth-first search. For each child the text is read from a button, label or text component,
   * and the child is returned if it is of the type and its text contains the string; otherwise its
   * subtree is searched. Components of other kinds have no text, so only their descendants can
   * match.
   */
  private static <T> T findText(Container root, Class<T> type, String text) {
    for (Component child : root.getComponents()) {
      String childText = child instanceof AbstractButton ? ((AbstractButton) child).getText()
          : child instanceof JLabel ? ((JLabel) child).getText()
          : child instanceof JTextComponent ? ((JTextComponent) child).getText() : null;
      if (type.isInstance(child) && childText != null && childText.contains(text)) {
        return type.cast(child);
      }
      if (child instanceof Container) {
        T found = findText((Container) child, type, text);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /**
   * Depth-first search returning the first component of the type in child order, or null when
   * there is none.
   */
  static <T> T findType(Container root, Class<T> type) {
    for (Component child : root.getComponents()) {
      if (type.isInstance(child)) {
        return type.cast(child);
      }
      if (child instanceof Container) {
        T found = findType((Container) child, type);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }
}
