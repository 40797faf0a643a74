// Stand-in for the host: the one workspace object of the example host (see ExampleHost).
package ro.sync.exml;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.util.URLUtil;
import ro.sync.exml.plugin.lock.LockException;
import ro.sync.exml.plugin.lock.LockHandler;
import ro.sync.exml.plugin.openredirect.OpenRedirectExtension;
import ro.sync.exml.plugin.openredirect.OpenRedirectInformation;
import ro.sync.exml.plugin.urlstreamhandler.LockHandlerFactoryPluginExtension;
import ro.sync.exml.plugin.urlstreamhandler.URLHandlerReadOnlyCheckerExtension;
import ro.sync.exml.plugin.urlstreamhandler.URLStreamHandlerPluginExtension;
import ro.sync.exml.workspace.api.LicenseInformationProvider;
import ro.sync.exml.workspace.api.PluginResourceBundle;
import ro.sync.exml.workspace.api.application.ApplicationType;
import ro.sync.exml.workspace.api.editor.WSEditor;
import ro.sync.exml.workspace.api.listeners.WSEditorChangeListener;
import ro.sync.exml.workspace.api.results.ResultsManager;
import ro.sync.exml.workspace.api.standalone.DiffAndMergeTools;
import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;
import ro.sync.exml.workspace.api.standalone.ViewComponentCustomizer;
import ro.sync.exml.workspace.api.standalone.ViewInfo;
import ro.sync.exml.workspace.api.standalone.proxy.ProxyDetailsProvider;
import ro.sync.exml.workspace.api.util.ColorTheme;
import ro.sync.exml.workspace.api.util.UtilAccess;

/**
 * The workspace: a JFrame with the plug-in's views on the left, the editors in the center and the
 * Results at the bottom. Editors are plain text areas; DITA maps open in the DITA maps editing area,
 * shown above the views while a map is open there, other files in the main editing area. Create it
 * on the event thread.
 */
public class HostWorkspace implements StandalonePluginWorkspace {
  private static final Logger log = LoggerFactory.getLogger(HostWorkspace.class);

  /** The lock timeout given to the lock handlers. */
  static final int LOCK_TIMEOUT_SECONDS = 600;

  final JFrame frame = new JFrame("Example host");
  final JTabbedPane editorTabs = new JTabbedPane();
  private final JTabbedPane mapTabs = new JTabbedPane();
  /** The DITA maps editing area: the component placed above it and the map editors. */
  private final JPanel mapsArea = new JPanel(new BorderLayout());
  private final JSplitPane side;
  private final JTabbedPane viewTabs = new JTabbedPane();
  private final HostResultsManager resultsManager = new HostResultsManager();
  private final DiffAndMergeTools mergeTools = new HostMergeTools(frame);
  private final Properties messages = new Properties();

  /** The extensions of the plug-in descriptor, in its order. */
  final List<Object> extensions = new ArrayList<>();
  private final List<ViewComponentCustomizer> customizers = new CopyOnWriteArrayList<>();
  private final Map<String, JComponent> views = new ConcurrentHashMap<>();
  private final List<HostEditor> editors = new CopyOnWriteArrayList<>();
  private final Map<Integer, List<WSEditorChangeListener>> listeners = new ConcurrentHashMap<>();
  private final Map<String, Optional<URLStreamHandler>> handlers = new ConcurrentHashMap<>();
  private final Map<LockHandlerFactoryPluginExtension, LockHandler> lockHandlers = new ConcurrentHashMap<>();
  private final List<URL> openedInExternalApplication = new CopyOnWriteArrayList<>();
  private volatile HostEditor currentEditor;
  /** Set while an editor tab is added, so that its selection events come after editorOpened. */
  private boolean addingEditor;

