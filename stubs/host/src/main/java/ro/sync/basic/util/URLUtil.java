// Stands in for the host's API (written from the plug-in's call sites).
package ro.sync.basic.util;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * URL helpers.
 */
public class URLUtil {
  private URLUtil() {
  }

  /**
   * Encodes as JavaScript's encodeURIComponent does (UTF-8, keeps A-Z a-z 0-9 - _ . ! ~ * ' ( )).
   */
  public static String encodeURIComponent(String text) {
    return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20").replace("%21", "!")
        .replace("%27", "'").replace("%28", "(").replace("%29", ")").replace("%7E", "~");
  }

  /**
   * Decodes the %XX escapes (a '+' stays a '+').
   */
  public static String decodeURIComponent(String text) {
    if (text == null) {
      return null;
    }
    try {
      return URLDecoder.decode(text.replace("+", "%2B"), StandardCharsets.UTF_8);
    } catch (IllegalArgumentException e) {
      return text;
    }
  }

  /**
   * Closes an HTTP connection; other connections are left alone.
   */
  public static void disconnect(URLConnection connection) {
    if (connection instanceof HttpURLConnection) {
      ((HttpURLConnection) connection).disconnect();
    }
  }

  /**
   * @return The file: URL of the file, with its special characters escaped.
   */
  public static URL correct(File file) throws MalformedURLException {
    return file.toURI().toURL();
  }

  /**
   * @return The URL with the characters a URI does not allow (such as spaces) escaped.
   */
  public static URL correct(URL url) {
    try {
      url.toURI();
      return url;
    } catch (URISyntaxException e) {
      try {
        return new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(),
            url.getQuery(), url.getRef()).toURL();
      } catch (URISyntaxException | MalformedURLException | IllegalArgumentException e2) {
        return url;
      }
    }
  }

  /**
   * @return The text with the URL escapes decoded, for display.
   */
  public static String uncorrect(String text) {
    return decodeURIComponent(text);
  }

  /**
   * @return The last segment of the URL's path (still escaped).
   */
  public static String extractFileName(URL url) {
    String path = url.getPath();
    if (path.endsWith("/")) {
      path = path.substring(0, path.length() - 1);
    }
    return path.substring(path.lastIndexOf('/') + 1);
  }

  /**
   * @return The local path of a file: URL, else the decoded URL without its user information.
   */
  public static String getDescription(URL url) {
    if (url == null) {
      return null;
    }
    if ("file".equals(url.getProtocol())) {
      File file = getCanonicalFileFromFileUrl(url);
      if (file != null) {
        return file.getPath();
      }
    }
    String text = url.toExternalForm();
    if (url.getUserInfo() != null) {
      text = text.replace(url.getUserInfo() + "@", "");
    }
    return uncorrect(text);
  }

  /**
   * @return The description of a URL given as text; the text itself when it is not a URL.
   */
  public static String getDescription(String url) {
    if (url == null) {
      return null;
    }
    try {
      return getDescription(new URL(url));
    } catch (MalformedURLException e) {
      return url;
    }
  }

  /**
   * @return The extension of the last segment of a path (without the dot, query or anchor), "" if none.
   */
  public static String getExtension(String path) {
    int end = path.length();
    for (char c : new char[] {'?', '#'}) {
      int index = path.indexOf(c);
      if (index != -1 && index < end) {
        end = index;
      }
    }
    String name = path.substring(0, end);
    name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
    int dot = name.lastIndexOf('.');
    return dot == -1 ? "" : name.substring(dot + 1);
  }

  /**
   * @return The canonical file of a file: URL, <code>null</code> for other URLs.
   */
  public static File getCanonicalFileFromFileUrl(URL url) {
    if (url == null || !"file".equals(url.getProtocol())) {
      return null;
    }
    File file;
    try {
      file = new File(url.toURI());
    } catch (URISyntaxException | IllegalArgumentException e) {
      file = new File(decodeURIComponent(url.getPath()));
    }
    try {
      return file.getCanonicalFile();
    } catch (IOException e) {
      return file.getAbsoluteFile();
    }
  }

  /**
   * @return The URLs of the texts; texts that are not URLs are taken as file paths, comments ("#...") and blanks skipped.
   */
  public static List<URL> getURLListFromStringList(List<String> texts) {
    List<URL> urls = new ArrayList<>();
    for (String text : texts) {
      String value = text == null ? "" : text.trim();
      if (value.isEmpty() || value.startsWith("#")) {
        continue;
      }
      try {
        urls.add(correct(new URL(value)));
      } catch (MalformedURLException e) {
        try {
          urls.add(correct(new File(value)));
        } catch (MalformedURLException e2) {
          // Neither a URL nor a path: skipped.
        }
      }
    }
    return urls;
  }

  /**
   * @return The relative (escaped) location of target from the folder of base, or <code>null</code>
   *         when the two are not on the same protocol and host.
   */
  public static String getRelativeLocation(URL base, URL target) {
    if (base == null || target == null || !base.getProtocol().equals(target.getProtocol())
        || !Objects.toString(base.getAuthority(), "").equals(Objects.toString(target.getAuthority(), ""))) {
      return null;
    }
    String basePath = correct(base).getPath();
    String targetPath = correct(target).getPath();
    String[] from = basePath.substring(0, basePath.lastIndexOf('/') + 1).split("/", -1);
    String[] to = targetPath.split("/", -1);
    int common = 0;
    // The last element of 'from' is the empty text after the final '/'.
    while (common < from.length - 1 && common < to.length - 1 && from[common].equals(to[common])) {
      common++;
    }
    StringBuilder relative = new StringBuilder();
    for (int i = common; i < from.length - 1; i++) {
      relative.append("../");
    }
    for (int i = common; i < to.length; i++) {
      relative.append(to[i]);
      if (i < to.length - 1) {
        relative.append('/');
      }
    }
    return relative.toString();
  }

  /**
   * @return <code>true</code> when the text is a relative path (no protocol, not absolute).
   */
  public static boolean isDefinitelyRelativePath(String path) {
    if (path == null || path.isEmpty() || path.startsWith("/") || path.startsWith("\\")) {
      return false;
    }
    return !path.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*");
  }

  /**
   * @return <code>true</code> for a file: URL of a local (not UNC) path.
   */
  public static boolean isFromLocalDrive(URL url) {
    return url != null && "file".equals(url.getProtocol())
        && (url.getHost() == null || url.getHost().isEmpty());
  }
}
