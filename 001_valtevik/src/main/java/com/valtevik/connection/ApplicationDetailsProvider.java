package com.valtevik.connection;

import com.valtevik.tasks.ReviewContributeTasksPluginExtension;

import ro.sync.basic.util.URLUtil;
import ro.sync.exml.workspace.api.application.ApplicationType;
import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;

/**
 * Provides the application info needed by the Tasks Server when connecting.
 */
public class ApplicationDetailsProvider {
  /**
   * Application details constants.
   */ 
  private interface ApplicationTypeDescription {
    /**
     * The value used to describe an XML Author instance.
     */
    String AUTHOR = "author";
    /**
     * The value used to describe an XML Developer instance.
     */
    String DEVELOPER = "developer";
    /**
     * The value used to describe an XML Editor instance.
     */
    String EDITOR = "editor";
  }
  
  /**
   * Used when a request parameter has an unknown value. 
   */
  private static final String UNKNOWN_APP_DETAIL = "Unknown";
  
  /**
   * Returns the value that will be used in the request parameters.
   * Ensures a valid encoding for the application details.
   * 
   *  @param appDetail The details.
   */
  private static String getApplicationDetailValue(String appDetail) {
    // Null, empty or blank values are sent as "Unknown" so every parameter always has a non-empty
    // value.
    String value = UNKNOWN_APP_DETAIL;
    if (appDetail != null && !appDetail.trim().isEmpty()) {
      // Encoded so spaces, ampersands or equals signs in names cannot break the query string.
      value = URLUtil.encodeURIComponent(appDetail);
    }
    return value;
  }
 
  /**
   * Returns application properties encoded as request parameters. 
   * 
   *  @return The application properties encoded as request parameters.
   */
  public static String getApplicationDetails() {
    StandalonePluginWorkspace pluginWorkspaceAccess = ReviewContributeTasksPluginExtension.getPluginWorkspaceAccess();
    String appName = pluginWorkspaceAccess.getApplicationName();
    ApplicationType appTypeEnum = pluginWorkspaceAccess.getApplicationType();
    String appType;
    // Unlisted application types are reported as "editor".
    switch (appTypeEnum) {
    case XML_AUTHOR:
      appType = ApplicationTypeDescription.AUTHOR;
      break;
    case XML_DEVELOPER:
      appType = ApplicationTypeDescription.DEVELOPER;
      break;
    case XML_EDITOR:
      appType = ApplicationTypeDescription.EDITOR;
      break;
    default:
      appType  = ApplicationTypeDescription.EDITOR;
    }

    // The license name and operating system name may be null or blank; those are sent as
    // "Unknown".
    String licenseRegistrationName = pluginWorkspaceAccess.getLicenseInformationProvider().getLicenseRegistrationName();
    String os =  System.getProperty("os.name");

    // Builds "appName=...&appType=...&licenseRegistrationName=...&os=..." with no leading "?", so
    // the caller decides how to append it.
    StringBuilder params = new StringBuilder();
    params.append("appName=").append(getApplicationDetailValue(appName))
      .append("&");
    params.append("appType=").append(getApplicationDetailValue(appType))
      .append("&");
    params.append("licenseRegistrationName=").append(getApplicationDetailValue(licenseRegistrationName))
      .append("&");
    params.append("os=").append(getApplicationDetailValue(os));
    return params.toString();
  }
}
