package com.valtevik.connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Detector used to check if the server version can be used for the supported features.
 */
public class ServerCapabilitiesDetector {

  /**
   * Logger.
   */
  private static final Logger log = LoggerFactory.getLogger(ServerCapabilitiesDetector.class);

  /**
   * The version used when the save feature has been implemented.
   */
  private static final int STARTING_SERVER_VERSION_FOR_SAVE = 5;

  /**
   * Detector used to check the server version.
   */
  private ServerVersionProvider serverVersionProvider;

  /**
   * Constructor.
   */
  public ServerCapabilitiesDetector(ServerVersionProvider serverVersionProvider) {
    this.serverVersionProvider = serverVersionProvider;
  }

  /**
   * Checks if the file saving feature can be used for the current server.
   * The fusion files need to be saved when working with a fusion file.
   *
   * @return {@code true} If the file saving feature can be used for the current server.
   */
  public boolean canSaveContentFusionFiles() {
    boolean canSaveFusionFiles = false;
    try {
      // Any failure to read the version counts as "cannot save".
      int serverMajorVersion = serverVersionProvider.getServerMajorVersion();
      // Saving needs a server at major version 5 or higher.
      canSaveFusionFiles = serverMajorVersion >= STARTING_SERVER_VERSION_FOR_SAVE;
    } catch (Exception e) {
      log.error(e.getMessage(), e);
    }

    return canSaveFusionFiles;
  }
}