  HostWorkspace() {
    try (InputStream in = HostWorkspace.class.getClassLoader().getResourceAsStream("messages.properties")) {
      if (in != null) {
        messages.load(new InputStreamReader(in, StandardCharsets.UTF_8));
      }
    } catch (IOException e) {
      log.warn("Cannot read messages.properties", e);
    }
    JPanel results = new JPanel(new BorderLayout());
    results.add(new JLabel("Results"), BorderLayout.NORTH);
    results.add(resultsManager.component, BorderLayout.CENTER);
    JSplitPane center = new JSplitPane(JSplitPane.VERTICAL_SPLIT, editorTabs, results);
    center.setResizeWeight(0.75);
    mapsArea.add(mapTabs, BorderLayout.CENTER);
    mapsArea.setVisible(false);
    side = new JSplitPane(JSplitPane.VERTICAL_SPLIT, mapsArea, viewTabs);
    side.setResizeWeight(0.4);
    JSplitPane main = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, side, center);
    main.setResizeWeight(0.3);
    frame.getContentPane().add(main);
    frame.setSize(1200, 800);
    frame.setLocationRelativeTo(null);
    editorTabs.addChangeListener(e -> {
      if (!addingEditor) {
        currentEditor = editors.stream().filter(ed -> ed.component == editorTabs.getSelectedComponent()).findFirst().orElse(null);
        if (currentEditor != null) {
          URL url = currentEditor.url;
          fireEditorEvent(MAIN_EDITING_AREA, l -> l.editorSelected(url));
          fireEditorEvent(MAIN_EDITING_AREA, l -> l.editorActivated(url));
        }
      }
    });
  }

  /**
   * @return The extensions of the given type, in the order of the descriptor.
   */
  <T> List<T> extensions(Class<T> type) {
    return extensions.stream().filter(type::isInstance).map(type::cast).collect(Collectors.toList());
  }

  /**
   * @return The handler the URL handler extensions give for the protocol (asked once), or <code>null</code>.
   */
  URLStreamHandler getURLStreamHandler(String protocol) {
    Optional<URLStreamHandler> handler = handlers.get(protocol);
    if (handler == null) {
      handler = extensions(URLStreamHandlerPluginExtension.class).stream()
          .map(ext -> ext.getURLStreamHandler(protocol)).filter(Objects::nonNull).findFirst();
      handlers.putIfAbsent(protocol, handler);
    }
    return handler.orElse(null);
  }

  /**
   * Makes the tab of a view of the descriptor, with the component the customizers give it.
   */
  void addView(String viewID) {
    ViewInfo viewInfo = new ViewInfo(viewID);
    for (ViewComponentCustomizer customizer : customizers) {
      customizer.customizeView(viewInfo);
    }
    if (viewInfo.getComponent() != null) {
      views.put(viewID, viewInfo.getComponent());
      viewTabs.addTab(viewInfo.getTitle() != null ? viewInfo.getTitle() : viewID, viewInfo.getComponent());
    }
  }

  List<HostEditor> getEditors() {
    return new ArrayList<>(editors);
  }

  /**
   * Forgets a closed editor and removes its tab.
   */
  void removeEditor(HostEditor editor) {
    editors.remove(editor);
    if (currentEditor == editor) {
      currentEditor = null;
    }
    runOnEdt(() -> {
      tabs(editor.area).remove(editor.component);
      showMapsArea();
    });
  }

  /**
   * @return The tabs of the editors of the area.
   */
  JTabbedPane tabs(int editingArea) {
    return editingArea == DITA_MAPS_EDITING_AREA ? mapTabs : editorTabs;
  }

  /**
   * Shows the DITA maps editing area while a map is open there.
   */
  private void showMapsArea() {
    boolean show = mapTabs.getTabCount() > 0;
    if (show != mapsArea.isVisible()) {
      mapsArea.setVisible(show);
      side.setDividerLocation(0.4);
    }
  }

  /**
   * @return The lock handler for the URL's protocol, if one supports it and is enabled.
   */
  LockHandler getLockHandler(URL url) {
    for (LockHandlerFactoryPluginExtension factory : extensions(LockHandlerFactoryPluginExtension.class)) {
      if (factory.isLockingSupported(url.getProtocol())) {
        LockHandler handler = lockHandlers.computeIfAbsent(factory, LockHandlerFactoryPluginExtension::getLockHandler);
        if (handler.isLockEnabled()) {
          return handler;
        }
      }
    }
    return null;
  }

  private void fireEditorEvent(int editingArea, Consumer<WSEditorChangeListener> event) {
    for (WSEditorChangeListener listener : listeners.getOrDefault(editingArea, List.of())) {
      try {
        event.accept(listener);
      } catch (RuntimeException e) {
        log.error("An editor listener failed", e);
      }
    }
  }

  @Override
  public boolean open(URL url) {
    for (OpenRedirectExtension redirect : extensions(OpenRedirectExtension.class)) {
      OpenRedirectInformation[] redirected = redirect.redirect(url);
      if (redirected != null) {
        boolean opened = redirected.length > 0;
        for (OpenRedirectInformation info : redirected) {
          opened &= openInEditor(info.getURL());
        }
        return opened;
      }
    }
    return openInEditor(url);
  }

  /**
   * Reads the URL (through its protocol handler) into a new editor tab of its area, or selects its
   * open editor.
   */
  private boolean openInEditor(URL url) {
    int area = url.getPath().endsWith(".ditamap") ? DITA_MAPS_EDITING_AREA : MAIN_EDITING_AREA;
    HostEditor open = (HostEditor) getEditorAccess(url, area);
    if (open != null) {
      runOnEdt(() -> tabs(area).setSelectedComponent(open.component));
      return true;
    }
    String text;
    try (InputStream in = url.openStream()) {
      // The content is always decoded as UTF-8 here, while the real workspace works out the
      // encoding of the document, for XML from its declaration.
      text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
    } catch (IOException e) {
      log.warn("Cannot open {}", url, e);
      showErrorMessage("Cannot open " + URLUtil.getDescription(url) + ": " + e.getMessage());
      return false;
    }
    boolean readOnly = extensions(URLHandlerReadOnlyCheckerExtension.class).stream()
        .anyMatch(checker -> checker.canCheckReadOnly(url.getProtocol()) && checker.isReadOnly(url));
    LockHandler lockHandler = getLockHandler(url);
    boolean locked = false;
    if (lockHandler != null) {
      try {
        lockHandler.updateLock(url, LOCK_TIMEOUT_SECONDS);
        locked = true;
      } catch (LockException e) {
        showErrorMessage(lockMessage(e));
        readOnly = true;
      }
    }
    boolean editable = !readOnly;
    boolean hasLock = locked;
    runOnEdt(() -> {
      HostEditor editor = new HostEditor(this, area, url, text, editable, lockHandler, hasLock);
      editors.add(editor);
      if (area == MAIN_EDITING_AREA) {
        currentEditor = editor;
      }
      addingEditor = true;
      try {
        tabs(area).addTab(URLUtil.uncorrect(URLUtil.extractFileName(url)), editor.component);
        tabs(area).setSelectedComponent(editor.component);
        showMapsArea();
      } finally {
        addingEditor = false;
      }
      fireEditorEvent(area, l -> l.editorOpened(url));
      fireEditorEvent(area, l -> l.editorPageChanged(url));
      fireEditorEvent(area, l -> l.editorSelected(url));
      fireEditorEvent(area, l -> l.editorActivated(url));
    });
    return true;
  }

  static String lockMessage(LockException e) {
    return e.getDetails() == null ? e.getMessage() : e.getMessage() + "\n" + e.getDetails();
  }

  @Override
  public boolean close(URL url) {
    WSEditor editor = getEditorAccess(url, MAIN_EDITING_AREA);
    if (editor == null) {
      editor = getEditorAccess(url, DITA_MAPS_EDITING_AREA);
    }
    return editor != null && editor.close(true);
  }

  @Override
  public URL[] getAllEditorLocations(int editingArea) {
    return editors.stream().filter(e -> e.area == editingArea).map(e -> e.url).toArray(URL[]::new);
  }

  @Override
  public WSEditor getEditorAccess(URL location, int editingArea) {
    // Compared as text: URL.equals would resolve host names.
    return location == null ? null : editors.stream()
        .filter(e -> e.area == editingArea && e.url.toExternalForm().equals(location.toExternalForm())).findFirst().orElse(null);
  }

  /**
   * The DITA maps editing area gives no current editor: its editors have no DITA map page.
   */
  @Override
  public WSEditor getCurrentEditorAccess(int editingArea) {
    return editingArea == MAIN_EDITING_AREA ? currentEditor : null;
  }

  @Override
  public void addEditorChangeListener(WSEditorChangeListener listener, int editingArea) {
    listeners.computeIfAbsent(editingArea, area -> new CopyOnWriteArrayList<>()).add(listener);
  }

  @Override
  public Object getParentFrame() {
    return frame;
  }

  @Override
  public ColorTheme getColorTheme() {
    // This theme always reports light and never high contrast, whatever the frame looks like. The
    // real workspace reports the theme the user has chosen.
    return new ColorTheme() {
      @Override
      public boolean isDarkTheme() {
        return false;
      }

      @Override
      public boolean isHighContrastTheme() {
        return false;
      }

      @Override
      public boolean isHighContrastWhiteTheme() {
        return false;
      }
    };
  }

  @Override
  public PluginResourceBundle getResourceBundle() {
    return key -> messages.getProperty(key, key);
  }

  private static JFileChooser fileChooser(File currentDir, String title, String[] extensions, String filterDescription) {
    JFileChooser chooser = new JFileChooser(currentDir);
    chooser.setDialogTitle(title);
    String[] exts = extensions == null ? new String[0] : Arrays.stream(extensions).filter(Objects::nonNull).toArray(String[]::new);
    if (exts.length > 0) {
      chooser.setFileFilter(new FileNameExtensionFilter(filterDescription != null ? filterDescription : String.join(", ", exts), exts));
    }
    return chooser;
  }

  @Override
  public File[] chooseFiles(File currentDir, String title, String[] extensions, String filterDescription) {
    return callOnEdt(() -> {
      JFileChooser chooser = fileChooser(currentDir, title, extensions, filterDescription);
      chooser.setMultiSelectionEnabled(true);
      return chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFiles() : null;
    });
  }

  @Override
  public File chooseFile(File currentDir, String title, String[] extensions, String filterDescription, boolean usedForSaving) {
    return callOnEdt(() -> {
      JFileChooser chooser = fileChooser(currentDir, title, extensions, filterDescription);
      int answer = usedForSaving ? chooser.showSaveDialog(frame) : chooser.showOpenDialog(frame);
      return answer == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
    });
  }

  @Override
  public File chooseDirectory() {
    return callOnEdt(() -> {
      JFileChooser chooser = new JFileChooser();
      chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
      return chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
    });
  }

  @Override
  public ResultsManager getResultsManager() {
    return resultsManager;
  }

  @Override
  public String getVersion() {
    // This is a fixed version string. The real workspace returns the version of the running
    // application, so plug-in code that checks the version sees only this value here.
    return "1.0";
  }

  @Override
  public Object getGlobalObjectProperty(String key) {
    // This always returns null. The real workspace returns the value of the global option with
    // this key.
    return null;
  }

  /**
   * Shows the message in a modal dialog; called from another thread, it does not wait for the dialog.
   */
  @Override
  public void showErrorMessage(String message) {
    log.info("Error message: {}", message);
    Runnable show = () -> JOptionPane.showMessageDialog(frame, message, "Error", JOptionPane.ERROR_MESSAGE);
    if (SwingUtilities.isEventDispatchThread()) {
      show.run();
    } else {
      SwingUtilities.invokeLater(show);
    }
  }

  @Override
  public int showConfirmDialog(String title, String message, String[] buttonNames, int[] buttonIds) {
    int index = callOnEdt(() -> JOptionPane.showOptionDialog(frame, message, title, JOptionPane.DEFAULT_OPTION,
        JOptionPane.QUESTION_MESSAGE, null, buttonNames, buttonNames[0]));
    return index >= 0 ? buttonIds[index] : -1;
  }

  @Override
  public void showPreferencesPages(String[] pagesKeys, String selectedPageKey, boolean showChildrenOfPages) {
    // This only logs the request, while the real workspace opens its preferences dialog at the
    // requested page.
    log.info("The example host has no preferences pages ({})", selectedPageKey);
  }

  @Override
  public String getApplicationName() {
    return "Example host";
  }

  @Override
  public ApplicationType getApplicationType() {
    return ApplicationType.XML_EDITOR;
  }

  @Override
  public LicenseInformationProvider getLicenseInformationProvider() {
    return () -> null;
  }

  @Override
  public UtilAccess getUtilAccess() {
    return URLUtil::getCanonicalFileFromFileUrl;
  }

  @Override
  public ProxyDetailsProvider getProxyDetailsProvider() {
    // This provider always gives no proxy details. The real one reports the proxy the application
    // is set to use.
    return url -> null;
  }

  @Override
  public void addViewComponentCustomizer(ViewComponentCustomizer customizer) {
    customizers.add(customizer);
  }

  @Override
  public void showView(String viewID, boolean requestFocus) {
    JComponent view = views.get(viewID);
    if (view != null) {
      runOnEdt(() -> {
        viewTabs.setSelectedComponent(view);
        if (requestFocus) {
          view.requestFocusInWindow();
        }
      });
    }
  }

  @Override
  public DiffAndMergeTools getDiffAndMergeTools() {
    return mergeTools;
  }

  @Override
  public void setDITAMapsAreaTopComponent(JComponent component) {
    runOnEdt(() -> mapsArea.add(component, BorderLayout.NORTH));
  }

  /**
   * @return The URLs given to {@link #openInExternalApplication(URL, boolean)}, oldest first.
   */
  public List<URL> getOpenedInExternalApplication() {
    return new ArrayList<>(openedInExternalApplication);
  }

  @Override
  public void openInExternalApplication(URL url, boolean isURL) {
    openedInExternalApplication.add(url);
    try {
      if (isURL) {
        Desktop.getDesktop().browse(url.toURI());
      } else {
        Desktop.getDesktop().open(URLUtil.getCanonicalFileFromFileUrl(url));
      }
    } catch (IOException | URISyntaxException | RuntimeException e) {
      log.warn("Cannot open {} in an external application", url, e);
    }
  }

  /**
   * Runs the task on the event thread and waits for its result.
   */
  static <T> T callOnEdt(Supplier<T> task) {
    if (SwingUtilities.isEventDispatchThread()) {
      return task.get();
    }
    AtomicReference<T> result = new AtomicReference<>();
    try {
      SwingUtilities.invokeAndWait(() -> result.set(task.get()));
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    } catch (InvocationTargetException e) {
      throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
    }
    return result.get();
  }

  static void runOnEdt(Runnable task) {
    callOnEdt(() -> {
      task.run();
      return null;
    });
  }
}
