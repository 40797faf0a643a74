package com.valtevik.tasks.util;

import java.io.IOException;

import ro.sync.net.protocol.http.HttpExceptionWithDetails;

/**
 * Reads the details the host adds to the exceptions of failed HTTP requests.
 */
public class ExceptionInfoUtil {

  private ExceptionInfoUtil() {
    // Static methods only.
  }

  /**
   * @param e The exception.
   * 
   * @return The HTTP status code of the failed request, or -1 if the exception does not carry one.
   */
  public static int getReasonCode(IOException e) {
    // Only HttpExceptionWithDetails carries a status. Other I/O failures give -1, which must not
    // be read as an HTTP code.
    return e instanceof HttpExceptionWithDetails ? ((HttpExceptionWithDetails) e).getReasonCode() : -1;
  }

  /**
   * @param e The exception.
   * 
   * @return The reason given by the server for the failed request (for example a JSON body with a 
   * <code>reason</code> key), or <code>null</code> if the exception does not carry one.
   */
  public static String getReason(IOException e) {
    // For these exceptions the message holds the server's reason. Other messages are not from the
    // server, so null is returned.
    return e instanceof HttpExceptionWithDetails ? e.getMessage() : null;
  }
}
