package com.valtevik.ui.constants;

/**
 * Icons used in the framework.
 */
public interface Icons {

  /**
   * Reviewer Task Manager 24px.
   */
  String CF_TASK_ICON_24 = "/ContentFusionTaskManager24.png";

  /**
   * ContentFusionProject16.png 16px.
   */
  String CF_PROJECT_ICON_16 = "/ContentFusionProject16.png";

  /**
   * ContentFusionProject24.png 24px.
   */
  String CF_PROJECT_ICON_24 = "/ContentFusionProject24.png";

  /**
   * Open CF project icon.
   */
  String OPEN_CF_16 = "/OpenCF16.png";

  /**
   * Push changes icon.
   */
  String PUSH_ICON = "/PushChanges16.png";
  
  /**
   * Pull changes icon.
   */
  String PULL_ICON = "/PullChanges16.png"; 
  
  /**
   * The toolbar DITA profiling icon.
   */
  String DITA_PFROFILING = "/ProfilingToolbar16.png";
  
  /**
   * The DITA root map icon.
   */
  String DITA_ROOT_MAP = "/DitaMapRoot16.png";
  
  /**
   * Due date icon.
   */
  String DUE_DATE = "/DueDate16.png";
  
  /**
   * Due date disabled icon.
   */
  String DUE_DATE_DISABLED = "/DueDateDisabled16.png";
  
  /**
   * Step_1.
   */
  String STEP_1 = "/Step_1.png";
  /**
   * Step_2.
   */
  String STEP_2 = "/Step_2.png";
  /**
   * Step_3.
   */
  String STEP_3 = "/Step_3.png";

  /**
   * Server test empty.
   */
  String SERVER_TEST_EMPTY = "/TestConnectionEmpty12.png";
  
  /**
   * Server test ok.
   */
  String SERVER_TEST_SUCCESS = "/TestConnectionSuccessful12.png";
  
  /**
   * Server test failed.
   */
  String SERVER_TEST_FAILED = "/TestConnectionFailed12.png";
  

  /**
   * Close
   */
  String CLOSE = "/Close16.png";

  /**
   * The develop CF TM plugin icon in the Plugins view.
   */
  String PLUGIN_ICON_24 = "/ReviewContribute24.png";

  /**
   * The develop Reviewer Task Manager plugin icon in the Plugins view.
   */
  String PLUGIN_ICON_16 = "/ContentFusionTaskManager16.png";

  /**
   * Spinner
   */
  String SPINNER = "/Spinner.gif";

  /**
   * Spinner inline
   */
  String SPINNER_SMALL = "/Spinner16.gif";

  /**
   * User icon.
   */
  String USER = "/User.png";

  /**
   * Drop icon.
   */
  String DROP = "/Drop.png";

  /**
   * Delete 16.
   */
  String DELETE = "/Delete16.png";

  /**
   * Edit context map.
   */
  String EDIT_CONTEXT_MAP = "/EditContextMap.png";

  /**
   * Review file icon.
   */
  String REVIEW_FILE = "/ReviewFile.png";

  /**
   * Add file icon.
   */
  String ADD_REVIEW_FILE = "/ReviewFileChooser16.png";


  /**
   * Collapsed.
   */
  String COLLAPSED = "/Collapsed16.png";

  /**
   * Expanded.
   */
  String EXPANDED = "/Expanded16.png";

  /**
   * Folder icon.
   */
  String FOLDER_ICON = "/Folder.png";

  /**
   * File icon.
   */
  String FILE_ICON = "/File.png";

  /**
   * Error.
   */
  String ERROR = "/Delete16.png";

  /**
   * Warning.
   */
  String WARNING = "/Warning16.png";

  /**
   * Ok.
   */
  String OK = "/Checked16.png";

  /**
   * Refresh.
   */
  String REFRESH = "/Refresh16.png";
  
  /**
   * Closed stage.
   */
  String REVIEW_CLOSED = "/ReviewClosed12.png";

  /**
   * Integrating stage.
   */
  String REVIEW_INTEGRATING = "/Integrating12.png";

}
