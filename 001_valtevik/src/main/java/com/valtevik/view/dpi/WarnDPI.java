package com.valtevik.view.dpi;

import com.valtevik.connection.operation.OperationType;
import com.valtevik.connection.operation.exception.ServerOperationException;

import java.util.Calendar;

import ro.sync.basic.util.Equaler;

/**
 * WARN data package type
 */
public class WarnDPI extends ResultsViewDPI {
  /**
   * Warn message
   */
  private String warnMessage;
  
  /** 
   * Operation that went wrong
   */
  private OperationType operationType;

  /**
   * Warn
   * 
   * @param taskID Task ID
   * @param taskSummary Task summary
   * @param ex Thrown exception
   * @param warnMessage Warn message
   * @param operationType Operation type
   */
  public WarnDPI(
          String taskID,
          String taskSummary,
              ServerOperationException ex,
              String warnMessage,
              OperationType operationType) {
    super(taskID, taskSummary, ex, false, Calendar.getInstance().getTimeInMillis(), 1);
    // The message is built from the constructor's operationType, not from getOperationType, so the
    // superclass fallback does not apply here.
    setMessage(ResultsViewDPIUtil.getWarnDescription(ex, operationType, warnMessage));
    this.warnMessage = warnMessage;
    this.operationType = operationType;
  }
  
  public String getReport() {
    return "WARN " + ResultsViewDPIUtil.getWarnDescription(ex, getOperationType(), warnMessage);
  }
  
  @Override
  public boolean isSimmilarWith(ResultsViewDPI dpi){
    // Two warnings count as similar only if both are WarnDPI, the superclass agrees and their warn
    // messages match, with null treated by Equaler.
    return (dpi instanceof WarnDPI) && super.isSimmilarWith(dpi) && Equaler.verifyEquals(warnMessage, ((WarnDPI) dpi).warnMessage);
  }
  
  @Override
  public OperationType getOperationType() {
    // A null operationType set at construction falls back to the one the superclass holds, so
    // getReport and similarity checks still get an operation.
    return operationType != null ? operationType : super.getOperationType();
  }
}
