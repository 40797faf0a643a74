package com.valtevik.connectiontest;

import com.valtevik.connection.ServerRequestHandlerUtil;
import com.valtevik.tasks.ReviewContributeTasksPluginExtension;
import com.valtevik.ui.MessagesProvider;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.net.protocol.http.HttpExceptionWithDetails;
import ro.sync.net.protocol.https.HttpsException;

/**
 * Tests a server URL against the about endpoint, falling back to config.js, and proposes alternate
 * URLs when it fails, reporting each step to the status listener.
 */
public class TestServerConnectionChecker {
	/**
	 * Logger.
	 */
	private static final Logger log = LoggerFactory.getLogger(TestServerConnectionChecker.class);
	/**
	 * Test connection timeout.
	 */
	private static final int TEST_CONN_TIMEOUT_MILISEC = 5000;
  /**
   * Constant used to tell that a server is a beta server.
   */
  private static final String BETA_SERVER_VERSION = "BETA";

	/**
	 * Executor for server test connection requests.
	 */
	private static final ExecutorService serverTestExecutor = Executors.newCachedThreadPool();
	/**
	 * The listener for test connection status update/change.
	 */
	private TestServerConnectionStatusListener statusListener;
	/**
	 * Optional request hook.
	 * 
	 * @see TestServerConnectionChecker#TestServerConnectionChecker(TestServerConnectionStatusListener, RequestHook)
	 */
	private Optional<RequestHook> requestHook = Optional.empty();
	/**
	 * List of functions that propose alternate URLs.
	 */
	private final List<Function<String, String>> urlProposers = Arrays.asList(this::getServerURLWithDefaultPortAndNoPath,
			this::getServerURLWithDifferentProtocol);

	/**
	 * Constructor.
	 * 
	 * @param statusListener The listener for test connection status update/change.
	 */
	public TestServerConnectionChecker(TestServerConnectionStatusListener statusListener) {
		this.statusListener = statusListener;
	}

	/**
	 * Constructor. Used in tests.
	 * 
	 * @param statusListener The listener for test connection status update/change.
	 * @param requestHook    Request hook.
	 */
	TestServerConnectionChecker(TestServerConnectionStatusListener statusListener, RequestHook requestHook) {
		this(statusListener);
		this.requestHook = Optional.ofNullable(requestHook);
	}

	/**
	 * The main test of server URL connection method.
	 * 
	 * @param serverUrl The URL of the server to test connection to.
	 * 
	 * @return the test connection info, <code>null</code> if the server URL is
	 *         <code>null</code> or empty.
	 */
	public TestServerConnectionInfo checkConnectionToCFServer(String serverUrl) {
		TestServerConnectionInfo connectionInfo = null;
		// start test connection.
		statusListener.startTestServerConnection();

		log.debug("Checking connection to serverUrl: " + serverUrl);
		// A null or empty URL skips all checks, yet still sends start and end events with a null
		// result.
		if (serverUrl != null && !serverUrl.isEmpty()) {
			serverUrl = addProtocolToURLString(serverUrl);
			TestServerConnectionInfo connInfo = checkConnection(serverUrl, false);
			if (!connInfo.isOk()) {
				log.debug("Connection is not ok: " + serverUrl);
				updateStatusFail(serverUrl);
				// If there is an imposed URL, don't propose another URL.
				boolean canProposeAlternateServer = ReviewContributeTasksPluginExtension.getImposedServerURL() == null;
				if(canProposeAlternateServer) {
					connInfo = proposeAlternateUrl(serverUrl);
				} else {
					log.debug("Can't propose other url because an imposedUrl is set");
				}
			} else {
				log.debug("Connection is ok: " + serverUrl);
				updateStatusSuccess(connInfo.getServerUrl(), connInfo.getServerVersion());
			}
			connectionInfo = connInfo;
			// update the status to be final so we can remember the icons into the
			// statusArea.
			statusListener.updateTestConnectionStatus("", false, null, true);
		}

		statusListener.endTestServerConnection(connectionInfo);
		return connectionInfo;
	}

