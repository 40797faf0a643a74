package com.valtevik.view.dpi;

import com.valtevik.connection.operation.OperationType;
import com.valtevik.connection.operation.exception.ServerOperationException;
import com.valtevik.tasks.connection.requests.AuthenticationInfoManager;
import com.valtevik.ui.MessagesProvider;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Utility class for creating DPIs used in the Results view. 
 */
public class ResultsViewDPIUtil {
  /**
   * HTML constants used to frame an HTML fragment in creating document positioned info.
   */
  private static final String DIV = "<div>";
  private static final String END_DIV = "</div>";

  /**
   * Time format used in the messages.
   * <em>For example:</em> Jun 13 2:32:10 PM 2023
   */
  public static final String DATE_FORMAT = "MMM dd h:mm:ss aa yyyy";
  
  /**
   * Private constructor.
   */
  private ResultsViewDPIUtil() {
    // Nothing to do
  }
  
  /**
   * Create the report for a warning.
   * @param ex The exception reported when the warning occurred.
   * @param operationType The type of the operation with issues.
   * @param warnMessage The warning message.
   * @return The report for a warning.
   */
  public static String getWarnDescription(
      ServerOperationException ex, OperationType operationType, String warnMessage) {
    String operationTag = getOperationTag(operationType, false);
    StringBuilder description = new StringBuilder();
    // The time is the moment the description is built, not a stored creation time.
    String timeString = ResultsViewDPIUtil.createExceptionTimeString(Calendar.getInstance().getTimeInMillis());
    if (timeString != null && !timeString.isEmpty()) {
      description.append('[').append(timeString).append("] ");
    }
    if (operationTag != null) {
      description.append("[");
      description.append(MessagesProvider.getInstance().getMessage(operationTag));
      description.append("] ");
    }
    // An explicit warning message wins over the original exception's message; if both are missing,
    // only the tags remain.
    if (warnMessage != null) {
      description.append(warnMessage);
    } else if (ex != null && ex.getOriginalException() != null) {
      String message = ex.getOriginalException().getMessage();
      if (message != null) {
        description.append(message);
      }
    }
    return description.toString();
  }

  /**
   * Get the message key that names the operation type.
   * 
   * @param operationType The operation type.
   * @param automatic Indicates if the operation is an automatic or user initiated operation.
   * @return The tag of the operation type.
   */
  static String getOperationTag(OperationType operationType,
      boolean automatic) {
    // Returns a message key, not display text; callers look it up in MessagesProvider. Operation
    // types without a case give null and no tag is shown.
    String operationTag = null;
    if(operationType != null) {
      switch (operationType) {
        case CONNECT:
          // As responsible for connection failures the connection button label is chosen.
          operationTag = "connect_button_text";
          break;
        case OPEN_IN_EDITOR:
          operationTag = "open_in_editor";
          break;
        case DELETE_TASK:
          operationTag = "delete_task";
          break;
        case GET_CHANGES:
          operationTag = "get_changes";
          break;
        case GET_TASKS:
          // GET_TASKS is the only type whose tag depends on whether the user started it.
          if(automatic) {
            // When the get tasks operation is performed automatically for the user, this operation tag is used.
            operationTag = "automatic_refresh";
          } else {
            // When the get tasks operation is performed by the user, this operation tag is used.
            operationTag = "refresh_tasks";
          }
          break;
        case UPLOAD_TASK:
          operationTag = "upload";
          break;
        case GET_PROJECTS:
          operationTag = "get_projects";
          break;
        case GET_PROJECT_BRANCHES:
          operationTag = "get_project_branches";
          break;
        case GET_PROJECT_FILES:
          operationTag = "get_project_files";
          break;
        default:
          break;
      }
    }
    return operationTag;
  }

