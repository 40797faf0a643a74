package com.valtevik.connection.operation.exception;

/**
 * The connection to a server cannot be established.
 */
public class ServerConnectionException extends ServerRequestException {

  private static final long serialVersionUID = 1L;

  /**
   * The server URL.
   */
  private final String serverUrl;

  /**
   * Text that explains the failure to the user, may be <code>null</code>.
   */
  private final String userReadableDetails;

  /**
   * Constructor.
   * 
   * @param cause The cause.
   * @param serverUrl The server URL.
   */
  public ServerConnectionException(Exception cause, String serverUrl) {
    // The details stay null here. The message is the cause's toString(), as Exception(Throwable)
    // builds it.
    super(cause);
    this.serverUrl = serverUrl;
    this.userReadableDetails = null;
  }

  /**
   * Constructor.
   * 
   * @param serverUrl The server URL.
   * @param userReadableDetails Text that explains the failure to the user, may be <code>null</code>.
   */
  public ServerConnectionException(String serverUrl, String userReadableDetails) {
    // The details also become the exception message, so getMessage() and getUserReadableDetails()
    // return the same text.
    super(userReadableDetails);
    this.serverUrl = serverUrl;
    this.userReadableDetails = userReadableDetails;
  }

  public String getServerUrl() {
    return serverUrl;
  }

  public String getUserReadableDetails() {
    return userReadableDetails;
  }
}