	private TestServerConnectionInfo proposeAlternateUrl(String serverUrl) {
		TestServerConnectionInfo connInfo = null;
		log.debug("Proposing alternate url for: " + serverUrl);
		// First, try to propose an alternate URL.
		for (Function<String, String> urlProposer : urlProposers) {
			connInfo = proposeUrlAndCheckConnection(serverUrl, urlProposer);
			// The next proposer works on this one's URL, so the protocol swap applies to the
			// already stripped URL.
			serverUrl = connInfo.getServerUrl();
			if (connInfo.isOk()) {
				break;
			}
		}
		return connInfo;
	}

	/**
	 * Proposes a URL and tests.
	 * 
	 * @param serverUrl   The server URL.
	 * @param urlProposer Function to be used to propose some arguments.
	 * 
	 * @return Test server connection info. For the alternate server (if found).
	 *         Never <code>null</code>.
	 */
	private TestServerConnectionInfo proposeUrlAndCheckConnection(String serverUrl, Function<String, String> urlProposer) {
		String proposedServerURL = urlProposer.apply(serverUrl);
		TestServerConnectionInfo connInfo;
		if (proposedServerURL != null) {
			connInfo = checkConnection(proposedServerURL, true);
			if(connInfo.isOk()) {
				updateStatusAlternative(connInfo.getServerUrl(), connInfo.getServerVersion());
			} else {
				updateStatusFail(proposedServerURL);
			}
		} else {
			// We did't got any new URL.
			connInfo = TestServerConnectionInfo.createInvalidConnection(serverUrl);
		}
		return connInfo;
	}
	

	/**
	 * Formats CF server url for printing it into the status area.
	 * 
	 * @param serverUrl Server URL to be formatted.
	 * 
	 * @return Ready to use status URL.
	 */
	private String formatServerUrlForStatus(String serverUrl) {
		// Convert URL to URI.
		try {
			String urlToCheck = serverUrl;
			if(!urlToCheck.startsWith(HTTP_PROTOCOL_PREFIX) && !urlToCheck.startsWith(HTTPS_PROTOCOL_PREFIX)) {
				urlToCheck = HTTP_PROTOCOL_PREFIX + urlToCheck;
			}
			URL url = new URL(urlToCheck);
			url.toURI();
			// If it has no exception, URL is valid, add the brackets.
			serverUrl = "[" + serverUrl + "]";
		} catch (Exception e1) {}
		return serverUrl;
	}
	
	private void updateStatusFail(String serverUrl) {
		serverUrl = formatServerUrlForStatus(serverUrl);
		statusListener.updateTestConnectionStatus(
				MessageFormat.format(MessagesProvider.getInstance().getMessage("server_not_found"),
						OXYGEN_CONTENT_FUSION) + NEW_LINE,
				false, "/TestConnectionFailed12.png", false);

		statusListener.updateTestConnectionStatus(serverUrl + NEW_LINE + NEW_LINE, false,
				"/TestConnectionEmpty12.png", false);
	}

	private void updateStatusSuccess(String serverUrl, String serverVersion) {
		serverUrl = formatServerUrlForStatus(serverUrl);
		statusListener.updateTestConnectionStatus(
				MessageFormat.format(MessagesProvider.getInstance().getMessage("server_found"),
						OXYGEN_CONTENT_FUSION, serverVersion) + NEW_LINE,
				false, "/TestConnectionSuccessful12.png", false);
		statusListener.updateTestConnectionStatus(serverUrl + NEW_LINE, false,
				"/TestConnectionEmpty12.png", false);
	}

	private void updateStatusAlternative(String serverUrl, String serverVersion) {
		serverUrl = formatServerUrlForStatus(serverUrl);
		statusListener.updateTestConnectionStatus(
				MessageFormat.format(MessagesProvider.getInstance().getMessage("server_found"),
						OXYGEN_CONTENT_FUSION, serverVersion) + NEW_LINE,
				false, "/TestConnectionSuccessful12.png", false);
		statusListener.updateTestConnectionStatus(serverUrl + NEW_LINE, false,
				"/TestConnectionEmpty12.png", false);
		statusListener.updateTestConnectionStatus(NEW_LINE, false, null, false);
		statusListener.updateTestConnectionStatus(
				MessagesProvider.getInstance().getMessage("use_server_address") + NEW_LINE,
				false, "/TestConnectionEmpty12.png", false);
	}

