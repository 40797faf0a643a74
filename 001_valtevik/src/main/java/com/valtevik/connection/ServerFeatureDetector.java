package com.valtevik.connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Detector used to check if the server version can be used for the supported features.
 * 
 */
public class ServerFeatureDetector {

  /**
   * Logger.
   */
  private static final Logger log = LoggerFactory.getLogger(ServerFeatureDetector.class);

  /**
   * Enum containing the supported features and the starting server version when they were implemented.
   */
  public enum Feature {

    /**
     * Open close review task functionality.
     */
    OPEN_CLOSE_REVIEW_TASK(6, 0),

    /**
     * Mark as integrated functionality.
     */
    MARK_AS_INTEGRATED(6, 1),
    /**
     * Add due date to a task package.
     */
    DUE_DATE(6,1);

    /**
     * Starting Server major version for the current feature.
     */
    private int serverMajorVersion;

    /**
     * Starting Server minor version for the current feature.
     */
    private int serverMinorVersion;

    /**
     * Constructor.
     *
     * @param serverMajorVersion The major version.
     * @param serverMinorVersion The minor version.
     */
    private Feature(int serverMajorVersion, int serverMinorVersion) {
      // The version is "major.minor", e.g. (6, 1) means 6.1.
      this.serverMajorVersion = serverMajorVersion;
      this.serverMinorVersion = serverMinorVersion;
    }

    /**
     * @return The starting server's major version.
     */
    int getServerMajorVersion() {
      return serverMajorVersion;
    }

    /**
     * @return The starting server's minor version.
     */
    int getServerMinorVersion() {
      return serverMinorVersion;
    }
    
    /**
     * @return The starting server version where this feature has been added.
     */
    public String getStartingServerVersion() {
      return serverMajorVersion + "." + serverMinorVersion;
    }
  }

  /**
   * Detector used to check the server version.
   */
  private ServerVersionProvider serverVersionProvider;

  /**
   * Constructor.
   *
   * @param serverversionProvider Detector used to check the server version.
   */
  public ServerFeatureDetector(ServerVersionProvider serverversionProvider) {
    this.serverVersionProvider = serverversionProvider;
  }

  /**
   * Checks if the feature is available for the current server.
   *
   * @param feature The feature to be checked.
   *
   * @return {@code true} If the feature can be used with the current server.
   */
  public boolean isFeatureAvailable(Feature feature) {
    boolean isFeatureAvailable = false;
    try {
      int serverMajorVersion = serverVersionProvider.getServerMajorVersion();
      // A higher major version has every feature. The same major version also needs the minor
      // version to be at least the feature's. A lower one has none.
      if (serverMajorVersion > feature.getServerMajorVersion()) {
        isFeatureAvailable = true;
      } else if (serverMajorVersion == feature.getServerMajorVersion()) {
        isFeatureAvailable = serverVersionProvider.getServerMinorVersion() >= feature.getServerMinorVersion();
      }
    } catch (Exception e) {
      // A version that cannot be read makes the feature unavailable.
      log.error(e.getMessage(), e);
    }

    return isFeatureAvailable;
  }
}
