package com.valtevik.connection;

import com.valtevik.tasks.connection.requests.AuthenticationInfoManager;
import com.valtevik.tasks.connection.requests.ConnectionType;
import com.valtevik.tasks.connection.requests.NotConnectedException;
import com.valtevik.tasks.connection.requests.ServerUrlConnectionBuilderFactory;

import java.net.HttpURLConnection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gives the version of the server in use, read from its about service. The version is read once
 * per server URL: it is asked often, also on the AWT thread.
 */
public class ServerVersionProvider {

  private static final Logger log = LoggerFactory.getLogger(ServerVersionProvider.class);

  /**
   * The versions read, per server URL.
   */
  private static final Map<String, String> versions = new ConcurrentHashMap<>();

  /**
   * Gives the server in use and the access token.
   */
  private final AuthenticationInfoManager authenticationInfoManager;

  /**
   * Constructor.
   * 
   * @param authenticationInfoManager Gives the server in use and the access token.
   */
  public ServerVersionProvider(AuthenticationInfoManager authenticationInfoManager) {
    this.authenticationInfoManager = authenticationInfoManager;
  }

  /**
   * @return The version of the server in use, for example "7.0.0", or <code>null</code> if the
   * server does not tell it.
   * 
   * @throws Exception If no server is in use or its about service cannot be read.
   */
  public String getServerVersion() throws Exception {
    // Versions are cached per server URL, so switching servers reads the new server's version
    // once.
    String serverUrl = authenticationInfoManager.getServerUrlInUse().orElseThrow(NotConnectedException::new);
    String version = versions.get(serverUrl);
    // A null version is never cached: a server that does not tell it is asked again on every call.
    // Two threads may both read it; the later put wins with the same value.
    if (version == null) {
      version = readServerVersion();
      if (version != null) {
        versions.put(serverUrl, version);
      }
    }
    return version;
  }

  /**
   * @return The major version of the server in use.
   * 
   * @throws Exception If the version cannot be read.
   */
  public int getServerMajorVersion() throws Exception {
    return getVersionNumber(0);
  }

  /**
   * @return The minor version of the server in use, 0 when the version has none.
   * 
   * @throws Exception If the version cannot be read.
   */
  public int getServerMinorVersion() throws Exception {
    return getVersionNumber(1);
  }

  /**
   * @param index The index of the number in the version, 0 for the major version.
   * 
   * @return The number, 0 when the version has fewer numbers.
   * 
   * @throws Exception If the version cannot be read.
   */
  private int getVersionNumber(int index) throws Exception {
    String version = getServerVersion();
    if (version == null) {
      throw new IllegalStateException("The server does not tell its version.");
    }
    // "7.0.0-SNAPSHOT" splits to "7", "0", "0-SNAPSHOT"; index 2 gives 0. "7" has one part, so its
    // minor version is 0.
    String[] parts = version.trim().split("\\.");
    if (index >= parts.length) {
      return 0;
    }
    // Only the leading digits count: "0-SNAPSHOT" is 0.
    String number = parts[index].replaceFirst("^(\\d+).*$", "$1");
    // A part with no leading digit, such as "beta" or the empty part in "7..0", stays unchanged
    // and makes parseInt throw NumberFormatException.
    return Integer.parseInt(number);
  }

  /**
   * @return The "version" of the about answer.
   * 
   * @throws Exception If the about service cannot be read.
   */
  private String readServerVersion() throws Exception {
    HttpURLConnection conn = new ServerUrlConnectionBuilderFactory(authenticationInfoManager).createBuilder()
        .setMethod(ConnectionType.GET)
        .setPath(ServerRequestsURLConstants.ABOUT_URL)
        .build();
    try {
      String response = ServerRequestHandlerUtil.getResponseFromConnection(conn);
      // An answer that is not a JSON object makes the cast throw ClassCastException.
      Object version = ((JSONObject) new JSONParser().parse(response)).get("version");
      if (log.isDebugEnabled()) {
        log.debug("Server version: {}", version);
      }
      // A non-text "version" value, such as a JSON number, is turned into text.
      return version != null ? version.toString() : null;
    } finally {
      // Disconnecting in finally releases the connection also when reading or parsing fails.
      conn.disconnect();
    }
  }
}
