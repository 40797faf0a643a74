package com.valtevik.tasks.connectiontest;

import com.valtevik.tasks.ReviewContributeTasksPluginExtension;
import com.valtevik.tasks.connection.ServerRequestHandlerUtil;
import com.valtevik.tasks.ui.MessagesProvider;
import com.valtevik.tasks.util.SimpleCallback;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Utility class in charge of testing the connection to the CF server.
 *
 */
public final class TestServerConnectionUtil {
  /**
   * Test connection timeout (millisec).
   */
  private static final int TEST_CONN_TIMEOUT_MILISEC = 5000;

  /**
   * We need this prefix so that we can differentiate the old servers.
   */
  public static final String WINDOW_W_R_C = "window.__w_r_c__";
  
  /**
   * New line used to compose the messages.
   */
  public static final String NEW_LINE = "\n";

  /**
   * Logger for logging.
   */
  private static final Logger logger = Logger.getLogger(TestServerConnectionDialog.class.getName());

  /**
   * HTTPS protocol prefix.
   */
  public static final String HTTPS_PROTOCOL_PREFIX = "https://";

  /**
   * HTTP protocol prefix.
   */
  public static final String HTTP_PROTOCOL_PREFIX = "http://";

  /**
   * Beta server version. This is something meaningless for a real server.
   */
  private static final String BETA_SERVER_VERSION = "BETA";

  /**
   * Executor used for test connection attempts.
   */
  private static final ExecutorService serverTestExecutor =  Executors.newCachedThreadPool();

  /**
   * Private constructor.
   */
  private TestServerConnectionUtil() {}

  /**
   * Check the connection to the CF server
   * 
   * @param serverURLStr Server URL.
   * @param statusListener Status listener for updating the status.
   * 
   */
  public static TestServerConnectionInfo checkConnectionToCFServer(String serverURLStr, TestServerConnectionStatusListener statusListener) {
    // The default handler makes real HTTP requests through getTestConnectionResponseCode. The
    // three-argument overload lets another handler take their place.
    return checkConnectionToCFServer(
        serverURLStr, 
        statusListener, 
        new TestServerConnectionHandler() {
          @Override
          public int getTestConnectionResponseCode(String serverURL, SimpleCallback responseCallback) {
            return TestServerConnectionUtil.getTestConnectionResponseCode(serverURL, responseCallback);
          }
        });
  }

  /**
   * Check the connection to the CF server
   * 
   * @param serverURLStr Server URL.
   * @param statusListener Status listener for updating the status.
   * @param testConnectionHandler The handler that will be used to get the status code of te connection. HTTP requests and other configurations may be implemented.
   * 
   * @return Information collected when testing the connection or <code>null</code> if no server URL is given.
   */
  public static TestServerConnectionInfo checkConnectionToCFServer(
      String serverURLStr, 
      TestServerConnectionStatusListener statusListener,
      TestServerConnectionHandler testConnectionHandler) {

    // Look for alternate servers only if the server URL is not imposed.
    boolean proposeAlternateServer = 
        ReviewContributeTasksPluginExtension.getImposedServerURL() == null;
            
    TestServerConnectionInfo connectionInfo = null;
    statusListener.startTestServerConnection();
           
    // With a null or empty URL nothing is requested: the listener still gets start and end calls,
    // and null is returned.
    if(serverURLStr != null && !serverURLStr.isEmpty()) {
      // Try to get server version without username/password.
      connectionInfo = 
          checkConnection(
              serverURLStr,
              statusListener,
              testConnectionHandler);
      // checkConnection never returns null here because the URL was checked to be non-null.
      boolean connStatusOK = connectionInfo.getStatusCode() == HttpURLConnection.HTTP_OK;
      connectionInfo.updateStatus(statusListener, false);
      
      // Retries only after a failure, and only when the user may change the URL. An imposed server
      // URL is never replaced.
      if(!connStatusOK && proposeAlternateServer) {
        // Try to check an alternative server where the path and the explicit port were removed.
        // This is particularly useful when the user pasted an editor URL (containing a path) from the browser.
        URL proposedServerURL = getServerURLWithDefaultPortAndNoPath(serverURLStr);
        if(proposedServerURL != null) {
          // From here on the URL string holds the alternate form. The caller gets it back through
          // connectionInfo, not through this parameter.
          serverURLStr = proposedServerURL.toExternalForm();
          TestServerConnectionInfo alternateConnectionInfo = 
              checkConnection(
                  serverURLStr,
                  statusListener,
                  testConnectionHandler);
          // The alternate result is adopted only on a 200. Otherwise the first result is kept and
          // reported, and the user never sees the failed alternate attempt.
          if(alternateConnectionInfo != null && alternateConnectionInfo.getStatusCode() == HttpURLConnection.HTTP_OK) {
            connectionInfo = alternateConnectionInfo;
            connectionInfo.setAlternateServer(true);
            // We know that we can connect to this server, but highlight the issue.
            statusListener.updateTestConnectionStatus(NEW_LINE, false, null, false);
            // Display again the status.
            connectionInfo.updateStatus(statusListener, false);
            // Show additional hint that the user should update the path.
            statusListener.updateTestConnectionStatus(NEW_LINE, false, null, false);
            statusListener.updateTestConnectionStatus(
                MessagesProvider.getInstance().getMessage("use_server_address") + NEW_LINE, 
                false, 
                "/TestConnectionEmpty12.png", 
                false);
          }
        }
      }

      // The spinner is no longer necessary in case it is left from the checkConnection calls.
      statusListener.updateTestConnectionStatus("", false, null, true);
    }

    // Report operation is finished.
    statusListener.endTestServerConnection(connectionInfo);
    
    return connectionInfo;
  }

