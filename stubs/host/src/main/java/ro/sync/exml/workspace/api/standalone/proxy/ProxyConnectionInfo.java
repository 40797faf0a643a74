// Stands in for the host's API (written from the plug-in's call sites).
package ro.sync.exml.workspace.api.standalone.proxy;

/**
 * A proxy to use for a URL.
 */
public class ProxyConnectionInfo {
  private final String host;
  private final int port;
  private final String username;
  private final String password;

  public ProxyConnectionInfo(String host, int port, String username, String password) {
    this.host = host;
    this.port = port;
    this.username = username;
    this.password = password;
  }

  public String getHost() {
    return host;
  }

  public int getPort() {
    return port;
  }

  public String getUsername() {
    return username;
  }

  public String getPassword() {
    return password;
  }
}