  /**
   * Creates a description. This is composed of the base description, combined
   * with the status code description and complete server exception <br>
   * It contains:
   * <ul>
   * <li>[error time, human-readable]</li>
   * <li>[the operation that produced the error][description message]</li>
   * <li>[the existing exception details]</li>
   * <li>[response code description]</li>
   * <li>[response, only if not empty]</li>
   * </ul>
   * @param ex The token that describes the server exception.
   * @param taskSummary Task summary used in the results description.
   * @param html <code>true</code> if the string should be in HTML format.
   * @param automaticOperation <code>true</code> if the operation is
   * done automatically for the user.
   * @param creationTime The time when the error was created.
   * @return  The error description.
   */
  public static String getErrorDescription(ServerOperationException ex, String taskSummary, boolean html, boolean automaticOperation, long creationTime) {
    String exDescription = "";
    // The exception must not be null here; this method calls its methods directly.
    OperationType operationType = ex.getOperationType();
    if(operationType == null) {
      // Default to connect operation for unknown operations. 
      operationType = OperationType.CONNECT;
    }
    String operationTag = getOperationTag(operationType, automaticOperation);
    if (html) {
      // The summary is wrapped in bold tags only for HTML output, before it is placed into the
      // messages below.
      taskSummary = "<b>" + taskSummary + "</b>";
    }
    // GET_PROJECTS, GET_PROJECT_BRANCHES and GET_PROJECT_FILES fall to default, which leaves the
    // description empty while the operation tag still shows.
    switch (operationType) {
      case CONNECT:
        // If the error occurred on connecting to the server, show a generic error message.
        exDescription = MessageFormat.format(MessagesProvider.getInstance().getMessage("server_connection_cannot_be_established"), 
            AuthenticationInfoManager.getImposedOrSavedServerUrl().orElse(null));
        break;
      case OPEN_IN_EDITOR:
        exDescription = MessageFormat.format(MessagesProvider.getInstance().getMessage("file_cannot_be_opened"), taskSummary);
        break;
      case DELETE_TASK:
        exDescription = MessageFormat.format(MessagesProvider.getInstance().getMessage("exception_delete_operation_failed"), taskSummary);
        break;
      case GET_CHANGES:
        exDescription = MessageFormat.format(MessagesProvider.getInstance().getMessage("exception_get_changes_operation_failed"), taskSummary);
        break;
      case GET_TASKS:
        exDescription = MessagesProvider.getInstance().getMessage("exception_get_tasks_operation_failed");
        break;
      case UPLOAD_TASK:
        // This assignment gives the same tag that getOperationTag already returns for UPLOAD_TASK.
        operationTag = "upload";
        exDescription = MessageFormat.format(MessagesProvider.getInstance().getMessage("exception_upload_operation_failed"), taskSummary);
        break;
      default:
        break;
    }
    
    StringBuilder description = new StringBuilder();
    if (html) {
      description.append(DIV);
    }
    String timeString = ResultsViewDPIUtil.createExceptionTimeString(creationTime);
    if (timeString != null && !timeString.isEmpty()) {
      description.append('[').append(timeString).append("] ");
    }
    
    if (operationTag != null) {
      description.append("[");
      description.append(MessagesProvider.getInstance().getMessage(operationTag));
      description.append("] ");
    }
    
    description.append(exDescription);
    String exceptionDetails = ex.getExceptionDetails();
    if(exceptionDetails != null && !exceptionDetails.isEmpty()) {
      description.append(" (").append(exceptionDetails);
      description.append(")");
    }
    if (html) {
      description.append(END_DIV);
    }
    
    // Add the server address in the HTML message description.
    if (html) {
      description.append(DIV);
      description.append(MessagesProvider.getInstance().getMessage("server_address"));
      description.append(": ").append(AuthenticationInfoManager.getImposedOrSavedServerUrl().orElse(null));
      description.append(END_DIV);
    }
    
    // The response code section is included in both forms when the code is positive; in plain text
    // it starts with a space after the previous text.
    if (ex.getHttpResponseCode() > 0){
      if (html) {
        description.append(DIV);
      }
      description.append(" ").append(MessagesProvider.getInstance().getMessage("server_response_code"));
      description.append(": ");
      description.append(getHttpResponseCodeDescription(ex.getHttpResponseCode()));
      description.append(". ");
      if (html) {
        description.append(END_DIV);
      }
    }
    
    if (html && ex.getHttpResponseFromServer() != null && !ex.getHttpResponseFromServer().isEmpty()) {
      description.append(DIV);
      description.append(MessagesProvider.getInstance().getMessage("server_response"));
      description.append(": ");
      description.append(ex.getHttpResponseFromServer());
      description.append(".");
      description.append(END_DIV);
    }
    return description.toString();
  }
  
