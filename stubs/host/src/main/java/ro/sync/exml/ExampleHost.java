// Stand-in for the host: a minimal application that loads the plug-in from /plugin.xml and shows it.
package ro.sync.exml;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ro.sync.exml.plugin.PluginDescriptor;
import ro.sync.exml.plugin.workspace.WorkspaceAccessPluginExtension;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;

/**
 * The example host. It reads /plugin.xml from the classpath:
 * <pre>
 * &lt;plugin name=".." version=".." class="plug-in class, constructor (PluginDescriptor)"&gt;
 *   &lt;extension type=".." class="extension class, no-arg constructor"/&gt;
 *   &lt;view id=".." initialSide=".."/&gt;
 * &lt;/plugin&gt;
 * </pre>
 * creates the plug-in and its extensions, routes the URL protocols to the URL handler extensions,
 * calls applicationStarted on the workspace access extensions (in the descriptor's order), then
 * shows a window with one tab per view (filled by the view customizers), the editors and the Results.
 */
public class ExampleHost {
  private static final Logger log = LoggerFactory.getLogger(ExampleHost.class);

  /** The running host; the URL handler factory asks its extensions. */
  private static volatile ExampleHost current;
  private static boolean urlHandlerFactoryInstalled;

  private final HostWorkspace workspace = new HostWorkspace();

  private ExampleHost() {
    workspace.frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    workspace.frame.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        close();
      }
    });
  }

  /**
   * Starts the host, then opens the URLs given as arguments, as an editor opens the files named on
   * its command line.
   */
  public static void main(String[] args) throws MalformedURLException {
    ExampleHost host = start();
    host.getFrame().addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosed(WindowEvent e) {
        System.exit(0);
      }
    });
    for (String arg : args) {
      URL url = new URL(arg);
      HostWorkspace.runOnEdt(() -> host.workspace.open(url));
    }
  }

  /**
   * Starts a host with the plug-in of /plugin.xml and shows its window.
   */
  public static ExampleHost start() {
    return HostWorkspace.callOnEdt(() -> {
      ExampleHost host = new ExampleHost();
      try {
        host.load();
      } catch (Exception e) {
        host.workspace.frame.dispose();
        throw new IllegalStateException("Cannot start the plug-in: " + e, e);
      }
      return host;
    });
  }

  private void load() throws Exception {
    Element plugin;
    try (InputStream in = ExampleHost.class.getResourceAsStream("/plugin.xml")) {
      if (in == null) {
        throw new IOException("No /plugin.xml on the classpath");
      }
      plugin = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
    }
    ClassLoader loader = ExampleHost.class.getClassLoader();
    PluginDescriptor descriptor = new PluginDescriptor(plugin.getAttribute("name"), plugin.getAttribute("version"));
    loader.loadClass(plugin.getAttribute("class")).getConstructor(PluginDescriptor.class).newInstance(descriptor);
    for (Element extension : children(plugin, "extension")) {
      workspace.extensions.add(loader.loadClass(extension.getAttribute("class")).getConstructor().newInstance());
    }
    current = this;
    PluginWorkspaceProvider.setPluginWorkspace(workspace);
    installURLStreamHandlerFactory();
    for (WorkspaceAccessPluginExtension extension : workspace.extensions(WorkspaceAccessPluginExtension.class)) {
      extension.applicationStarted(workspace);
    }
    for (Element view : children(plugin, "view")) {
      workspace.addView(view.getAttribute("id"));
    }
    workspace.frame.setVisible(true);
  }

  private static List<Element> children(Element parent, String name) {
    List<Element> elements = new ArrayList<>();
    NodeList nodes = parent.getElementsByTagName(name);
    for (int i = 0; i < nodes.getLength(); i++) {
      elements.add((Element) nodes.item(i));
    }
    return elements;
  }

  /**
   * Installs (once per JVM) the factory that gives the protocols of the running host's URL handler
   * extensions a handler; other protocols keep the JDK's.
   */
  private static synchronized void installURLStreamHandlerFactory() {
    if (!urlHandlerFactoryInstalled) {
      urlHandlerFactoryInstalled = true;
      URL.setURLStreamHandlerFactory(protocol -> {
        ExampleHost host = current;
        return host != null && host.workspace.getURLStreamHandler(protocol) != null ? new CurrentHostHandler() : null;
      });
    }
  }

  /**
   * The JDK keeps a protocol's handler for good, so this one asks the running host for the real
   * handler at each connection.
   */
  private static class CurrentHostHandler extends URLStreamHandler {
    @Override
    protected URLConnection openConnection(URL url) throws IOException {
      ExampleHost host = current;
      URLStreamHandler handler = host == null ? null : host.workspace.getURLStreamHandler(url.getProtocol());
      if (handler == null) {
        throw new IOException("No handler for the protocol " + url.getProtocol());
      }
      return new URL(null, url.toExternalForm(), handler).openConnection();
    }
  }

  public JFrame getFrame() {
    return workspace.frame;
  }

  public StandalonePluginWorkspace getWorkspace() {
    return workspace;
  }

  /**
   * Closes the editors (without asking), calls applicationClosing on the workspace access
   * extensions and disposes the window.
   */
  public void close() {
    HostWorkspace.runOnEdt(() -> {
      for (HostEditor editor : workspace.getEditors()) {
        editor.close(false);
      }
      for (WorkspaceAccessPluginExtension extension : workspace.extensions(WorkspaceAccessPluginExtension.class)) {
        try {
          extension.applicationClosing();
        } catch (RuntimeException e) {
          log.error("applicationClosing failed", e);
        }
      }
      workspace.frame.dispose();
    });
    if (current == this) {
      current = null;
      PluginWorkspaceProvider.setPluginWorkspace(null);
    }
  }
}
