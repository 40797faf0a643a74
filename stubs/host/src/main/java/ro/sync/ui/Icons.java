// Stands in for the host's API (written from the plug-in's call sites).
package ro.sync.ui;

import java.awt.image.BufferedImage;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.ImageIcon;

/**
 * Loads icons.
 */
public class Icons {
  private Icons() {
  }

  /**
   * @param urlOrPath The URL of the image, or a path of an image of the host ("/images/...").
   * @return The icon; a blank 16x16 one for the host's own images.
   */
  public static ImageIcon getIcon(String urlOrPath) {
    // The host returns its real image here.
    if (urlOrPath.startsWith("/")) {
      return new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
    }
    try {
      return new ImageIcon(new URL(urlOrPath));
    } catch (MalformedURLException e) {
      return new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
    }
  }
}
