package com.valtevik.tasks.files;

import com.valtevik.tasks.connection.requests.NotAutenticatedException;
import com.valtevik.tasks.connection.requests.NotConnectedException;
import com.valtevik.tasks.ui.MessagesProvider;

import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;

/**
 * Translates technical exceptions to another that has a more user-friendly message.
 *
 */
class ExceptionMapper {
  /**
   * Provides the translation of various messages.
   */
  private final MessagesProvider messageProvider;
  
  /**
   * Constructor.
   * 
   * @param messageProvider Provides the translation of various messages.
   */
  public ExceptionMapper(MessagesProvider messageProvider) {
    this.messageProvider = messageProvider;
  }
  /**
   * Translates a technical exception to a user friendly one.
   * 
   * @param ex The exception to translate.
   * @param basisURL The URL whose host is presented in the message.
   * @return The translated exception.
   */
  public IOException toUserFriedlyException(NotConnectedException ex, URL basisURL) {
    // The original exception is not attached as a cause here, unlike the unauthenticated case, so
    // its stack trace is dropped.
    String message = messageProvider.getMessage("not_connected_please_connect");
    // The message template is expected to hold a {0} placeholder that receives the host, so only
    // the server name is shown rather than the full URL.
    message = MessageFormat.format(message, basisURL.getHost());
    return new IOException(message);
  }
  
  /**
   * Translates a technical exception to a user friendly one.
   * 
   * @param ex The exception to translate.
   * @return The translated exception.
   */
  public IOException toUserFriedlyException(NotAutenticatedException ex) {
    // Keeps the original exception as the cause so the technical detail is still available in
    // logs.
    return new IOException(messageProvider.getMessage("exception_connection_data_not_valid"), ex);
  }
  
}