  /**
   * Get the URL with default port and no path from the given URL.
   * 
   * @param serverURL Given URL.
   * 
   * @return <code>null</code> if the URL is malformed or it already is with no path and the default port.
   */
  private static URL getServerURLWithDefaultPortAndNoPath(String serverURL) {
    URL proposedServerURL = null;
    try {
      // Append "http://" if the serverURLStr we computed does not contain the protocol.
      serverURL = addProtocolToURLString(serverURL);
      URL initial = new URL(serverURL);
      // Returns null when there is no explicit port and no path. Retrying an identical URL would
      // be pointless.
      if(initial.getPort() != -1 
          || (initial.getPath() != null && initial.getPath().length() > 0)) {
        proposedServerURL = new URL(initial.getProtocol(), initial.getHost(), "");
      }
    } catch (MalformedURLException e) {
      // Ignore.
    }
    return proposedServerURL;
  }
  
  /**
   * Add the HTTP protocol to the URL string (if missing).
   * 
   * @param serverURL The server URL.
   * 
   * @return The URL with a protocol prefix.
   */
  public static String addProtocolToURLString(String serverURL) {
    if (!serverURL.startsWith(HTTP_PROTOCOL_PREFIX) && !serverURL.startsWith(HTTPS_PROTOCOL_PREFIX)) {
      serverURL = HTTP_PROTOCOL_PREFIX + serverURL;
    }
    return serverURL;
  }

  /**
   * Check the connection to the server by sending an HTTP get request.
   * 
   * @param serverURL Server URL.
   * @param statusListener The status listener.
   * @param testConnectionHandler Handler used to process response information after the HTTP get request.
   * 
   * @return Information collected when testing the connection, <code>null</code> if no URL is given.
   */
  private static TestServerConnectionInfo checkConnection(String serverURL, 
      TestServerConnectionStatusListener statusListener,
      TestServerConnectionHandler testConnectionHandler) {
    if (serverURL != null) {
      TestServerConnectionInfo connectionInfo =   new TestServerConnectionInfo(serverURL);
      int responseCode = -1;

      // Every later use of statusListener is unguarded and would fail on null, so a null listener
      // is tolerated only here.
      if(statusListener != null) {
        statusListener.updateTestConnectionStatus(
            MessageFormat.format(
                MessagesProvider.getInstance().getMessage("checking_server_address") + NEW_LINE, 
                connectionInfo.getServerURLForStatus()), 
            true, 
            "/Spinner16.gif", 
            true);
      }
      // Append "http://" if the serverURLStr we computed does not contain the protocol.
      serverURL = addProtocolToURLString(serverURL);
      
      // Try the about API to check the server.
      String statusAPIURL = serverURL + "/api/about";
      responseCode = testConnectionHandler.getTestConnectionResponseCode(
          statusAPIURL, 
          (Object[] response)-> {
            // The first element is the final URL after any redirect, so the reported server
            // address follows redirects.
            connectionInfo.setServerURLAfterConnect((URL)response[0]);

            Object jsonResponse = response[1];
            // Accept OK status.
            if (jsonResponse != null && jsonResponse instanceof String) {
              try {
                JSONParser parser = new JSONParser();
                JSONObject aboutInfo= (JSONObject)parser.parse((String)jsonResponse);

                String productName = (String)aboutInfo.get("product_name");
                // A 200 from any other product is reported as a failed check, which makes the
                // caller try the alternate URL.
                if(!"Oxygen Content Fusion".equals(productName)) {
                  return false;
                } else {
                  connectionInfo.setServerVersion((String)aboutInfo.get("version"));
                  return true;
                }
              } catch (Exception e) {
                // Covers a body that is not a JSON object and a product_name or version that is
                // not a string. Each of these counts as a failed check instead of escaping the
                // callback.
                logger.error(e, e);
                return false;
              }
            }
            return false;
          });

      // A 401 on the about API may come from an older server. Its config.js is probed instead, and
      // that probe's result replaces the 401.
      if(responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
        // We try without credentials, it's not worth it to embed the credentials here if 
        // we want to check if this is an old server.
        String oldAPIURL = serverURL + "/config.js";
        responseCode = testConnectionHandler.getTestConnectionResponseCode(
            oldAPIURL, 
            (Object[] response)-> {
              connectionInfo.setServerURLAfterConnect((URL)response[0]);
              Object jsonResponse = response[1];
              // Only a body starting with the window.__w_r_c__ prefix is accepted. A login page
              // that answers 200 with any other content is therefore rejected.
              if (jsonResponse instanceof String 
                  // Lear to recognize when this is in fact a page requesting authentication.
                  && ((String)jsonResponse).startsWith(TestServerConnectionUtil.WINDOW_W_R_C)) {
                // We do not have version information here, give it the BETA server version as well.
                connectionInfo.setServerVersion(BETA_SERVER_VERSION);
                return true;
              }
              return false;
            });
      }
      
      // The code is stored even on failure, for example -1, 401 or 404, so callers decide by
      // comparing it with 200.
      connectionInfo.setStatusCode(responseCode);
      
      return connectionInfo;
    }
    return null;
  }

