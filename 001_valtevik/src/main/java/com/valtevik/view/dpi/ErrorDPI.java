package com.valtevik.view.dpi;

import com.valtevik.connection.operation.exception.ServerOperationException;
import com.valtevik.tasks.ReviewContributeTasksPlugin;
import com.valtevik.tasks.connection.requests.AuthenticationInfoManager;
import com.valtevik.ui.MessagesProvider;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;

import ro.sync.exml.plugin.PluginDescriptor;

/**
 * Document positioned info used for displaying connection errors and operation errors.
 */
public class ErrorDPI extends ResultsViewDPI {

  /**
   * Constructor.
   * 
   * @param taskID Task ID as reported by schema manager API.
   * @param taskSummary The task summary.
   * @param ex The exception produced when the operation failed.
   * @param automaticOperation <code>true</code> if the operation is
   * done automatically for the user.
   */
  public ErrorDPI(String taskID, String taskSummary, ServerOperationException ex,
      boolean automaticOperation) {
    // Severity 2 marks the result as an error; the creation time is taken at construction and is
    // reused for both messages and the report.
    super(taskID, taskSummary, ex, automaticOperation, 
        Calendar.getInstance().getTimeInMillis(), 
        // Error severity.
        2);
    
    // The plain message and the HTML fragment are built from the same data and creation time, so
    // they differ only in markup.
    setMessage(
        ResultsViewDPIUtil.getErrorDescription(ex, taskSummary, false, automaticOperation, creationTime));
    setHtmlMessageFragment(
        ResultsViewDPIUtil.getErrorDescription(ex, taskSummary, true, automaticOperation, creationTime));
  }

  /**
   * Create a report based on the operation and the encountered error.
   * The report has the following elements:
   * <ul>
   *  <li>the plugin version, the creation time and the operation that failed;</li>
   *  <li>the URL of the server that responds to requests;</li>
   *  <li>the exception details;</li>
   *  <li>the HTTP response code returned by the server;</li>
   *  <li>the body of the server response;</li>
   *  <li>the stack trace of the original exception.</li>
   *  </ul> 
   *  
   * @return The error report.
   */
  public String getReport() {
    StringBuilder report = new StringBuilder();
    PluginDescriptor descriptor = ReviewContributeTasksPlugin.getInstance().getDescriptor();
    // The report begins with the plugin version, then the time and operation tags when present,
    // then the server address.
    report.append("ERROR [").append(descriptor.getVersion()).append("]");
    String timeString = ResultsViewDPIUtil.createExceptionTimeString(creationTime);
    if (timeString != null && !timeString.isEmpty()) {
      report.append('[').append(timeString).append("] ");
    }
    String operationTag = ResultsViewDPIUtil.getOperationTag(getOperationType(), automaticOperation);
    if (operationTag != null) {
      report.append("[");
      report.append(MessagesProvider.getInstance().getMessage(operationTag));
      report.append("] ");
    }
    report.append(MessagesProvider.getInstance().getMessage("server_address"));
    report.append(": ");
    // With no imposed or saved server URL, the text "null" is appended.
    report.append(AuthenticationInfoManager.getImposedOrSavedServerUrl().orElse(null));
    report.append("\n");
    
    if(ex != null) {
      String exceptionDetails = ex.getExceptionDetails();
      if(exceptionDetails != null && !exceptionDetails.isEmpty()) {
        report.append(exceptionDetails).append("\n");
      }
      // A response code of zero or below is treated as absent and left out.
      if (ex.getHttpResponseCode() > 0){
        report.append(MessagesProvider.getInstance().getMessage("server_response_code"));
        report.append(": ");
        report.append(ResultsViewDPIUtil.getHttpResponseCodeDescription(ex.getHttpResponseCode()));
        report.append("\n");
      }
      if (ex.getHttpResponseFromServer() != null && !ex.getHttpResponseFromServer().isEmpty()) {
        report.append(MessagesProvider.getInstance().getMessage("server_response"));
        report.append(": ");
        report.append(ex.getHttpResponseFromServer());
        report.append("\n");
      }

      if (ex.getOriginalException() != null) {
        StringWriter stackTrace = new StringWriter();
        ex.getOriginalException().printStackTrace(new PrintWriter(stackTrace));
        // The stack trace comes last, after an empty line, because it can span many lines.
        report.append("\n").append(stackTrace.toString());
      }
    }
    
    return report.toString();
  }

  @Override
  public boolean isSimmilarWith(ResultsViewDPI dpi) {
    // The type check comes first so that an ErrorDPI is never treated as similar to another kind
    // of ResultsViewDPI with equal data.
    return dpi instanceof ErrorDPI && super.isSimmilarWith(dpi);
  }
}
