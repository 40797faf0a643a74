/*
 * Relabels the editor tabs of Fusion files. At application start a change listener is added for
 * the DITA maps area and for the main editing area. Each listener watches editors opening or being
 * relocated, and when a URL uses the Fusion protocol it sets the tab text to the decoded file name
 * prefixed with "[CF] ". A relocation out of Fusion restores the plain file name.
 */
package com.valtevik.tasks.files;

import com.valtevik.files.FusionUrlUtil;

import java.net.URL;

import ro.sync.basic.util.URLUtil;
import ro.sync.exml.plugin.workspace.WorkspaceAccessPluginExtension;
import ro.sync.exml.workspace.api.editor.WSEditor;
import ro.sync.exml.workspace.api.listeners.WSEditorChangeListener;
import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;

/**
 * Decorates the Fusion editors.
 * 
 *
 */
public class FusionEditorDecorator implements WorkspaceAccessPluginExtension {

  @Override
  public void applicationStarted(StandalonePluginWorkspace pluginWorkspaceAccess) {
    // One listener is registered per editing area, so getEditorAccess later searches the same area
    // the event came from.
    decorateFusionEditors(pluginWorkspaceAccess, StandalonePluginWorkspace.DITA_MAPS_EDITING_AREA);
    decorateFusionEditors(pluginWorkspaceAccess, StandalonePluginWorkspace.MAIN_EDITING_AREA);
  }
  
  /**
   * Decorate the Fusion editors from the given editing area.
   * 
   * @param pluginWorkspaceAccess The plugin workspace.
   * @param editingArea The editing area.
   */
  private void decorateFusionEditors(StandalonePluginWorkspace pluginWorkspaceAccess, int editingArea) {
    pluginWorkspaceAccess.addEditorChangeListener(
      new WSEditorChangeListener() {
        @Override
        public void editorOpened(URL editorLocation) {
          if (FusionUrlUtil.isFusionProtocol(editorLocation.getProtocol())) {
            // The editing area comes from the enclosing method's parameter, so the editor is
            // looked up only in the area this listener was registered for.
            WSEditor editorAccess = pluginWorkspaceAccess.getEditorAccess(editorLocation, editingArea);
            String tabText = FusionEditorDecorator.this.getDecoratedTabText(editorLocation);
            editorAccess.setEditorTabText(tabText);
          }
        }
        @Override
        public void editorRelocated(URL previousEditorLocation, URL newEditorLocation) {
          // The tab follows the new location: decorated for a Fusion one, the plain file name when
          // a Fusion editor leaves Fusion.
          boolean newIsFusion = FusionUrlUtil.isFusionProtocol(newEditorLocation.getProtocol());
          if (newIsFusion || FusionUrlUtil.isFusionProtocol(previousEditorLocation.getProtocol())) {
            WSEditor editorAccess = pluginWorkspaceAccess.getEditorAccess(newEditorLocation, editingArea);
            editorAccess.setEditorTabText(newIsFusion ? FusionEditorDecorator.this.getDecoratedTabText(newEditorLocation)
                : FusionEditorDecorator.this.getFileName(newEditorLocation));
          }
        }
      }, 
      editingArea);
  }

  public String getDecoratedTabText(URL editorLocation) {
    String fileName = getFileName(editorLocation);
    // Example: a location whose path ends in "read%20me.md" gives the tab text "[CF] read me.md".
    return "[CF] " + fileName;
  }

  private String getFileName(URL editorLocation) {
    String path = editorLocation.getPath();
    // Keeps the text after the last slash, for example "/t1/HEAD/A/read%20me.md" gives
    // "read%20me.md". If the path has no slash, lastIndexOf returns -1 and the whole path is kept.
    String encodedFileName = path.substring(path.lastIndexOf("/") + 1);
    
    return URLUtil.decodeURIComponent(encodedFileName);
  }

  @Override
  public boolean applicationClosing() {
    // Returning true never blocks the application from closing.
    return true;
  }
}
