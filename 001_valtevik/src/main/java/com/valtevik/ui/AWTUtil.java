package com.valtevik.ui;

import java.awt.Font;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AWT and Swing helpers.
 */
public class AWTUtil {

  private static final Logger log = LoggerFactory.getLogger(AWTUtil.class);

  private AWTUtil() {
    // Static methods only.
  }

  /**
   * Runs the task later on the AWT thread. Tasks run in the order they were given.
   * 
   * @param task The task.
   */
  public static void invokeLater(Runnable task) {
    SwingUtilities.invokeLater(task);
  }

  /**
   * Runs the task on the AWT thread and waits for it: at once when called on the AWT thread.
   * 
   * @param task The task.
   */
  public static void invokeSynchronously(Runnable task) {
    // On the event thread invokeAndWait would throw, so the task runs there directly and has
    // finished on return.
    if (SwingUtilities.isEventDispatchThread()) {
      task.run();
    } else {
      try {
        SwingUtilities.invokeAndWait(task);
      } catch (InterruptedException e) {
        // The interrupt flag is set again so the caller can see it; the task may not have run.
        Thread.currentThread().interrupt();
      } catch (InvocationTargetException e) {
        // A runtime exception or error from the task reaches the caller as thrown; any other cause
        // is only logged.
        Throwable cause = e.getCause();
        if (cause instanceof RuntimeException) {
          throw (RuntimeException) cause;
        } else if (cause instanceof Error) {
          throw (Error) cause;
        }
        log.error(e.getMessage(), e);
      }
    }
  }

  /**
   * @param text The text, may be <code>null</code>.
   * 
   * @return A text area showing the text. The callers set wrapping, editability and looks.
   */
  public static JTextArea createTextArea(String text) {
    return new JTextArea(text);
  }

  /**
   * @return The font of the texts shown as labels, or <code>null</code> if the look and feel has
   * none.
   */
  public static Font getEditorFont() {
    return UIManager.getFont("Label.font");
  }
}
