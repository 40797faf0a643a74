package com.valtevik.notifications;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subscription status for a listener. <br>
 * Status examples:<br>
 * SUCCESSFULL <br>
 * NOT_ALLOWED <br>
 * EXPIRED_TOKEN <br>
 * INVALID_TOKEN_SIGNATURE <br>
 * CANNOT_VALIDATE_TOKEN <br>
 */
public enum SubscribeStatus {
  
  /** Everything is fine. */
  SUCCESSFULL("0"),
  
  /** Current logged user have no permissions to access the connection to server. */
  NOT_ALLOWED("1"),
  
  /** Authentication server problem. Contact technical support. */
  EXPIRED_TOKEN("2"), 
  
  /** Authentication server problem. Contact technical support. */
  INVALID_TOKEN_SIGNATURE("3"),
   
  /** Authentication server problem. Contact technical support. */
  CANNOT_VALIDATE_TOKEN("4"),
  
  /** The allowed list is empty. */
  EMPTY_ALLOWED_LIST("5"),
  
  /** Unknown status. */
  UNKNOWN("x");

  /**
   * Logger for logging.
   */
  private static final Logger log = LoggerFactory.getLogger(SubscribeStatus.class);

  /**
   * Status merged to server status code.
   */
  private String statusCode;

  /**
   * Constructor.
   * 
   * @param code Status code of the server.
   */
  private SubscribeStatus(String code) {
    statusCode = code;
  }

  /**
   * Get the {@link SubscribeStatus} terms of the given code.
   * 
   * @param code The code from server.
   * @return The status.
   */
  public static SubscribeStatus get(String code) {
    // A null or empty code means success, which matches a server ack that carries no arguments.
    if (code == null || code.length() == 0) {
      return SUCCESSFULL;
    }

    // A linear scan over the few constants; the first constant whose code matches is returned.
    for (SubscribeStatus status : SubscribeStatus.values()) {
      if (status.statusCode.equals(code)) {
        return status;
      }
    }
    
    log.warn("Unknown subsribe status code for :\"" + code + "\"");
    // Unknown codes come back as UNKNOWN, never null, so callers can compare without a null check.
    return UNKNOWN;
  }

}
