package com.valtevik.tasks.files.idle;

import com.google.common.annotations.VisibleForTesting;
import com.valtevik.files.FusionUrlUtil;
import com.valtevik.tasks.ReviewContributeTasksPluginExtension;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.net.URL;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import ro.sync.exml.workspace.api.editor.WSEditor;
import ro.sync.exml.workspace.api.listeners.WSEditorChangeListener;
import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;

/**
 * Tells whether a task document stayed idle too long: no key or mouse input reached the application
 * while its editor was the current one, since it was opened, for longer than the idle timeout. An
 * idle document stays idle (its lock is not renewed and it turns read-only) until it is opened
 * again.
 */
public class IdleTracker {

  /**
   * Default time after which a document without activity is idle.
   */
  private static final long DEFAULT_IDLE_TIMEOUT = TimeUnit.MINUTES.toMillis(30);

  /**
   * The editing areas watched.
   */
  private static final int[] EDITING_AREAS = {
      StandalonePluginWorkspace.MAIN_EDITING_AREA, StandalonePluginWorkspace.DITA_MAPS_EDITING_AREA};

  /**
   * Time of the last activity, by document URL.
   */
  private final Map<String, Long> lastActivity = new ConcurrentHashMap<>();

  /**
   * The documents found idle.
   */
  private final Set<String> idleDocuments = ConcurrentHashMap.newKeySet();

  /**
   * Time after which a document without activity is idle, in milliseconds.
   */
  private volatile long idleTimeout = DEFAULT_IDLE_TIMEOUT;

  /**
   * The workspace whose editors are watched.
   */
  private volatile StandalonePluginWorkspace watchedWorkspace;

  /**
   * Constructor.
   */
  public IdleTracker() {
    // Every key, mouse and wheel event of the whole application reaches this listener.
    // userActivity credits only the documents of the current editors. The listener is never
    // removed, so each tracker keeps receiving events for as long as the application runs.
    Toolkit.getDefaultToolkit().addAWTEventListener(
        event -> userActivity(),
        AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_WHEEL_EVENT_MASK);
  }

  /**
   * @param fusionUrl The URL of a task document.
   * 
   * @return <code>true</code> if the document stayed idle too long.
   */
  public boolean isIdle(URL fusionUrl) {
    // This is called before the protocol check, so the editor listeners get attached on the first
    // query that comes after the workspace is available, whatever URL is asked about.
    StandalonePluginWorkspace workspace = watchEditors();
    if (!FusionUrlUtil.isTaskFusionProtocol(fusionUrl.getProtocol())) {
      // Only task documents are locked, and only their activity is recorded.
      return false;
    }
    if (workspace != null && !isOpen(workspace, fusionUrl)) {
      // Asked for its lock as it opens, before editorOpened: opening it again ends its idle state.
      documentActive(fusionUrl, true);
      return false;
    }
    String key = fusionUrl.toExternalForm();
    if (idleDocuments.contains(key)) {
      return true;
    }
    // The first query for a document starts its clock and answers not idle, because putIfAbsent
    // returns null.
    Long last = lastActivity.putIfAbsent(key, System.currentTimeMillis());
    return last != null && checkIdle(key, last);
  }

  /**
   * @param idleTimeout Time after which a document without activity is idle, in milliseconds.
   */
  @VisibleForTesting
  public void setIdleTimeout(long idleTimeout) {
    this.idleTimeout = idleTimeout;
  }

  /**
   * Marks the document idle if its last activity is older than the idle timeout.
   * 
   * @return <code>true</code> if the document is idle.
   */
  private boolean checkIdle(String key, long last) {
    // The check is strictly greater than the timeout. With the 30 minute default (1,800,000 ms),
    // activity at t makes the document idle only from t + 1,800,001 ms.
    if (System.currentTimeMillis() - last > idleTimeout) {
      // The document leaves this set only when it is opened again (documentActive with opened
      // true), never through input.
      idleDocuments.add(key);
      return true;
    }
    return false;
  }

  /**
   * Key or mouse input: the documents of the current editors are active.
   */
  private void userActivity() {
    // If the workspace is not available yet, input is ignored and no activity is recorded.
    StandalonePluginWorkspace workspace = watchEditors();
    if (workspace != null) {
      for (int area : EDITING_AREAS) {
        WSEditor editor = workspace.getCurrentEditorAccess(area);
        if (editor != null) {
          documentActive(editor.getEditorLocation(), false);
        }
      }
    }
  }

  /**
   * @return <code>true</code> if an editor of the workspace shows the document.
   */
  private static boolean isOpen(StandalonePluginWorkspace workspace, URL url) {
    for (int area : EDITING_AREAS) {
      if (workspace.getEditorAccess(url, area) != null) {
        return true;
      }
    }
    return false;
  }

  /**
   * Records activity on a document.
   * 
   * @param url The document.
   * @param opened <code>true</code> if the document was just opened, which ends its idle state.
   */
  private void documentActive(URL url, boolean opened) {
    if (url != null && FusionUrlUtil.isTaskFusionProtocol(url.getProtocol())) {
      String key = url.toExternalForm();
      if (opened) {
        idleDocuments.remove(key);
      } else {
        Long last = lastActivity.get(key);
        // A document whose timeout already ran out is marked idle here. Input arriving just after
        // the timeout therefore cannot renew the clock before isIdle looks at it.
        if (idleDocuments.contains(key) || (last != null && checkIdle(key, last))) {
          // Activity after the document went idle does not wake it.
          return;
        }
      }
      // For an opened document, this restarts the clock right after its idle state is cleared.
      lastActivity.put(key, System.currentTimeMillis());
    }
  }

  /**
   * Starts watching the editors of the workspace, once it is available.
   * 
   * @return The workspace, or <code>null</code> if the plug-in was not started yet.
   */
  private StandalonePluginWorkspace watchEditors() {
    StandalonePluginWorkspace workspace = ReviewContributeTasksPluginExtension.getPluginWorkspaceAccess();
    // This is double-checked under the lock, and watchedWorkspace is volatile. Listeners are
    // attached once per workspace instance; a different instance gets its own listeners, and the
    // old ones stay.
    if (workspace != null && workspace != watchedWorkspace) {
      synchronized (this) {
        if (workspace != watchedWorkspace) {
          watchedWorkspace = workspace;
          for (int area : EDITING_AREAS) {
            workspace.addEditorChangeListener(new WSEditorChangeListener() {
              @Override
              public void editorOpened(URL editorLocation) {
                documentActive(editorLocation, true);
              }

              @Override
              public void editorSelected(URL editorLocation) {
                // Selecting an editor counts as activity, but it does not wake a document that is
                // already idle.
                documentActive(editorLocation, false);
              }
            }, area);
          }
        }
      }
    }
    return workspace;
  }
}
