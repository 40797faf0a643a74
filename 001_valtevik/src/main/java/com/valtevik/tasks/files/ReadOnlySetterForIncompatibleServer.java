/*
 * Makes Fusion editors read-only when the capability check says the server cannot save Content
 * Fusion files, using a message that names the server version.
 */
package com.valtevik.tasks.files;

import com.valtevik.connection.ServerCapabilitiesDetector;
import com.valtevik.connection.ServerVersionProvider;
import com.valtevik.tasks.ui.MessagesProvider;

import java.net.URL;
import java.text.MessageFormat;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.exml.workspace.api.editor.ReadOnlyReason;

/**
 * Listener that monitors editor page changes and sets the editor to read-only mode
 * if the Fusion server does not support write operations.
 */
class ReadOnlySetterForIncompatibleServer extends ReadOnlySetter {
  
  /**
   * Logger.
   */
  private static final Logger log = LoggerFactory.getLogger(ReadOnlySetterForIncompatibleServer.class);
  
  private ServerVersionProvider serverVersionProvider;
  
  public ReadOnlySetterForIncompatibleServer(int editingArea, ServerVersionProvider serverVersionProvider) {
    super(editingArea);
    this.serverVersionProvider = serverVersionProvider;
  }
  
  @Override
  protected Optional<ReadOnlyReason> getReadOnlyReason(URL editorLocation) {
    // A new detector is built on each call, so the check runs again for every editor open or page
    // change instead of reusing an earlier answer.
    ServerCapabilitiesDetector serverCapabilitiesDetector = new ServerCapabilitiesDetector(serverVersionProvider);
    if (serverCapabilitiesDetector.canSaveContentFusionFiles()) {
      return Optional.empty();
    } else {
      // The message needs the server version. If reading the version or formatting the message
      // throws, the error is logged as a warning and a fixed message without the version is used
      // instead.
      String readOnlyMessage = null;
      try {
        readOnlyMessage = MessageFormat.format(
            MessagesProvider.getInstance().getMessage("cannot_edit_cf_files"),
            serverVersionProvider.getServerVersion());
      } catch (Exception e) {
        log.warn(e.getMessage(), e);
        readOnlyMessage = MessagesProvider.getInstance().getMessage("VERSION_UNKNOWN_CANNOT_EDIT_CF_FILES");
      }
      // A present reason makes ReadOnlySetter set the editor's current page in this listener's
      // editing area to read-only.
      return Optional.of(new ReadOnlyReason(readOnlyMessage));
    }
  }


}
