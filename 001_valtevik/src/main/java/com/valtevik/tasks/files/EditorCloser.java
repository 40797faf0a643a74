package com.valtevik.tasks.files;

import com.google.common.collect.ImmutableList;
import com.valtevik.files.FusionUrlUtil;

import java.net.URL;
import java.util.stream.Stream;

import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.Workspace;

/**
 * Closes every open editor whose URL uses the Fusion protocol, in both the main and the DITA maps
 * editing areas.
 */
public class EditorCloser {
  
  /**
   * The plugin workspace.
   */
  private PluginWorkspace pluginWorkspace;
  
  /**
   * Constructor.
   * 
   * @param pluginWorkspace The plugin workspace.
   */
  public EditorCloser(PluginWorkspace pluginWorkspace) {
    this.pluginWorkspace = pluginWorkspace;
  }
  
  /**
   * Close all opened editors which have the fusion protocol.
   */
  public void closeAllFusionEditors() {
    // The cast is needed because close is called through the Workspace type.
    getOpenFusionUrls().forEach(((Workspace) pluginWorkspace)::close);
  }
  
  /**
   * Get all the opened editors which have the fusion protocol.
   * 
   * @return The list of editors URLs.
   */
  private Stream<URL> getOpenFusionUrls() {
    ImmutableList.Builder<URL> builder = ImmutableList.builder();
    // Either area may report null, so each array is added only when present; with no editors the
    // stream is empty.
    URL[] urls = pluginWorkspace.getAllEditorLocations(PluginWorkspace.MAIN_EDITING_AREA); 
    if (urls != null) {
      builder.add(urls);
    }
    urls = pluginWorkspace.getAllEditorLocations(PluginWorkspace.DITA_MAPS_EDITING_AREA);
    if (urls != null) {
      builder.add(urls);
    }
    return builder.build().stream().filter(url -> {
      return FusionUrlUtil.isFusionProtocol(url.getProtocol());
    });
  }
}
