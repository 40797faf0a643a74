/*
 * Exercises the project view against a test server seeded with the project PROJECT. It signs in
 * once before all tests, then checks the file tree, opens and saves files through cfp-http URLs,
 * makes a folder, pulls incoming and pushes outgoing commits, switches branches and builds project
 * URLs. The view loads projects, branches and files in separate requests, and each load can set a
 * new tree model. Tests therefore call settle after anything that reloads, so their next action is
 * not dropped or aimed at a model about to be replaced. The static helpers wrap Swing access in
 * onEdt and are reused by ProjectViewErrorsTest. Files are written through the cfp-http URL
 * handler and read back from the server's workspace files of u1 on main.
 */
package com.valtevik.project;

import static com.valtevik.PluginTestSupport.PROJECT;
import static com.valtevik.PluginTestSupport.onEdt;
import static com.valtevik.PluginTestSupport.server;
import static com.valtevik.PluginTestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.valtevik.PluginTestSupport;
import com.valtevik.connection.operation.exception.ServerRequestException;
import com.valtevik.connection.operation.listener.PushOutgoingChangesRequestListener;
import com.valtevik.files.FusionUrlUtil;
import com.valtevik.project.view.ProjectViewPanel;
import com.valtevik.project.view.PullCommitsButton;
import com.valtevik.project.view.PushCommitsButton;
import com.valtevik.server.ServerAccess;
import com.valtevik.stub.server.ServerState.Commit;
import com.valtevik.tasks.ReviewContributeTasksPluginExtension;
import com.valtevik.ui.ComponentsNames;
import com.valtevik.ui.InputDialog;
import com.valtevik.ui.MessagesProvider;

import ro.sync.exml.HostWorkspace;
import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;

/**
 * The project view against the server stand-in with the seeded project.
 */
class ProjectViewTest {

  /**
   * One panel for all tests; they share one signed-in session and may leave new files, folders and
   * commits behind for later tests.
   */
  private static ProjectViewPanel view;

  @BeforeAll
  static void connect() throws Exception {
    PluginTestSupport.start();
    view = ReviewContributeTasksPluginExtension.getProjectViewPanel();
    PluginTestSupport.connect();
    waitFor("the seeded project's files", () -> tree().contains("topics/intro.dita"));
    settle();
  }

  /**
   * Waits until the project tree has kept its model for a second: the view loads the projects,
   * branches and files in several requests.
   */
  static void settle() throws InterruptedException {
    // Looked up by component name in the host's frame.
    JTree tree = PluginTestSupport.find(PluginTestSupport.host.getFrame(), ComponentsNames.PROJECT_TREE_NAME);
    // One-element arrays, because a lambda can only capture effectively final variables but the
    // poll must keep state between calls.
    Object[] model = {null};
    long[] since = {0};
    waitFor("the project tree to settle", () -> {
      Object current = onEdt(tree::getModel);
      // Compares by identity: a reload sets a new model object, so the same object means no reload
      // since the last poll.
      if (current != model[0]) {
        model[0] = current;
        since[0] = System.currentTimeMillis();
      }
      // The model must stay the same object for over 1000 ms. Example: a model set at t=0 and
      // polled at 0.4 s, 0.9 s and 1.2 s passes at 1.2 s; a new model at 0.9 s restarts the count.
      return System.currentTimeMillis() - since[0] > 1000;
    });
  }

  /**
   * @return The paths shown in the project tree.
   */
  static List<String> tree() {
    JTree tree = PluginTestSupport.find(PluginTestSupport.host.getFrame(), ComponentsNames.PROJECT_TREE_NAME);
    return onEdt(() -> {
      List<String> paths = new ArrayList<>();
      // depthFirstEnumeration lists children before their parents and includes the root; nodes
      // whose user object is not a ProjectFileNode add nothing, and callers only use contains, so
      // order does not matter.
      for (Object node : Collections.list(((DefaultMutableTreeNode) tree.getModel().getRoot()).depthFirstEnumeration())) {
        Object file = ((DefaultMutableTreeNode) node).getUserObject();
        if (file instanceof ProjectFileNode) {
          paths.add(((ProjectFileNode) file).getPath());
        }
      }
      return paths;
    });
  }

  @Test
  void theProjectsAndTheFileTreeOfTheChosenProjectAreShown() {
    assertEquals(PROJECT, view.getController().getCurrentProjectId());
    assertEquals("main", view.getController().getCurrentBranchName());
    assertTrue(tree().containsAll(List.of("guide.ditamap", "topics", "topics/intro.dita")), tree().toString());
  }

