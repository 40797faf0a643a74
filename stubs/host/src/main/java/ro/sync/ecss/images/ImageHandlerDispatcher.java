// Stands in for the host's API (written from the plug-in's call sites).
package ro.sync.ecss.images;

import java.net.URL;

/**
 * Gives the icons of file types.
 */
public class ImageHandlerDispatcher {
  private static final ImageHandlerDispatcher INSTANCE = new ImageHandlerDispatcher();

  private ImageHandlerDispatcher() {
  }

  public static ImageHandlerDispatcher getInstance() {
    return INSTANCE;
  }

  /**
   * @return The icon (a javax.swing.Icon) for the file type, <code>null</code> when there is none.
   */
  public Object getIconDecoration(URL url) {
    return null;
  }
}
