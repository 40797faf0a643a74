package com.valtevik.project.view;

import com.valtevik.connection.ServerVersionProvider;
import com.valtevik.connection.User;
import com.valtevik.tasks.connection.requests.AuthenticationInfoManager;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decides whether the projects can be shown, from the server version and the role of the user.
 */
public class ServerVersionAccessManager {

  private static final Logger log = LoggerFactory.getLogger(ServerVersionAccessManager.class);

  /**
   * The first major version of the server with the projects API. Assumption: the code tells no
   * such version; 6 is the first major version the other feature checks know
   * (ServerFeatureDetector).
   */
  private static final int FIRST_SERVER_MAJOR_VERSION_WITH_PROJECTS = 6;

  /**
   * Gives the server version.
   */
  private final ServerVersionProvider serverVersionProvider;

  /**
   * Gives the signed-in user.
   */
  private final AuthenticationInfoManager authenticationInfoManager;

  /**
   * Constructor.
   * 
   * @param serverVersionProvider Gives the server version.
   * @param authenticationInfoManager Gives the signed-in user.
   */
  public ServerVersionAccessManager(ServerVersionProvider serverVersionProvider, 
      AuthenticationInfoManager authenticationInfoManager) {
    this.serverVersionProvider = serverVersionProvider;
    this.authenticationInfoManager = authenticationInfoManager;
  }

  /**
   * @return <code>true</code> if the server is too old for projects. <code>false</code> when the
   * version cannot be read.
   */
  public boolean shouldShowUpgradeMessage() {
    try {
      // Major versions below 6 get the upgrade message; 6 and above pass.
      return serverVersionProvider.getServerMajorVersion() < FIRST_SERVER_MAJOR_VERSION_WITH_PROJECTS;
    } catch (Exception e) {
      if (log.isDebugEnabled()) {
        log.debug("Cannot read the server version: {}", e.getMessage());
      }
      // Any failure to read the version counts as not too old, so a failed read never shows the
      // upgrade message.
      return false;
    }
  }

  /**
   * @return <code>true</code> if the signed-in user is not an author, so cannot work with projects.
   */
  public boolean shouldShowAccessRestrictedMessage() {
    Optional<User> user = authenticationInfoManager.getUser();
    // With no signed-in user this is false, so the message only shows for a known user who is not
    // an author.
    return user.isPresent() && !user.get().isAuthor();
  }

  /**
   * @param hasProjects <code>true</code> if the user can access at least a project.
   * 
   * @return <code>true</code> if the user should be told how to get a project.
   */
  public boolean shouldShowProjectGuidanceMessage(boolean hasProjects) {
    return !hasProjects;
  }

  /**
   * @return <code>true</code> if neither the server nor the role of the user keeps the projects
   * from being shown.
   */
  public boolean canAccessProjects() {
    // This calls getServerMajorVersion again on every call. An unreadable version, or no signed-in
    // user, still counts as access.
    return !shouldShowUpgradeMessage() && !shouldShowAccessRestrictedMessage();
  }
}