  @Test
  void aFileOpenedFromTheTreeIsReadThroughItsUrlAndSavedBackToTheWorkspace() throws Exception {
    URL url = open("topics/intro.dita");
    // The URL holds the host, then the project "guide", the branch "main" and the file path.
    assertEquals("cfp-http://127.0.0.1/guide/main/topics/intro.dita", url.toExternalForm());
    JTextArea text = editorText("<topic id=\"intro\"><title>Intro</title></topic>");
    onEdt(() -> {
      text.setText("<topic id=\"intro\"><title>Changed</title></topic>");
      return null;
    });
    // Saving the host's editor writes through the cfp-http URL to the server, which workspaceFile
    // then reads back.
    workspace().getEditorAccess(url, 0).save();
    assertEquals("<topic id=\"intro\"><title>Changed</title></topic>", workspaceFile("topics/intro.dita"));
    // After the save the editor is no longer marked modified.
    assertFalse(workspace().getEditorAccess(url, 0).isModified());
  }

  @Test
  void aNewFolderFromTheTreeMenuAndANewFileSavedToItsUrlAppearInTheTree() throws Exception {
    JTree tree = PluginTestSupport.find(PluginTestSupport.host.getFrame(), ComponentsNames.PROJECT_TREE_NAME);
    JMenuItem newFolder = onEdt(() -> {
      // "topics" is selected so the new folder is made under it and shows in the tree as
      // topics/images.
      tree.setSelectionPath(ProjectTreeUtil.findPathInTree(tree.getModel(), "topics", false));
      JPopupMenu menu = tree.getComponentPopupMenu();
      // The menu is shown only to reach its "new_folder" item, then hidden again; the item is
      // clicked afterwards.
      menu.show(tree, 0, 0);
      JMenuItem item = (JMenuItem) List.of(menu.getComponents()).stream()
          .filter(c -> c instanceof JMenuItem && MessagesProvider.getInstance().getMessage("new_folder").equals(((JMenuItem) c).getText()))
          .findFirst().orElseThrow();
      menu.setVisible(false);
      return item;
    });
    // invokeLater, because the item opens a modal InputDialog that would block an onEdt call until
    // it closed.
    SwingUtilities.invokeLater(newFolder::doClick);
    waitFor("the folder name dialog", () -> dialog(InputDialog.class) != null);
    onEdt(() -> {
      InputDialog dialog = dialog(InputDialog.class);
      ((JTextField) find(dialog, JTextField.class)).setText("images");
      dialog.getOkButton().doClick();
      return null;
    });
    // Closing the dialog may activate the host's window, which refreshes the view as well.
    waitFor("the new folder in the tree", () -> tree().contains("topics/images"));
    settle();

    // The workspace holds the file as soon as the write ends; the tree only shows it after the
    // view reloads, hence the wait below.
    write("topics/images/new.dita", "<topic id=\"new\"/>");
    assertEquals("<topic id=\"new\"/>", workspaceFile("topics/images/new.dita"));
    waitFor("the new file in the tree", () -> tree().contains("topics/images/new.dita"));
  }

  @Test
  void commitsMadeOnTheServerAreShownAsIncomingAndPulled() throws Exception {
    // A commit by someone else on the server counts as one incoming commit for the view.
    server.commit(PROJECT, "main", "Other Author", "Other change",
        PluginTestSupport.files("guide.ditamap", "<map/>", "topics/other.dita", "<topic id=\"other\"/>"));
    PullCommitsButton pull = (PullCommitsButton) find(view, PullCommitsButton.class);
    onEdt(() -> {
      // Makes the view query the server again, after which the Pull button's text gains the count,
      // here "(1)".
      view.getController().refreshProjects();
      return null;
    });
    waitFor("one incoming commit", () -> onEdt(pull::getText).endsWith("(1)"));

    click(pull);
    waitFor("the pulled file in the tree", () -> tree().contains("topics/other.dita"));
    assertEquals("<map/>", workspaceFile("guide.ditamap"));
    // With nothing incoming, the button shows its plain message with no count.
    waitFor("no incoming commit", () -> onEdt(pull::getText).equals(MessagesProvider.getInstance().getMessage("pull_button")));
    settle();
  }

