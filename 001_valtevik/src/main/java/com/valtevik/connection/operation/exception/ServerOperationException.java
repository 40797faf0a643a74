package com.valtevik.connection.operation.exception;

import com.valtevik.connection.operation.OperationType;
import com.valtevik.tasks.util.ExceptionInfoUtil;

import java.io.IOException;

/**
 * An operation on the server failed.
 */
public class ServerOperationException extends ServerRequestException {

  private static final long serialVersionUID = 1L;

  /**
   * The operation that failed.
   */
  private final OperationType operationType;

  /**
   * The exception that made the operation fail, may be <code>null</code>.
   */
  private final Exception originalException;

  /**
   * The HTTP status of the failed request, -1 when there is none.
   */
  private final int httpResponseCode;

  /**
   * The reason sent by the server with the failed request, may be <code>null</code>.
   */
  private final String httpResponseFromServer;

  /**
   * Text that explains the failure to the user, may be <code>null</code>.
   */
  private String exceptionDetails;

  /**
   * Constructor. The HTTP status and the server's reason are taken from the exception when it is
   * an {@link IOException} that carries them.
   * 
   * @param operationType The operation that failed.
   * @param originalException The exception that made it fail.
   */
  public ServerOperationException(OperationType operationType, Exception originalException) {
    // The message is the cause's message, null when there is no cause. The details stay null until
    // setExceptionDetails is called.
    super(originalException != null ? originalException.getMessage() : null, originalException);
    this.operationType = operationType;
    this.originalException = originalException;
    // Only an IOException can carry a status and a reason. Any other cause, or a null one, gives
    // -1 and null.
    if (originalException instanceof IOException) {
      this.httpResponseCode = ExceptionInfoUtil.getReasonCode((IOException) originalException);
      this.httpResponseFromServer = ExceptionInfoUtil.getReason((IOException) originalException);
    } else {
      this.httpResponseCode = -1;
      this.httpResponseFromServer = null;
    }
  }

  /**
   * Constructor.
   * 
   * @param operationType The operation that failed.
   * @param exceptionDetails Text that explains the failure to the user.
   */
  public ServerOperationException(OperationType operationType, String exceptionDetails) {
    // No cause and no HTTP status.
    this(operationType, exceptionDetails, null, -1);
  }

  /**
   * Constructor.
   * 
   * @param operationType The operation that failed.
   * @param exceptionDetails Text that explains the failure to the user.
   * @param originalException The exception that made it fail, may be <code>null</code>.
   * @param httpResponseCode The HTTP status of the failed request, -1 when there is none.
   */
  public ServerOperationException(OperationType operationType, String exceptionDetails, 
      Exception originalException, int httpResponseCode) {
    super(exceptionDetails, originalException);
    this.operationType = operationType;
    this.exceptionDetails = exceptionDetails;
    this.originalException = originalException;
    this.httpResponseCode = httpResponseCode;
    // The server's reason is always null here, even when the cause is an IOException.
    this.httpResponseFromServer = null;
  }

  public OperationType getOperationType() {
    return operationType;
  }

  public Exception getOriginalException() {
    return originalException;
  }

  /**
   * @return The HTTP status of the failed request, -1 when there is none.
   */
  public int getHttpResponseCode() {
    return httpResponseCode;
  }

  /**
   * @return The reason sent by the server, or <code>null</code>.
   */
  public String getHttpResponseFromServer() {
    return httpResponseFromServer;
  }

  /**
   * @return Text that explains the failure to the user, or <code>null</code>.
   */
  public String getExceptionDetails() {
    return exceptionDetails;
  }

  /**
   * Only the details change: getMessage() keeps the text fixed at construction.
   */
  public void setExceptionDetails(String exceptionDetails) {
    this.exceptionDetails = exceptionDetails;
  }
}
