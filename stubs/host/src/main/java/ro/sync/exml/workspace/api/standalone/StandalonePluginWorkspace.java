// Stands in for the host's API (written from the plug-in's call sites).
package ro.sync.exml.workspace.api.standalone;

import java.io.File;
import java.net.URL;

import javax.swing.JComponent;

import ro.sync.exml.workspace.api.LicenseInformationProvider;
import ro.sync.exml.workspace.api.PluginResourceBundle;
import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.application.ApplicationType;
import ro.sync.exml.workspace.api.editor.WSEditor;
import ro.sync.exml.workspace.api.listeners.WSEditorChangeListener;
import ro.sync.exml.workspace.api.results.ResultsManager;
import ro.sync.exml.workspace.api.standalone.proxy.ProxyDetailsProvider;
import ro.sync.exml.workspace.api.util.ColorTheme;
import ro.sync.exml.workspace.api.util.UtilAccess;

/**
 * The workspace of the standalone application, given to the workspace access extensions.
 */
public interface StandalonePluginWorkspace extends PluginWorkspace {
  /**
   * @return The main window (a JFrame).
   */
  Object getParentFrame();

  ColorTheme getColorTheme();

  PluginResourceBundle getResourceBundle();

  /**
   * @return The chosen files, <code>null</code> on cancel.
   */
  File[] chooseFiles(File currentDir, String title, String[] extensions, String filterDescription);

  /**
   * @return The chosen file, <code>null</code> on cancel.
   */
  File chooseFile(File currentDir, String title, String[] extensions, String filterDescription, boolean usedForSaving);

  /**
   * @return The chosen folder, <code>null</code> on cancel.
   */
  File chooseDirectory();

  /**
   * @return The editor of the URL in the area, or <code>null</code>.
   */
  WSEditor getEditorAccess(URL location, int editingArea);

  /**
   * @return The selected editor of the area, or <code>null</code>.
   */
  WSEditor getCurrentEditorAccess(int editingArea);

  void addEditorChangeListener(WSEditorChangeListener listener, int editingArea);

  ResultsManager getResultsManager();

  String getVersion();

  /**
   * @return A global property of the application, or <code>null</code>.
   */
  Object getGlobalObjectProperty(String key);

  void showErrorMessage(String message);

  /**
   * @return The id of the chosen button, -1 when the dialog was closed.
   */
  int showConfirmDialog(String title, String message, String[] buttonNames, int[] buttonIds);

  void showPreferencesPages(String[] pagesKeys, String selectedPageKey, boolean showChildrenOfPages);

  String getApplicationName();

  ApplicationType getApplicationType();

  LicenseInformationProvider getLicenseInformationProvider();

  UtilAccess getUtilAccess();

  ProxyDetailsProvider getProxyDetailsProvider();

  /**
   * Adds a customizer asked for every view of the plug-in descriptor.
   */
  void addViewComponentCustomizer(ViewComponentCustomizer customizer);

  /**
   * Brings the tab of the view to front.
   */
  void showView(String viewID, boolean requestFocus);

  DiffAndMergeTools getDiffAndMergeTools();

  /**
   * Places a component above the DITA maps editing area, shown with the area while a map is open in it.
   */
  void setDITAMapsAreaTopComponent(JComponent component);

  /**
   * Opens the URL in the system's application for it (a web page in the browser).
   *
   * @param isURL <code>true</code> for a web address, <code>false</code> for a local file.
   */
  void openInExternalApplication(URL url, boolean isURL);
}
