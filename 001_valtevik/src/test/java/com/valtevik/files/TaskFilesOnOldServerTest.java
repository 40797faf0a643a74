/*
 * Sets the server's version to 4.2.0 before connecting, then opens a task file by its cft- URL and
 * checks that the host's editor is not editable and that the server holds no lock for the task.
 */
package com.valtevik.files;

import static com.valtevik.PluginTestSupport.files;
import static com.valtevik.PluginTestSupport.host;
import static com.valtevik.PluginTestSupport.server;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.valtevik.PluginTestSupport;

import ro.sync.exml.workspace.api.editor.WSEditor;
import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;

/**
 * A server too old to take saves: its task files open read-only and unlocked. (Its own JVM: the
 * plug-in reads a server's version once.)
 */
class TaskFilesOnOldServerTest {

  @Test
  void aServerTooOldToTakeSavesMakesTheEditorReadOnly() throws Exception {
    PluginTestSupport.start();
    // Set before connect, so the version read on connecting is 4.2.0.
    server.setVersion("4.2.0");
    PluginTestSupport.connect();
    String taskId = server.createTask("u1", "Old", files("intro.dita", "<topic/>"), null);
    URL url = new URL("cft-" + server.getUrl() + "/tasks/" + taskId + "/edit/intro.dita");

    assertTrue(host.getWorkspace().open(url));
    WSEditor editor = host.getWorkspace().getEditorAccess(url, StandalonePluginWorkspace.MAIN_EDITING_AREA);
    assertFalse(editor.isEditable());
    // An empty map: opening took no lock.
    assertEquals(Map.of(), server.getTaskLocks(taskId));
  }
}
