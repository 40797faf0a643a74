/*
 * Covers the project view's error paths. Two extra servers are used: one with no projects and one
 * reporting an old version. Further tests cover a user who is not an author, a pull that conflicts
 * with local edits, and a project URL opened while signed out. connect types the server address
 * into the view's custom-server field and then calls PluginTestSupport.connect, so each test picks
 * the server it signs in to. After every test, signOut disconnects if needed and restores u1 as
 * the sign-in user, so the next test starts signed out as u1. card reports which child of the main
 * panel is visible, since these cases swap in a whole card in place of the tree.
 */
package com.valtevik.project;

import static com.valtevik.PluginTestSupport.PROJECT;
import static com.valtevik.PluginTestSupport.onEdt;
import static com.valtevik.PluginTestSupport.server;
import static com.valtevik.PluginTestSupport.waitFor;
import static com.valtevik.project.ProjectViewTest.click;
import static com.valtevik.project.ProjectViewTest.dialog;
import static com.valtevik.project.ProjectViewTest.find;
import static com.valtevik.project.ProjectViewTest.workspaceFile;
import static com.valtevik.project.ProjectViewTest.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.valtevik.PluginTestSupport;
import com.valtevik.project.view.AccessRestrictedPanel;
import com.valtevik.project.view.ProjectGuidancePanel;
import com.valtevik.project.view.ProjectViewPanel;
import com.valtevik.project.view.PullCommitsButton;
import com.valtevik.project.view.UpgradeRequiredPanel;
import com.valtevik.stub.server.StubServer;
import com.valtevik.tasks.ReviewContributeTasksPluginExtension;
import com.valtevik.ui.MessagesProvider;

/**
 * The error paths of the project view: the cards shown instead of the tree, a pull with
 * conflicts, a project file opened while signed out.
 */
class ProjectViewErrorsTest {

  private static ProjectViewPanel view;

  @BeforeAll
  static void start() throws Exception {
    PluginTestSupport.start();
    // Taken through the extension's static accessor once the host has started; the same panel is
    // used by every test.
    view = ReviewContributeTasksPluginExtension.getProjectViewPanel();
  }

  @AfterEach
  void signOut() throws Exception {
    // Some tests end signed out, so disconnect only when still connected.
    if (view.getController().isConnected()) {
      PluginTestSupport.disconnect();
    }
    // Undoes the first test's switch to u2, so later tests sign in as u1 again.
    server.setSignInUser("u1");
  }

  /**
   * Signs in to the server at the address.
   */
  private static void connect(String serverUrl) throws Exception {
    onEdt(() -> {
      // Set on the EDT before connecting, so the sign-in goes to this address; signing in to the
      // main server again passes server.getUrl() here.
      view.getPublicAndEnterprisePanel().setCustomServerFieldText(serverUrl);
      return null;
    });
    PluginTestSupport.connect();
  }

  /**
   * @return The card the project view shows.
   */
  private static Component card() {
    return onEdt(() -> {
      // Returns the first visible child, or null when none is visible (as while cards change), so
      // waitFor keeps polling.
      for (Component card : view.getMainPanel().getComponents()) {
        if (card.isVisible()) {
          return card;
        }
      }
      return null;
    });
  }

  @Test
  void aServerWithoutProjectsOrTooOldOrAUserWhoIsNotAnAuthorGetACardInsteadOfTheTree() throws Exception {
    // Port 0 lets the system pick a free port, read back through getUrl; auto-approved grants let
    // the sign-in finish without anyone approving it.
    StubServer empty = new StubServer(0, null);
    empty.setAutoApproveGrants(true);
    empty.start();
    StubServer old = new StubServer(0, null);
    old.setAutoApproveGrants(true);
    // This server reports version 5.1.0, for which the test expects the upgrade card below.
    old.setVersion("5.1.0");
    old.start();
    try {
      connect(empty.getUrl());
      waitFor("the project guidance", () -> card() instanceof ProjectGuidancePanel);
      PluginTestSupport.disconnect();

      connect(old.getUrl());
      waitFor("the upgrade message", () -> card() instanceof UpgradeRequiredPanel);
      PluginTestSupport.disconnect();
    } finally {
      empty.stop();
      old.stop();
    }

    // u2 is added and made the sign-in user; the test expects this user to get the
    // access-restricted card and a disabled Pull button.
    server.addUser("u2", "Reviewer", "reviewer@example.com", false);
    server.setSignInUser("u2");
    connect(server.getUrl());
    waitFor("the access restricted message", () -> card() instanceof AccessRestrictedPanel);
    assertFalse(onEdt(() -> find(view, PullCommitsButton.class).isEnabled()));
  }

  @Test
  void aPullWithConflictsLeavesTheWorkspaceAsItWasAndSaysSo() throws Exception {
    connect(server.getUrl());
    waitFor("the project", () -> PROJECT.equals(view.getController().getCurrentProjectId()));
    // Waits for the view's several loading requests to finish, so the local write and the pull
    // below are not dropped or overtaken by a reload.
    ProjectViewTest.settle();
    // A local edit and a server commit to the same file make the pull conflict.
    write("guide.ditamap", "<map>mine</map>");
    server.commit(PROJECT, "main", "Other Author", "Theirs", PluginTestSupport.files("guide.ditamap", "<map>theirs</map>"));

    click((JButton) find(view, PullCommitsButton.class));
    waitFor("the conflicts dialog", () -> dialog(JDialog.class) != null);
    JDialog conflicts = dialog(JDialog.class);
    assertEquals(MessagesProvider.getInstance().getMessage("conflicts_detected"), conflicts.getTitle());
    // The conflict message names the conflicting file.
    assertTrue(((JOptionPane) find(conflicts, JOptionPane.class)).getMessage().toString().contains("guide.ditamap"));
    onEdt(() -> {
      conflicts.dispose();
      return null;
    });
    // The workspace keeps the local content, so the conflicting pull left it unchanged.
    assertEquals("<map>mine</map>", workspaceFile("guide.ditamap"));
  }

  @Test
  void aProjectFileOpenedWhileSignedOutAsksToSignInAndBringsTheProjectViewForward() throws Exception {
    ReviewContributeTasksPluginExtension.getInstance().showTasksView();
    // The project view is hidden first so the test can see it brought forward.
    assertFalse(onEdt(view::isShowing));
    URL url = new URL("cfp-http://127.0.0.1/guide/main/guide.ditamap");
    // Opened on its own thread because the open waits on the modal sign-in dialog; on the test
    // thread it would block the clicks below.
    new Thread(() -> PluginTestSupport.host.getWorkspace().open(url)).start();
    waitFor("the sign-in dialog", () -> dialog(AuthenticationRequiredDialog.class) != null);
    // The first button found in the sign-in dialog is clicked.
    click((JButton) find(dialog(AuthenticationRequiredDialog.class), JButton.class));
    assertTrue(onEdt(view::isShowing));
    // After sign-in is asked for, the host still shows an error dialog for the open; it is
    // disposed so it cannot block later tests.
    waitFor("the host's error message", () -> dialog(JDialog.class) != null);
    onEdt(() -> {
      dialog(JDialog.class).dispose();
      return null;
    });
  }
}
