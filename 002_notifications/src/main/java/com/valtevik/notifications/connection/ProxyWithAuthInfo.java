package com.valtevik.notifications.connection;

import java.net.Proxy;
import java.net.SocketAddress;

/**
 * A proxy with the credentials it asks for.
 */
public class ProxyWithAuthInfo extends Proxy {

  /**
   * The proxy user, <code>null</code> if the proxy needs no authentication.
   */
  private final String user;

  /**
   * The proxy password.
   */
  private final String pass;

  /**
   * @param type The proxy type.
   * @param address The proxy address.
   * @param user The proxy user, <code>null</code> if none.
   * @param pass The proxy password.
   */
  public ProxyWithAuthInfo(Proxy.Type type, SocketAddress address, String user, String pass) {
    // The credentials live only in this subclass. The equals and hashCode inherited from Proxy
    // compare type and address, so two proxies with different credentials compare equal.
    super(type, address);
    this.user = user;
    this.pass = pass;
  }

  /**
   * @return The proxy user, <code>null</code> if the proxy needs no authentication.
   */
  public String getUser() {
    return user;
  }

  /**
   * @return The proxy password.
   */
  public String getPass() {
    return pass;
  }
}