	/**
	 * Checks whether a Content Fusion server answers at the given URL.
	 * 
	 * @param serverUrl The server URL.
	 * @param isAlternate <code>true</code> if the URL is a proposed alternate.
	 * @return The connection info, never <code>null</code>.
	 */
  private TestServerConnectionInfo checkConnection(String serverUrl, boolean isAlternate) {
    TestServerConnectionInfo connInfo = null;
    // before we check we put a spinner for status feedback
    statusListener.updateTestConnectionStatus(
        MessageFormat.format(MessagesProvider.getInstance().getMessage("checking_server_address") + NEW_LINE,
            formatServerUrlForStatus(serverUrl)),
        true, SPINNER_ICON_PATH, true);
    try {
      HttpURLConnection conn;
      try {
        // The about endpoint returns JSON whose product_name identifies the server.
        conn = request(serverUrl + ABOUT_JSP_PATH);
        try (InputStream is = conn.getInputStream()) {
          JSONParser parser = new JSONParser();
          JSONObject aboutInfo = (JSONObject) parser
              .parse(new InputStreamReader(is, StandardCharsets.UTF_8));
          String productName = (String) aboutInfo.get("product_name");
          if (OXYGEN_CONTENT_FUSION.equals(productName)) {
            // The URL after redirects is kept, with the endpoint path removed, so the stored
            // address is the one that answered.
            serverUrl = removePath(conn.getURL().toExternalForm(), ABOUT_JSP_PATH);

            String serverVersion = (String) aboutInfo.get("version");
            connInfo = TestServerConnectionInfo.createConnection(serverUrl, serverVersion,
                conn.getResponseCode(), isAlternate);
          }
        }
        // If the about page requires authentication, check config.js instead.
      } catch (HttpExceptionWithDetails e) {
        // An unauthorized reply still shows a server is there; config.js is checked instead and
        // reported as the beta version.
        if (e.getReasonCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
          conn = request(serverUrl + JS_CONFIG_WEBAPP_PATH);
          try (InputStream is = conn.getInputStream()) {
            String responseBody = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8)).lines()
                .collect(Collectors.joining(NEW_LINE));
            if (responseBody.startsWith(WINDOW_W_R_C)) {
              serverUrl = removePath(conn.getURL().toExternalForm(), JS_CONFIG_WEBAPP_PATH);
              connInfo = TestServerConnectionInfo.createConnection(serverUrl, BETA_SERVER_VERSION,
                conn.getResponseCode(), isAlternate);
              }
          }
        }
      }
    } catch(HttpsException e) {
    	log.debug(e.getMessage(), e);
    	connInfo = TestServerConnectionInfo.createInvalidConnectionWithException(serverUrl, e);
    	// No alternative server URL in case of an invalid certificate.
    } catch (IOException | ParseException e) {
      log.debug(e.getMessage(), e);
    }
    // Any other failure, or a server that answered but is not a match, ends up here as an invalid
    // result.
    if(connInfo == null) {
    	connInfo = TestServerConnectionInfo.createInvalidConnection(serverUrl);
    }
    return connInfo;
  }
	
	private String removePath(String serverUrl, String urlPath) {
		int lastIndexOf = serverUrl.lastIndexOf(urlPath);
		// The check is greater than 0 rather than at least 0, so a match at index 0 leaves the
		// string unchanged.
		if(lastIndexOf > 0) {
			serverUrl = serverUrl.substring(0, lastIndexOf);
		}
		return serverUrl;
	}

	/**
	 * Opens a connection and computes the response code.
	 * 
	 * @param serverURL
	 *            The server URL.
	 * 
	 * @return The opened HTTP connection.
	 * @throws IOException
	 */
	private HttpURLConnection request(String serverURL) throws IOException {
		if(requestHook.isPresent()) {
			return requestHook.get().request(serverURL);
		}
		// We handle the Remote service requests in an executor service,
		// waiting for TEST_CONN_TIMEOUT_MILISEC at most.
		Future<HttpURLConnection> future = serverTestExecutor
				.submit(() -> ServerRequestHandlerUtil
						.openServerConnection(new ServerRequestHandlerUtil.URLConnectionExecutor<HttpURLConnection>() {
							@Override
							public HttpURLConnection openServerConnetion() throws IOException {
								URL connectionURL = new URL(serverURL);
								HttpURLConnection conn = (HttpURLConnection) connectionURL.openConnection();
								conn.setRequestMethod("GET");
								conn.setReadTimeout(TEST_CONN_TIMEOUT_MILISEC);
								conn.setConnectTimeout(TEST_CONN_TIMEOUT_MILISEC);
								// Triggers the request.
								conn.getResponseCode();
								return conn;
							}
						}));
		try {
			return future.get(TEST_CONN_TIMEOUT_MILISEC, TimeUnit.MILLISECONDS);
		} catch (ExecutionException e) {
			// The request's own IOException (e.g. an invalid certificate) is rethrown as it is, so
			// callers can tell it apart.
			if (e.getCause() instanceof IOException) {
				throw (IOException) e.getCause();
			}
			throw new IOException(e);
		} catch (InterruptedException | TimeoutException e) {
			// Timeouts and interruptions surface as IOException so callers treat them as an
			// unreachable server.
			throw new IOException(e);
		}
	}

	/**
	 * Takes a server URL like <code>http://aservername:10000/review/</code> and
	 * converts it to <code>http://aservername</code> (default port, no path).
	 * 
	 * @param serverURL The server URL from the WS prefferences.
	 *
	 * @return The extracted server URL.
	 */
	private String getServerURLWithDefaultPortAndNoPath(String serverURL) {
		URL proposedServerURL = null;
		try {
			URL initial = new URL(serverURL);
			// Filter initial URL.
			if((initial.getPort() != -1) ||
					(initial.getPath() != null && initial.getPath().length() > 0)) {
				proposedServerURL = new URL(initial.getProtocol(), initial.getHost(), "");
			}
		} catch (MalformedURLException e) {
		}
		return proposedServerURL != null ? proposedServerURL.toExternalForm() : null;
	}
	
	
	
	/**
	 * Builds a server url like
	 * <code>[http/https]://<thesameserver>[:port]/</code>.
	 * 
	 * @param serverUrl The server URL from the WS prefferences.
	 * 
	 * @return The server URL with either http or https protocol.
	 */
	private String getServerURLWithDifferentProtocol(String serverUrl) {
		String newServerUrl = null;
		try {
			URL initial = new URL(serverUrl);
			String initialProtocol = initial.getProtocol();
			// Any scheme other than http is switched to http.
			if ("http".equals(initialProtocol)) {
				initialProtocol = "https";
			} else {
				initialProtocol = "http";
			}
			String port = "";
			if(initial.getPort() != -1) {
				port = ":" + initial.getPort();
			}
			String path = "";
			if(initial.getPath() != null) {
				path = initial.getPath();
			}
			String query = "";
			if(initial.getQuery() != null) {
				query = "?" + initial.getQuery();
			}
			newServerUrl = initialProtocol + "://" + initial.getHost() + port + path + query;
		} catch (MalformedURLException e) {
		}
		return newServerUrl;
	}
	

	/**
	 * Correct HTTP protocol is added to URL if is not the case.
	 * 
	 * @param serverURL The given server URL.
	 * 
	 * @return correct server url
	 */
	public static String addProtocolToURLString(String serverURL) {
		// Scheme-less input gets http; the protocol-swap proposer can still try https later.
		if (!serverURL.startsWith(HTTP_PROTOCOL_PREFIX) && !serverURL.startsWith(HTTPS_PROTOCOL_PREFIX)) {
			serverURL = HTTP_PROTOCOL_PREFIX + serverURL;
		}
		return serverURL;
	}
	
  /**
   * The spinner icon path.
   */
  public static final String SPINNER_ICON_PATH = "/Spinner16.gif";
  /* supported productNames */
  private static final String OXYGEN_CONTENT_FUSION = "Oxygen Content Fusion";
  /** ABOUT_JSP_PATH */
  private static final String ABOUT_JSP_PATH = "/api/about";
  /** JS_CONFIG_WEBAPP_PATH */
  private static final String JS_CONFIG_WEBAPP_PATH = "/config.js";

  /**
   * config.js starts with.'window.__w_r_c__'
   */
  public static final String WINDOW_W_R_C = "window.__w_r_c__";
  /**
   * New line.
   */
  public static final String NEW_LINE = "\n";
  /**
   * HTTPS_PROTOCOL_PREFIX.
   */
  public static final String HTTPS_PROTOCOL_PREFIX = "https://";
  /**
   * HTTP_PROTOCOL_PREFIX.
   */
  public static final String HTTP_PROTOCOL_PREFIX = "http://";
}
