// Stand-in for the host: a plain text editor of the example host (see ExampleHost).
package ro.sync.exml;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.util.URLUtil;
import ro.sync.exml.plugin.lock.LockException;
import ro.sync.exml.plugin.lock.LockHandler;
import ro.sync.exml.workspace.api.editor.ReadOnlyReason;
import ro.sync.exml.workspace.api.editor.WSEditor;
import ro.sync.exml.workspace.api.editor.page.WSEditorPage;

/**
 * An editor tab: the text of a URL in a text area (its only page). Ctrl+S saves, Ctrl+W closes.
 * The text is written back through the URL's protocol handler.
 */
class HostEditor implements WSEditor, WSEditorPage {
  private static final Logger log = LoggerFactory.getLogger(HostEditor.class);

  final URL url;
  /** The editing area. */
  final int area;
  final JComponent component;
  private final HostWorkspace workspace;
  private final JTextArea textArea;
  /** The lock handler of the URL's protocol, or <code>null</code>. */
  private final LockHandler lockHandler;
  /** <code>true</code> while the lock taken at open is held. */
  private boolean locked;
  private volatile boolean modified;

  /**
   * Create it on the event thread.
   */
  HostEditor(HostWorkspace workspace, int area, URL url, String text, boolean editable, LockHandler lockHandler, boolean locked) {
    this.workspace = workspace;
    this.area = area;
    this.url = url;
    this.lockHandler = lockHandler;
    this.locked = locked;
    textArea = new JTextArea(text);
    textArea.setEditable(editable);
    textArea.setCaretPosition(0);
    textArea.getDocument().addDocumentListener(new DocumentListener() {
      @Override
      public void insertUpdate(DocumentEvent e) {
        modified = true;
      }

      @Override
      public void removeUpdate(DocumentEvent e) {
        modified = true;
      }

      @Override
      public void changedUpdate(DocumentEvent e) {
        // Attribute changes do not modify the text.
      }
    });
    bindKey(KeyEvent.VK_S, "save", this::save);
    bindKey(KeyEvent.VK_W, "close", () -> close(true));
    component = new JScrollPane(textArea);
  }

  private void bindKey(int key, String name, Runnable action) {
    textArea.getInputMap().put(KeyStroke.getKeyStroke(key, InputEvent.CTRL_DOWN_MASK), name);
    textArea.getActionMap().put(name, new AbstractAction(name) {
      @Override
      public void actionPerformed(java.awt.event.ActionEvent e) {
        action.run();
      }
    });
  }

  @Override
  public WSEditorPage getCurrentPage() {
    return this;
  }

  @Override
  public void setReadOnly(ReadOnlyReason reason) {
    HostWorkspace.runOnEdt(() -> {
      textArea.setEditable(false);
      textArea.setToolTipText(reason == null ? null : reason.getMessage());
    });
  }

  @Override
  public URL getEditorLocation() {
    return url;
  }

  @Override
  public void setEditorTabText(String tabText) {
    HostWorkspace.runOnEdt(() -> {
      int index = workspace.tabs(area).indexOfComponent(component);
      if (index != -1) {
        workspace.tabs(area).setTitleAt(index, tabText);
      }
    });
  }

  @Override
  public boolean isModified() {
    return modified;
  }

  @Override
  public boolean isEditable() {
    return textArea.isEditable();
  }

  /**
   * Writes the text to the URL (a file directly, other protocols through their connection's output),
   * once the lock handler renewed the lock and allows it.
   */
  @Override
  public void save() {
    String description = URLUtil.getDescription(url);
    if (lockHandler != null) {
      try {
        lockHandler.updateLock(url, HostWorkspace.LOCK_TIMEOUT_SECONDS);
        locked = true;
      } catch (LockException e) {
        workspace.showErrorMessage(HostWorkspace.lockMessage(e));
        return;
      }
    }
    if (lockHandler != null && !lockHandler.isSaveAllowed(url, HostWorkspace.LOCK_TIMEOUT_SECONDS)) {
      workspace.showErrorMessage("Saving is not allowed: " + description);
      return;
    }
    byte[] content = HostWorkspace.callOnEdt(textArea::getText).getBytes(StandardCharsets.UTF_8);
    try {
      if ("file".equals(url.getProtocol())) {
        Files.write(URLUtil.getCanonicalFileFromFileUrl(url).toPath(), content);
      } else {
        URLConnection connection = url.openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
          out.write(content);
        }
        if (connection instanceof HttpURLConnection && ((HttpURLConnection) connection).getResponseCode() >= 400) {
          throw new IOException("HTTP " + ((HttpURLConnection) connection).getResponseCode());
        }
      }
      modified = false;
    } catch (IOException e) {
      log.warn("Cannot save {}", url, e);
      workspace.showErrorMessage("Cannot save " + description + ": " + e.getMessage());
    }
  }

  @Override
  public boolean close(boolean askForSave) {
    if (askForSave && modified) {
      int answer = HostWorkspace.callOnEdt(() -> JOptionPane.showConfirmDialog(workspace.frame,
          "Save " + URLUtil.getDescription(url) + "?", "Close", JOptionPane.YES_NO_CANCEL_OPTION));
      if (answer != JOptionPane.YES_OPTION && answer != JOptionPane.NO_OPTION) {
        return false;
      }
      if (answer == JOptionPane.YES_OPTION) {
        save();
        if (modified) {
          return false;
        }
      }
    }
    workspace.removeEditor(this);
    if (locked) {
      locked = false;
      try {
        lockHandler.unlock(url);
      } catch (LockException e) {
        log.warn("Cannot unlock {}: {}", url, HostWorkspace.lockMessage(e));
      }
    }
    return true;
  }
}
