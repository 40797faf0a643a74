package com.valtevik.view.dpi;

import com.valtevik.connection.operation.OperationType;
import com.valtevik.connection.operation.exception.ServerOperationException;

import java.io.PrintWriter;
import java.io.StringWriter;

import ro.sync.basic.util.Equaler;
import ro.sync.document.DPIData;
import ro.sync.document.DocumentPositionedInfo;
import ro.sync.document.ReportableDocumentPositionedInfo;

/**
 * Creates a document positioned info, used by the messages tree view to show
 * and report generic or specific errors of the plugin.
 */
public abstract class ResultsViewDPI extends DocumentPositionedInfo implements ReportableDocumentPositionedInfo {

  /**
   * ID of the task.
   */
  protected String taskID;
  
  /**
   * The task summary.
   */
  protected String taskSummary;
  
  /**
   * The time when the document positioned info was created.
   */
  protected long creationTime;
  
  /**
   * Server exception.
   */
  protected ServerOperationException ex;
  
  /**
   * <code>true</code> if the operation is done automatically for the user.
   */
  protected boolean automaticOperation;
  
  /**
   * Plugin specific data that contains the task id of the task that caused the
   * exception.
   */
  private static class ResultsViewData implements DPIData {
    
    /**
     * ID of the task.
     */
    private String taskID;
    
    /**
     * Constructor.
     * 
     * @param taskID Task ID.
     */
    public ResultsViewData(String taskID) {
      this.taskID = taskID;
    }

    /**
     * Get the ID of the task as reported by the schema manager API.
     *
     * @return The ID of the task.
     */
    public String getTaskID() {
      return taskID;
    }
  }
  
  /**
   * Constructor.
   * 
   * @param taskID Task ID as reported by schema manager API.
   * @param taskSummary The task summary.
   * @param ex The exception produced when the operation failed.
   * @param automaticOperation <code>true</code> if the operation is
   * done automatically for the user.
   * @param creationTime The time in milliseconds from 1970.
   * @param severity The severity of the DPI.
   */
  public ResultsViewDPI(String taskID, String taskSummary,
      ServerOperationException ex, boolean automaticOperation,
      long creationTime, int severity) {
    // The severity is passed to the base class, with no message.
    super(severity, null);
    this.taskID = taskID;
    this.taskSummary = taskSummary;
    this.ex = ex;
    this.automaticOperation = automaticOperation;
    this.creationTime = creationTime;
    // Set the DPI data used in Results view to identify the task of the DPI.
    setData(new ResultsViewData(taskID));
  }
  
  @Override
  public ResultsViewData getData() {
    // The cast holds while the data is the one set in the constructor; data of another type would
    // cause a ClassCastException.
    return (ResultsViewData) super.getData();
  }

  /**
   * Get the ID of the task as reported by the schema manager API.
   *
   * @return The ID of the task.
   */
  public String getTaskID() {
    return getData().getTaskID();
  }
  
  /**
   * @return <code>true</code> if the given document positioned info seems to be similar with this one.
   */
  public boolean isSimmilarWith(ResultsViewDPI dpi) {
    // Similarity needs the same task ID, summary and automatic flag, and then either both
    // exceptions null or matching exception content.
    boolean similar = false;
    if(Equaler.verifyEquals(taskID, dpi.taskID) &&
        Equaler.verifyEquals(taskSummary, dpi.taskSummary) &&
        automaticOperation == dpi.automaticOperation) {
      // Both the wrapper stack trace and the original exception stack trace are compared, so the
      // same failure thrown from another call path counts as different.
      if(ex != null && dpi.ex != null) {
        StringWriter stackTrace1 = new StringWriter();
        ex.printStackTrace(new PrintWriter(stackTrace1));
        StringWriter stackTrace2 = new StringWriter();
        dpi.ex.printStackTrace(new PrintWriter(stackTrace2));
        
        StringWriter originalStackTrace1 = new StringWriter();
        if (ex.getOriginalException() != null) {
          ex.getOriginalException().printStackTrace(new PrintWriter(originalStackTrace1));
        }
        StringWriter originalStackTrace2 = new StringWriter();
        if (dpi.ex.getOriginalException() != null) {
          dpi.ex.getOriginalException().printStackTrace(new PrintWriter(originalStackTrace2));
        }
        
        similar = Equaler.verifyEquals(ex.getExceptionDetails(), dpi.ex.getExceptionDetails()) &&
            Equaler.verifyEquals(stackTrace1.toString(), stackTrace2.toString()) &&
            Equaler.verifyEquals(originalStackTrace1.toString(), originalStackTrace2.toString())           &&
            ex.getHttpResponseCode() == dpi.ex.getHttpResponseCode() &&
            Equaler.verifyEquals(ex.getHttpResponseFromServer(), dpi.ex.getHttpResponseFromServer());
      } else {
        // One null exception and one non-null exception are never similar.
        similar = ex == null && dpi.ex == null;
      }
    }
    return similar;
  }
  
  /**
   * @return <code>true</code> if the operation is done automatically for the
   * user. Returns <code>false</code> when the operation is done manually by the
   * user.
   */
  public boolean isAutomaticOperation() {
    return automaticOperation;
  }
  
  /**
   * 
   * @return The type of the operation with issues.
   */
  public OperationType getOperationType() {
    // With no exception there is no operation type, so callers get null.
    return ex == null ? null : ex.getOperationType();
  }
}