  /**
   * Requests the given server URL and get the response code.
   * 
   * @param serverURL URL to be tested.
   * @param responseCallback Callback for customizing the response. 
   * On success it receives the redirect URL in case we have a redirect response (or by default the serverURL) as the first object 
   * and the response content in case of code status OK as the second object.
   * 
   * @return the response code for the given server URL, or -1 in case of exception.
   */
  public static int getTestConnectionResponseCode(String serverURL, SimpleCallback responseCallback) {
    // Starts at -1 and is set only when the task finishes uninterrupted, so a timeout, cancel or
    // exception leaves -1 as the result. The AtomicReference makes the worker thread's write
    // visible to the caller.
    AtomicReference<Integer> responseCodeRef = new AtomicReference<>(-1);
    Future<?> future = 
        serverTestExecutor.submit(
            () -> {            
              HttpURLConnection conn = null;
              try {
                URL connectionURL = new URL(serverURL);
                conn = (HttpURLConnection) connectionURL.openConnection();
                conn.setRequestMethod("GET");
                conn.setReadTimeout(TestServerConnectionUtil.TEST_CONN_TIMEOUT_MILISEC);
                conn.setConnectTimeout(TestServerConnectionUtil.TEST_CONN_TIMEOUT_MILISEC);
                int responseCode = conn.getResponseCode();
                // If we catch the interrupted, do not bother handling the result anymore.
                if (!Thread.currentThread().isInterrupted()) {
                  if (responseCode == HttpURLConnection.HTTP_OK) {
                    if (responseCallback != null) {
                      // A 200 response counts as success only if the callback accepts the body. A
                      // rejection turns the code into -1, so the caller never sees a 200 from a
                      // server it does not recognise.
                      boolean ok = responseCallback.callback(
                          // If a redirect occurred, connection URL changed, let's use it.
                          conn.getURL(), ServerRequestHandlerUtil.getResponseFromConnection(conn));
                      // The server does not send correctly the response content or the authentication failed.
                      if(!ok) {
                        // Mark the check as failed.
                        responseCode = -1;
                      }
                    }
                  }
                  responseCodeRef.set(responseCode);
                }
              } catch (Exception e1) {
                logger.error(e1, e1);
              } finally {
                if (conn != null) {
                  conn.disconnect();
                }
              }
            });
    try {
      // Waits at most 5000 ms in total, even though connect and read each have their own 5000 ms
      // timeout. A slow server can therefore be cut off here before either socket timeout fires.
      future.get(TEST_CONN_TIMEOUT_MILISEC, TimeUnit.MILLISECONDS);
    } catch (Exception e) {
      // Interrupts the worker so it skips storing a late result. The HTTP call itself may keep
      // running until its own timeouts expire.
      future.cancel(true);
    }
    return responseCodeRef.get();
  }
  
}