  @Test
  void savedChangesAreShownAsOutgoingAndPushedAsACommitWithItsMessage() throws Exception {
    write("topics/pushed.dita", "<topic id=\"pushed\"/>");
    PushCommitsButton push = (PushCommitsButton) find(view, PushCommitsButton.class);
    // Any count in parentheses at the end, such as "(1)" or "(2)", means outgoing changes were
    // found.
    waitFor("outgoing changes", () -> onEdt(push::getText).matches(".*\\(\\d+\\)"));

    // Push opens the project's changes in the web application, which commits them with the
    // handler's push call.
    click(push);
    List<URL> opened = ((HostWorkspace) workspace()).getOpenedInExternalApplication();
    // The last URL opened outside the host is the changes page of project guide on main.
    assertEquals(server.getUrl() + "/workspace/guide/main/publication/changes", opened.get(opened.size() - 1).toExternalForm());
    AtomicReference<String> answer = new AtomicReference<>();
    // The test makes the push call itself, as the web application would; statusRetrieved stores
    // the response and requestFailed the exception text, whichever comes.
    ServerAccess.getInstance().getServerRequestsHandler().pushOutgoingChanges(PROJECT, "main", "My change",
        new PushOutgoingChangesRequestListener() {
          @Override
          public void beforeRequestStarted() {
          }

          @Override
          public void requestFailed(ServerRequestException ex) {
            answer.set(ex.toString());
          }

          @Override
          public void requestEnded(boolean canceled, boolean exceptionThrown) {
          }

          @Override
          public void setRefreshTime(int refreshTime) {
          }

          @Override
          public void statusRetrieved(String response) {
            answer.set(response);
          }
        });
    waitFor("the push", () -> answer.get() != null);
    List<Commit> commits = server.getCommits(PROJECT, "main");
    Commit last = commits.get(commits.size() - 1);
    // The push response is the sha of the new last commit on main.
    assertEquals(last.sha, answer.get());
    assertEquals("My change", last.message);
    assertEquals("<topic id=\"pushed\"/>", new String(server.getProjectFiles(PROJECT, "main").get("topics/pushed.dita"), StandardCharsets.UTF_8));
    // Asks the server again so the Push button's count can go away.
    view.getController().getOutgoingCommitStatus();
    // With nothing outgoing, the button shows its plain message again.
    waitFor("no outgoing change", () -> onEdt(push::getText).equals(MessagesProvider.getInstance().getMessage("push_button")));
  }

  @Test
  void switchingTheBranchShowsItsFilesAndMovesTheOpenEditorOfAFileOnBothBranches() throws Exception {
    // This commit makes the feature branch on the server, with a file main lacks.
    server.commit(PROJECT, "feature", "Other Author", "Feature", PluginTestSupport.files("feature.dita", "<topic id=\"f\"/>"));
    // The same file is written on both branches so its open editor has a counterpart to move to;
    // the space in the name is kept in the path.
    write("feature", "topics/my topic.dita", "<topic id=\"space\"/>");
    write("topics/my topic.dita", "<topic id=\"space\"/>");
    waitFor("the file in the tree", () -> tree().contains("topics/my topic.dita"));
    settle();
    open("topics/my topic.dita");
    @SuppressWarnings("unchecked")
    JComboBox<String> branches = (JComboBox<String>) findAll(view, JComboBox.class).get(1);
    onEdt(() -> {
      // Opening the popup makes the view load the branches again; two items means main and
      // feature.
      branches.showPopup();
      return null;
    });
    waitFor("the new branch in the list", () -> onEdt(branches::getItemCount) == 2);
    // A new list reloads the files: a files request made while another runs is dropped.
    settle();
    onEdt(() -> {
      branches.hidePopup();
      branches.setSelectedItem("feature");
      return null;
    });
    waitFor("the branch's files", () -> tree().contains("feature.dita"));
    assertEquals("feature", view.getController().getCurrentBranchName());
    settle();
    // The open editor now has the feature URL, with the space in the path written as '+'.
    assertTrue(List.of(workspace().getAllEditorLocations(0)).contains(new URL("cfp-http://127.0.0.1/guide/feature/topics/my+topic.dita")));

    onEdt(() -> {
      branches.setSelectedItem("main");
      return null;
    });
    // Back on main, the feature-only file leaves the tree.
    waitFor("the files of main", () -> !tree().contains("feature.dita"));
    settle();
  }

  @Test
  void projectFileUrlsKeepTheBranchAndTheProjectOfTheirPath() throws Exception {
    // The view is on main: a browser URL without a revision takes it.
    assertEquals("cfp-http://127.0.0.1/guide/main/topics/intro.dita", FusionUrlUtil.getFusionProjectUrlFromAPIBrowserUrl(
        new URL(server.getUrl() + "/api/oxygen/projects/guide/workspaces/file?path=topics%2Fintro.dita")).toExternalForm());
    // A project named as its server's host.
    assertEquals("cfp-http://docs/docs/feature/a.dita",
        FusionUrlUtil.getUpdatedProjectFileURL(new URL("cfp-http://docs/docs/main/a.dita"), "docs", "feature").toExternalForm());
  }

