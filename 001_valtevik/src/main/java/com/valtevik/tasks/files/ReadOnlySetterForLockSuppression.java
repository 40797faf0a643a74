package com.valtevik.tasks.files;

import java.net.URL;
import java.util.Optional;

import ro.sync.exml.workspace.api.editor.ReadOnlyReason;

/**
 * Marks documents read-only when their lock is suppressed because they stayed idle.
 */
class ReadOnlySetterForLockSuppression extends ReadOnlySetter{

  private FusionLockSuppressor fusionLockSuppressor;
  
  public ReadOnlySetterForLockSuppression(int editingArea, FusionLockSuppressor fusionLockSuppressor) {
    super(editingArea);
    this.fusionLockSuppressor = fusionLockSuppressor;
  }
  
  /**
   * It is possible that suppressing  a task file becomes after the file has been opened. We do not
   * reopen the file. Instead we make it read only.
   */
  @Override
  public void editorSelected(URL editorLocation) {
    // Selection and activation are checked as well, because a document can go idle after it was
    // opened.
    updateReadOnlyState(editorLocation);
  }
  
  /**
   * It is possible that suppressing  a task file becomes after the file has been opened. We do not
   * reopen the file. Instead we make it read only.
   */
  @Override
  public void editorActivated(URL editorLocation) {
    updateReadOnlyState(editorLocation);
  }
  
  @Override
  protected Optional<ReadOnlyReason> getReadOnlyReason(URL editorLocation) {
    Optional<String> suppressReason = fusionLockSuppressor.getSuppressReason(editorLocation);
    Optional<ReadOnlyReason> toReturn;
    if (suppressReason.isPresent()) {
      toReturn = Optional.of(new ReadOnlyReason(suppressReason.get()));
    } else {
      toReturn = Optional.empty();
    }
    return toReturn;
  }

}
