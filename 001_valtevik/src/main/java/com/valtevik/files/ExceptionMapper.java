/*
 * Converts the two connection exceptions into IOExceptions whose text comes from the messages
 * provider under fixed keys, so I/O callers get a readable message.
 */
package com.valtevik.files;

import com.valtevik.tasks.connection.requests.NotAutenticatedException;
import com.valtevik.tasks.connection.requests.NotConnectedException;
import com.valtevik.ui.MessagesProvider;

import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;

public class ExceptionMapper {

  private final MessagesProvider messageProvider;

  public ExceptionMapper(MessagesProvider messageProvider) {
    this.messageProvider = messageProvider;
  }

  public IOException toUserFriedlyException(NotConnectedException e, URL url) {
    String messageTemplate = messageProvider.getMessage("not_connected_please_connect");
    // The template's first placeholder receives only the host part of the URL, not its path or
    // port.
    String message = MessageFormat.format(messageTemplate, url.getHost());
    return new IOException(message);
  }
  public IOException toUserFriedlyException(NotAutenticatedException e) {
    // Unlike the not-connected case, the original exception is attached as the cause.
    return new IOException(messageProvider.getMessage("exception_connection_data_not_valid"), e);
  }
}
