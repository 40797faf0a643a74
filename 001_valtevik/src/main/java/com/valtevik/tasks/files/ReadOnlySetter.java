package com.valtevik.tasks.files;

import com.valtevik.files.FusionUrlUtil;
import com.valtevik.tasks.ReviewContributeTasksPluginExtension;

import java.net.URL;
import java.util.Optional;

import ro.sync.exml.workspace.api.editor.ReadOnlyReason;
import ro.sync.exml.workspace.api.editor.WSEditor;
import ro.sync.exml.workspace.api.editor.page.WSEditorPage;
import ro.sync.exml.workspace.api.listeners.WSEditorChangeListener;
import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;

/**
 * Base listener that marks Fusion documents read-only when a subclass gives a reason; it never
 * makes an editor writable again.
 */
abstract class ReadOnlySetter extends WSEditorChangeListener {
  
  /**
   * Editing area passed to getEditorAccess, so each instance handles editors of one area only.
   */
  private int editingArea;
  
  public ReadOnlySetter(int editingArea) {
    this.editingArea = editingArea;
  }
  
  @Override
  public void editorOpened(URL editorLocation) {
    updateReadOnlyState(editorLocation);
  }
  
  @Override
  public void editorPageChanged(URL editorLocation) {
    updateReadOnlyState(editorLocation);
  }
  
  /**
   * Updates the read-only state of the editor based on the document URL.
   *
   * @param editorLocation The URL of the document.
   */
  protected void updateReadOnlyState(URL editorLocation) {
    // Null locations and non-Fusion protocols are skipped, so subclasses receive only Fusion URLs.
    if (editorLocation != null && FusionUrlUtil.isFusionProtocol(editorLocation.getProtocol())) {
      Optional<ReadOnlyReason> readOnlyReason = getReadOnlyReason(editorLocation);
      if (readOnlyReason.isPresent()) {
        applyReadOnlyReason(editorLocation, readOnlyReason.get());
      }
    }
  }

  /**
   * Read-only is set on the current page only; a page change triggers this again through
   * editorPageChanged.
   */
  private void applyReadOnlyReason(URL editorLocation, ReadOnlyReason readOnlyReason) {
    StandalonePluginWorkspace workspaceAccess = 
        ReviewContributeTasksPluginExtension.getPluginWorkspaceAccess();
    WSEditor editorAccess = workspaceAccess.getEditorAccess(editorLocation, editingArea);
    WSEditorPage currentPage = editorAccess.getCurrentPage();
    currentPage.setReadOnly(readOnlyReason);
  }
  
  /**
   * Returns the {@link ReadOnlyReason} for a given URL. An empty result means 
   * there is no read-only reason and the editor is left unchanged.  
   * 
   * @param editorLocation The editor location.
   * @return The reason.
   */
  protected abstract Optional<ReadOnlyReason> getReadOnlyReason(URL editorLocation); 
}