  @Test
  void theProjectBrowseDialogChecksTypedPathsWithoutAProjectView() {
    onEdt(() -> {
      // Built with null owner and context, with no project view behind it, to check that a typed
      // name alone enables OK.
      BrowseCFProjectDialog dialog = new BrowseCFProjectDialog(null, null, "Save", JFileChooser.SAVE_DIALOG, null);
      ((JTextField) find(dialog, JTextField.class)).setText("new.dita");
      assertTrue(dialog.getOkButton().isEnabled());
      dialog.dispose();
      return null;
    });
  }

  @Test
  void theNameDialogRefusesAnEmptyOrInvalidInitialName() {
    onEdt(() -> {
      for (String name : List.of("", "a/b")) {
        // Both the empty name and a name with a slash must leave OK disabled from the start.
        InputDialog dialog = new InputDialog("New folder", "Name", name);
        assertFalse(dialog.getOkButton().isEnabled(), name);
        dialog.dispose();
      }
      return null;
    });
  }

  /**
   * @return The showing dialog of the type, <code>null</code> if none.
   */
  static <T extends Window> T dialog(Class<T> type) {
    // The first showing window of the type, or null while there is none.
    return onEdt(() -> List.of(Window.getWindows()).stream().filter(w -> type.isInstance(w) && w.isShowing())
        .map(type::cast).findFirst().orElse(null));
  }

  /**
   * @return The first component of the type inside the container.
   */
  static Component find(Container root, Class<?> type) {
    List<Component> found = findAll(root, type);
    // The first match in depth-first order, or null if none.
    return found.isEmpty() ? null : found.get(0);
  }

  /**
   * @return The components of the type inside the container, in depth-first order.
   */
  static List<Component> findAll(Container root, Class<?> type) {
    return onEdt(() -> {
      List<Component> found = new ArrayList<>();
      collect(root, type, found);
      return found;
    });
  }

  /**
   * Checks a component before its children, so a container comes before what it holds in the
   * result.
   */
  private static void collect(Component component, Class<?> type, List<Component> found) {
    if (type.isInstance(component)) {
      found.add(component);
    }
    if (component instanceof Container) {
      for (Component child : ((Container) component).getComponents()) {
        collect(child, type, found);
      }
    }
  }

  /**
   * Saves the content to the project file's URL on the main branch, as the host saves an editor.
   */
  static void write(String path, String content) throws Exception {
    write("main", path, content);
  }

  /**
   * Saves the content to the project file's URL on the branch, as the host saves an editor.
   */
  static void write(String branch, String path, String content) throws Exception {
    URLConnection connection = new URL("cfp-http://127.0.0.1/guide/" + branch + "/" + path).openConnection();
    connection.setDoOutput(true);
    // Closing the stream ends the write; the text is sent as UTF-8 bytes.
    try (OutputStream out = connection.getOutputStream()) {
      out.write(content.getBytes(StandardCharsets.UTF_8));
    }
  }

  static void click(AbstractButton button) {
    onEdt(() -> {
      button.doClick();
      return null;
    });
  }

  static StandalonePluginWorkspace workspace() {
    return PluginTestSupport.host.getWorkspace();
  }

  static String workspaceFile(String path) {
    // Read from u1's workspace on main; null when the file is not there.
    byte[] content = server.getWorkspaceFiles("u1", PROJECT, "main").get(path);
    return content == null ? null : new String(content, StandardCharsets.UTF_8);
  }

  /**
   * Double-clicks the file in the project tree and waits for its editor.
   *
   * @return The editor's URL.
   */
  static URL open(String path) throws Exception {
    JTree tree = PluginTestSupport.find(PluginTestSupport.host.getFrame(), ComponentsNames.PROJECT_TREE_NAME);
    // The editor count before the click, so the new editor shows as the count growing.
    int before = workspace().getAllEditorLocations(0).length;
    onEdt(() -> {
      TreePath treePath = ProjectTreeUtil.findPathInTree(tree.getModel(), path, false);
      // The parent is expanded so the selected row is visible.
      tree.expandPath(treePath.getParentPath());
      tree.setSelectionPath(treePath);
      // A MOUSE_CLICKED event with a click count of 2 stands for the double-click; the node was
      // selected just before it is sent.
      tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 1, 1, 2, false));
      return null;
    });
    waitFor("the editor of " + path, () -> workspace().getAllEditorLocations(0).length > before);
    URL[] urls = workspace().getAllEditorLocations(0);
    // The last editor location is taken as the one just opened.
    return urls[urls.length - 1];
  }

  /**
   * @return The text area of the host's editor showing the text.
   */
  static JTextArea editorText(String text) {
    // Matches the whole text exactly and throws if no text area in the frame shows it.
    return (JTextArea) findAll(PluginTestSupport.host.getFrame().getContentPane(), JTextArea.class).stream()
        .filter(area -> text.equals(((JTextArea) area).getText())).findFirst().orElseThrow();
  }
}