  /**
   * @param httpStatusCode HTTP status code.
   * @return Human readable explanation, containing also the text with the status
   * code.
   */
  public static String getHttpResponseCodeDescription(int httpStatusCode) {
    String description = String.valueOf(httpStatusCode);
    // Codes not listed return just the number, for example 418 gives "418".
    switch (httpStatusCode){
      case 100: {
        description = description + " (Continue)";
        break;
      } 
      case 101: {
        description = description + " (Switching Protocols)";
        break;
      }
      case 102: {
        description = description + " (Processing)";
        break;
      } 
      case 200: {
        description = description + " (OK)";
        break;
      } 
      case 201: {
        description = description + " (Created)";
        break;
      } 
      case 202: {
        description = description + " (Accepted)" ;
        break;
      } 
      case 203: {
        description = description + " (Non Authoritative Information)";
        break;
      } 
      case 204: {
        description = description + " (No Content)";
        break;
      } 
      case 205: {
        description = description + " (Reset Content)";
        break;
      } 
      case 206: {
        description = description + " (Partial Content)";
        break;
      } 
      case 300: {
        // This text is used as written in messages and reports.
        description = description + " (Mutliple Choices)";
        break;
      } 
      case 301: {
        description = description + " (Moved Permanently)";
        break;
      } 
      case 302: {
        description = description + " (Moved Temporarily)";
        break;
      } 
      case 304: {
        description = description + " (Not Modified)";
        break;
      } 
      case 305: {
        description = description + " (Use Proxy)";
        break;
      } 
      case 307: {
        description = description + " (Temporary Redirect)";
        break;
      } 
      case 400: {
        description = description + " (Bad Request)";
        break;
      } 
      case 401: {
        description = description + " (Unauthorized)";
        break;
      } 
      case 402: {
        description = description + " (Payment Required)";
        break;
      } 
      case 403: {
        description = description + " (Forbidden)";
        break;
      } 
      case 404: {
        description = description + " (Not Found)";
        break;
      } 
      case 405: {
        description = description + " (Method Not Allowed)";
        break;
      } 
      case 406: {
        description = description + " (Not Acceptable)";
        break;
      } 
      case 407: {
        description = description + " (Proxy Authentication Required)";
        break;
      } 
      case 408: {
        description = description + " (Request Timeout)";
        break;
      } 
      case 409: {
        description = description + " (Conflict)";
        break;
      } 
      case 410: {
        description = description + " (Gone)";
        break;
      } 
      case 411: {
        description = description + " (Length Required)";
        break;
      } 
      case 412: {
        description = description + " (Precondition Failed)";
        break;
      } 
      case 413: {
        description = description + " (Request Entity Too Large)";
        break;
      } 
      case 414: {
        description = description + " (Request-URI Too Long)";
        break;
      } 
      case 415: {
        description = description + " (Unsupported Media Type)";
        break;
      } 
      case 416: {
        description = description + " (Requested Range Not Satisfiable)";
        break;
      } 
      case 417: {
        description = description + " (Expectation Failed)";
        break;
      } 
      case 422: {
        description = description + " (Unprocessable Entity)";
        break;
      }
      case 423: {
        description = description + " (Locked)";
        break;
      } 
      case 424: {
        description = description + " (Failed Dependency)";
        break;
      } 
      case 500: {
        description = description + " (Server Error)";
        break;
      } 
      case 501: {
        description = description + " (Not Implemented)";
        break;
      } 
      case 502: {
        description = description + " (Bad Gateway)";
        break;
      } 
      case 503: {
        description = description + " (Service Unavailable)";
        break;
      } 
      case 504: {
        description = description + " (Gateway Timeout)";
        break;
      } 
      case 505: {
        description = description + " (HTTP Version Not Supported)";
        break;
      } 
      case 507: {
        description = description + " (Insufficient Storage)";
        break;
      }
    }
    return description;
  }
  
  /**
   * Create the time part of an the exception report string.
   * 
   * @param modificationTime The modification time.
   * @return The time as string.
   */
  public static String createExceptionTimeString(long modificationTime) {
    try {
      // A new formatter is made on each call because SimpleDateFormat is not thread-safe. It uses
      // the default locale and time zone; for example, a time of 14:32:10 on June 13 gives "Jun 13
      // 2:32:10 PM" followed by the year.
      SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
      return dateFormat.format(new Date(modificationTime));
    } catch(IllegalArgumentException e) {
      return "";
    }
  }
}
