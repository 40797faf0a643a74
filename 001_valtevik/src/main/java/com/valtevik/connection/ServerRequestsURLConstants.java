package com.valtevik.connection;

/**
 * API paths to be added to the server URL in order to reach the API endpoints
 * 
 */
public interface ServerRequestsURLConstants {
  
  /**
   * String that will be appended to the server URL and will provide information about logged in user.
   */
  String API_ME_URL = "/api/me";
  
  /**
   * String that will be appended to the server URL in Oxygen
   * in order to check if the notifications client started in Oxygen
   * can perform a connection to the notification server
   */
  String API_NOTIFICATIONS_PING_URL = "/api/notifications/ping";
  
  /**
   * String that will be appended to the server URL and will provide the content
   * of the featrues.config configuration file used on the backend as a JSON.
   */
  String CONFIG_JSON_URL = "/config.json";
  
  /**
   * String that will be appended to the server URL and will provide the content
   * of the featrues.config configuration file a JS assignment of a script variable.
   */
  String CONFIG_JS_URL = "/config.js";
  
  /**
   * String that will be appended to the server URL, and will provide another page to manage the grant values.
   */
  String AUTH_CONSENT_URL = "/consent?grant=";
  
  /**
   * String that will be appended to the server URL and will be used to identify the type of the desired user agent.
   * The type of the desired user agent can be passed as a value of a request parameter named "v".
   * <b>Example:</b> /api/oauth/authorize?v=1.0.0
   */
  String AUTH_AUTHORIZE_URL = "/api/oauth/authorize";
  
  /**
   * String that will be appended to the server URL used in the OAuth exchange step.
   */
  String AUTH_EXCHANGE_URL = "/api/oauth/exchange";
  
  /**
   * String that will be appended to the server URL used to refresh the OAuth authorization.
   */
  String AUTH_REFRESH_URL = "/api/oauth/refresh";
  
  /**
   * String that will be appended to the server URL used to disconnect.
   */
  String DISCONNECT_URL = "/api/oauth/disconnect";
	
	/**
	 * String that will be appended to the server URL and will provide the tasks.
	 */
	String TASKS_RELATIVE_URL = "/api/review/tasks";
	
	/**
	 * String that will be appended to the server URL and will provide access to the server endpoint
	 * that generates the content includes the already present check out version of the task,
	 * which has been downloaded.
	 */
	String DOWNLOAD_ORIGINAL_OLD_URL = "/download/original";
	
	/**
   * String that will be appended to the server URL and will provide access to the server endpoint
   * that generates the upload details for the task package.
   */
  String DOWNLOAD_TASK_UPLOAD_DETAILS_URL = "/download/original/details";
	
	/**
	 * String that will be appended to the server URL and will provide access to the original task package
	 * zip download endpoint.
	 */
	String DOWNLOAD_ORIGINAL_NEW_URL = "/download/original/zip";
	
	/**
   * String that will be appended to the server URL and will provide access to the upload task package endpoint.
   */
  String UPLOAD_TASK_PACKAGE_RELATIVE_URL = "/api/review/tasks/upload";
  
  /**
   * String that will be appended to the server URL and will provide access to the projects endpoint.
   */
  String GET_PROJECTS_URL = "/api/oxygen/projects";
  
  /**
   * String that will be appended to the server URL and will provide the details for all activities.
   */
  String GET_ALL_ACTIVITIES_DETAILS_RELATIVE_URL = "/api/review/activities/statistics?role=owner";
  
  /**
   * String that will be appended to the server URL and will provide access to the tasks overview application, opened in browser.
   */
  String TASKS_OVERVIEW_URL = "/tasks";
  
  /**
   * String that will be appended to the server URL and will provide access to the user profile page of the signed in user.
   */
  String PROFILE_URL = "/profile";
  
  /** 
   * String that will be appended to the server URL and will provide access to the version of the server.
   * It is useful in order to check if some of of the plugin features can be used or not with the server.
   */
  String ABOUT_URL = "/api/about";
  
  /** 
   * String that will be appended to the server URL and will be used in order to reopen a review(for a specific task)
   * return Code to be checked: 200 if the request was successfully sent to the backend.
   * </p>
	 * An <em>IllegalArgumentException</em> is thrown when the task identfier is <code>null</code>.
	 * <p>
	 * All the exceptions and server errors are only logged and ignored.
   */
  String REOPEN_REVIEW_URL = "/reopenReview";
  
  /** 
   * String that will be appended to the server URL and will be used in order to close a review(for a specific task)
   * return Code to be checked: 200 if the request was successfully sent to the backend.
   * </p>
	 * An <em>IllegalArgumentException</em> is thrown when the task identfier is <code>null</code>.
	 * <p>
	 * All the exceptions and server errors are only logged and ignored.
   */
  String CLOSE_REVIEW_URL = "/closeReview";
  
  /**
   * String that will be appended to the server URL in order to download the modified task package as a zip.
   */
  String DOWNLOAD_MODIFIED_ZIP_URL = "/download/modified/modified.zip";
  
  /** 
   * String that will be appended to the server URL and will be used in order to mark a task as integrated.
   * return Code to be checked: 200 if the request was successfully sent to the backend.
   * </p>
   * An <em>IllegalArgumentException</em> is thrown when the task identfier is <code>null</code>.
   * </p>
   * All the exceptions and server errors are only logged and ignored.
   */
  String MARK_AS_INTEGRATED_URL = "/markLegacyTaskAsIntegrated";
  
  /**
   * String that will be appended to the server URL and will be used in order to upload a file in a project on the server.
   */
  String UPLOAD_FILE_URL = "/api/oxygen/projects/{projectId}/workspaces/file";

  /**
	 * String that will be appended to the server URL and will be used in order to create a new folder.
	 */
  String NEW_FOLDER_URL = "/api/oxygen/projects/{projectId}/workspaces/insert-empty-folder";

  /**
	 * The string used to append to a server URL.
	 */
  String PROJECTS = "/projects";
}
