package com.valtevik.tasks.connection.requests;

import com.google.common.annotations.VisibleForTesting;
import com.valtevik.connection.ApplicationDetailsProvider;
import com.valtevik.connection.BrowserOpener;
import com.valtevik.connection.User;
import com.valtevik.connection.operation.OperationType;
import com.valtevik.connection.operation.exception.ServerConnectionException;
import com.valtevik.connection.operation.exception.ServerOperationException;
import com.valtevik.connection.operation.exception.ServerRequestException;
import com.valtevik.connection.operation.listener.ConnectionRequestListener;
import com.valtevik.connectiontest.TestServerConnectionChecker;
import com.valtevik.connectiontest.TestServerConnectionCheckerFactory;
import com.valtevik.connectiontest.TestServerConnectionCheckerFactoryImpl;
import com.valtevik.connectiontest.TestServerConnectionInfo;
import com.valtevik.ui.MessagesProvider;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Optional;

import org.apache.http.entity.StringEntity;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Responsible for Server authentication logic
 * 
 *
 */
public class ServerAuthenticationManagerImpl implements ServerAuthenticationManager{
	
	private static final Logger log = LoggerFactory.getLogger(ServerAuthenticationManagerImpl.class);
	
	private AuthenticationInfoManager authenticationManager;
	/**
	 * A one-element array lets the connect call and cancelConnect share and replace the current
	 * worker thread through a final field.
	 */
	private final Thread[] lastConnectionThread = new Thread[1];
	/**
	 * Only the most recent listener is kept; disconnect notifies this one even if it belongs to an
	 * earlier connect.
	 */
	private ConnectionRequestListener lastConnectionListener;
	private ServerRequestExecutor serverRequestExecutor;
	
	private TestServerConnectionCheckerFactory connectionCheckerFactory = new TestServerConnectionCheckerFactoryImpl();
	
	/**
	 * Constructor
	 * 
	 * @param authenticationManager
	 * @param serverRequestExecutor
	 */
	public ServerAuthenticationManagerImpl(AuthenticationInfoManager authenticationManager, ServerRequestExecutor serverRequestExecutor) {
		this.authenticationManager = authenticationManager;
		this.serverRequestExecutor = serverRequestExecutor;
	}
	
	@VisibleForTesting
	public void setConnectionCheckerFactory(TestServerConnectionCheckerFactory connectionCheckerFactory) {
		this.connectionCheckerFactory = connectionCheckerFactory;
	}
	
	@Override
	public void connect(String serverUrl, ConnectionRequestListener connectionListener, BrowserOpener browserOpener) {
		this.lastConnectionListener = connectionListener;
		
		// Each call starts a new thread and overwrites the reference, so cancelConnect can only
		// interrupt the latest attempt.
		lastConnectionThread[0] = new Thread(() -> {
			connectOnCurrentThread(serverUrl, connectionListener, browserOpener);
		});
		lastConnectionThread[0].start();
	}

	@VisibleForTesting
	void connectOnCurrentThread(final String serverUrl, final ConnectionRequestListener connectionListener, final BrowserOpener browserOpener) {
		String actualServerURL = serverUrl;
		
		boolean userPromptDisplayed = false;
		
		connectionListener.beforeRequestStarted();
		try {
			failIfServerUrlIsNull(actualServerURL);
			actualServerURL = extractBaseServerUrl(actualServerURL);
			
			final TestServerConnectionInfo testConnResult = testServerConnection(actualServerURL, connectionListener);
			// A null result or any status other than 200 is treated as a connection failure.
			if (testConnResult != null && testConnResult.getStatusCode() == HttpURLConnection.HTTP_OK) {
				// When an alternate server is reported, no authentication happens here. The flag
				// only tells the listener that a prompt was shown.
				if (testConnResult.isAlternateServer()) {
					userPromptDisplayed = true;
				} else {

					// Control the URL string.
					actualServerURL = TestServerConnectionChecker.addProtocolToURLString(testConnResult.getServerUrl());
					// The checker may return a URL with a trailing slash, and endpoint paths are
					// appended directly to this string.
					actualServerURL = normalizeServerUrl(actualServerURL);
					try {
						authenticateAgainstServer(actualServerURL, browserOpener, connectionListener);
					} catch (final ParseException e) {
						throw new ServerConnectionException(e, actualServerURL);
					}

					// A cancelled attempt must not report success, even if authentication finished
					// after the interrupt.
					if (!Thread.currentThread().isInterrupted()) {
						authenticationManager.getUser().ifPresent(connectionListener::connected);
					}
				}
			} else {
				throw new ServerConnectionException(actualServerURL, null);
			}
		} catch (final ServerRequestException e) {
			log.error(e.getMessage(), e);
			// Only clear credentials for non-recoverable errors.
			// Preserve credentials for recoverable errors (connection resets, timeouts, etc.)
			if (!isRecoverableConnectionError(e)) {
				authenticationManager.clear();
				userPromptDisplayed = true;
			} else if (log.isDebugEnabled()) {
				log.debug("Recoverable connection error detected, preserving connection state: {}", e.getMessage());
			}
			// A cancelled attempt reports no failure, but the finally block still ends the
			// request.
			if (!Thread.currentThread().isInterrupted()) {
				connectionListener.requestFailed(e);
			}
		} finally {
			connectionListener.requestEndedPossiblyForAlternateServer(userPromptDisplayed);
		}

	}
	
	/**
	 * Uses the given server URL to authenticate.
	 * @param actualServerURL The server URL.
	 * @param browserOpener Opener for the browser used to grant consent to this
	 * application on the server. 
	 * @param connectionListener Listener to be notified about connection events.
	 * 
	 * @throws ServerRequestException failed to connect against the server.
	 * @throws ParseException  Cannot extract verification data from the server 
	 * response.
	 * @throws ServerOperationException Cannot extract access token iformation.
	 */
	@SuppressWarnings("deprecation")
	private void authenticateAgainstServer(String actualServerURL,
			BrowserOpener browserOpener, ConnectionRequestListener connectionListener)
					throws ServerRequestException, ParseException, ServerOperationException {
		actualServerURL =  normalizeServerUrl(actualServerURL);

		// With a stored refresh token the browser consent flow is skipped and only the tokens are
		// refreshed.
		Optional<String> refreshToken = authenticationManager.getRefreshTokenFromOptions();
		if (!refreshToken.isPresent()) {
			// Acquire a login token
			String appDetails = ApplicationDetailsProvider.getApplicationDetails();
			StringEntity appDetailsEntity = new StringEntity(appDetails, "UTF-8");
			
			String authorizationResult = serverRequestExecutor.getRequestResponse(
					actualServerURL + "/api/oauth/authorize",
					ConnectionType.POST, 
					appDetailsEntity,
					null /* default read timeout */,
					OperationType.CONNECT);
			// A null response or a null JSON value falls through to the access token check below,
			// which throws.
			if (authorizationResult != null) {
				JSONObject authData = parseJSON(authorizationResult);
				if (authData != null) {
					// The cast fails with ClassCastException if the server sends either token as a
					// non-string.
					String loginToken = (String) authData.get("login");
					String doneToken = (String) authData.get("done");
					if (loginToken != null && doneToken != null) {
						// Obtain user consent with the CF server.
						String grantURL = actualServerURL + "/consent?grant=" + loginToken;
						browserOpener.openWebpage(grantURL);
						connectionListener.authPageOpenedInBrowser();
						StringEntity doneEntity = new StringEntity("grant_token=" + doneToken, "UTF-8");
						try {
							// This call blocks until the user grants consent in the browser, which
							// is why it uses a 20 minute read timeout (20*60*1000 = 1,200,000 ms).
							String connectResult = serverRequestExecutor.getRequestResponse(
									actualServerURL +  "/api/oauth/exchange", // Send to exchange service the client secret token.
									ConnectionType.POST,
									doneEntity,
									20*60*1000, /* 20 min read timeout */
									OperationType.CONNECT);
							updateAuthenticationDetails(actualServerURL, connectResult);
						} catch (ServerRequestException e) {
							// Clears any partly stored authentication state before the failure is
							// rethrown.
							this.disconnect();
							throw e;
						}
					} else {
						throw new ServerOperationException(OperationType.CONNECT,
								MessagesProvider.getInstance().getMessage("exception_cannot_obtain_login_data_from_server"));
					}
				}
			}	
		} else {
			authenticationManager.refreshAuthenticationForConnect(actualServerURL); 
		}

		// This is the final check for both branches. Authentication succeeds only if an access
		// token is stored afterwards.
		if (!authenticationManager.getAccessToken().isPresent()) {
			throw new ServerConnectionException(
					actualServerURL,
					MessagesProvider.getInstance().getMessage("exception_cannot_obtain_login_data_from_server"));
		}
	}

	/**
	 * Fails by throwing an exception if the given server URL is not set.
	 * 
	 * @param serverURL
	 * 
	 * @throws ServerConnectionException can not connect to server
	 */
	private void failIfServerUrlIsNull(String serverURL) throws ServerConnectionException {
		// An empty string is rejected the same way as null.
		if (serverURL == null || serverURL.isEmpty()) {
			throw new ServerConnectionException(
					serverURL,
					MessagesProvider.getInstance().getMessage("exception_server_url_not_set"));
		}
	}
	
	@Override
	public void disconnect() {
		// Runs asynchronously, so the stored state may still be present right after this method
		// returns.
		new Thread(() -> {
			// The server is contacted, and the listener notified, only while an access token
			// exists. Stored state is always cleared afterwards.
			if (authenticationManager.getAccessToken().isPresent()) {
				try {
					Optional<String> refreshToken = authenticationManager.getRefreshTokenFromOptions();
					if (refreshToken.isPresent()) {
						StringEntity refreshEntity = new StringEntity("refresh_token=" + refreshToken.get(), "UTF-8");
						serverRequestExecutor.getRequestResponse(
								serverRequestExecutor.getServerRequestURL("/api/oauth/disconnect"),
								ConnectionType.POST,
								refreshEntity, 
								null /* default read timeout */,
								OperationType.DISCONNECT);	
					}
				} catch (ServerRequestException e) {
					// It is OK. Just clear the token here;
				}
				if(lastConnectionListener != null) {
					lastConnectionListener.disconnected();
				}
			}
			authenticationManager.clear();
		}).start();
	}

	@Override
	public boolean cancelConnect() {
		boolean connectionCancelled = false;
		// Returns false when no attempt is tracked. The reference is dropped after the interrupt,
		// so a second call also returns false.
		if(lastConnectionThread[0] != null && !lastConnectionThread[0].isInterrupted()) {
			lastConnectionThread[0].interrupt();
			lastConnectionThread[0] = null;
			connectionCancelled = true;
		}
		return connectionCancelled;
	}
	
	@Override
	public boolean isConnected() {
		return authenticationManager.isConnected();
	}
	
	/**
	 * Verifies if it is necessary to reinitialize the connection.
	 * 
	 * @return <code>true</code> - there is no token and it is necessary at some 
	 * point in the future to use the refresh token to initialize the session, 
	 * <code>false</code> - othewise.
	 */
	@Override
	public boolean shouldInitializeConnection() {
		boolean mustInitializeConnection = false;
		Optional<String> accessToken = authenticationManager.getAccessToken();
		if (!accessToken.isPresent()) {
			Optional<String> refreshToken = authenticationManager.getRefreshTokenFromOptions();
			// An empty refresh token counts as absent.
			if (refreshToken.isPresent() && !refreshToken.get().isEmpty()) {
				mustInitializeConnection = true;
			}
		}
		
		return mustInitializeConnection;
	}
	
	@Override
	public Optional<String> getServerUrlInUse() {
		return authenticationManager.getServerUrlInUse();
	}

	@Override
	public Optional<User> getUser() {
		return authenticationManager.getUser();
	}

	/**
	 * @param response The response as a JSON String.
	 * @return The object from the string response.
	 */
	private static JSONObject parseJSON(final String response) throws ParseException {
		final JSONParser parser = new JSONParser();
		// Throws ClassCastException if the response is valid JSON but not an object, for example
		// an array.
		return (JSONObject) parser.parse(response);
	}

	/**
	 * Updates stored authentication details with the given values. 
	 * 
	 * @param serverUrl Server URL
	 * @param serverConnectResponse Authentication response
	 * 
	 * @throws ParseException Can not update authentication details
	 */
	private void updateAuthenticationDetails(String serverUrl, final String serverConnectResponse) throws ParseException {
		authenticationManager.updateAuthenticationDetails(serverUrl, serverConnectResponse);
	}
	
	private TestServerConnectionInfo testServerConnection(String serverURL, final ConnectionRequestListener connectionListener) {
		TestServerConnectionChecker checker = connectionCheckerFactory.createChecker(connectionListener);
		return checker.checkConnectionToCFServer(serverURL);		
	}

	/**
	 * Extracts the base server URL (protocol://host:port) from a full URL.
	 * 
	 * @param serverUrl The full URL which may contain additional paths
	 * @return The base URL (protocol://host:port) or the original URL if parsing fails
	 */
	private static String extractBaseServerUrl(String serverUrl) {
		// Null and blank input are returned unchanged so that failIfServerUrlIsNull decides the
		// outcome.
		if (serverUrl == null || serverUrl.trim().isEmpty()) {
			return serverUrl;
		}
		
		try {
			// First, ensure the URL has a protocol
			String urlWithProtocol = TestServerConnectionChecker.addProtocolToURLString(serverUrl.trim());
			
			// Parse the URL
			URL url = new URL(urlWithProtocol);
			
			// Construct the base URL: protocol://host:port
			StringBuilder baseUrl = new StringBuilder();
			baseUrl.append(url.getProtocol()).append("://").append(url.getHost());
			
			// Add port if it's not the default port for the protocol
			int port = url.getPort();
			if (port != -1 && port != url.getDefaultPort()) {
				baseUrl.append(":").append(port);
			}
			
			return baseUrl.toString();
		} catch (MalformedURLException e) {
			// If URL parsing fails, return the original URL with normalized trailing slash
			log.debug("Could not parse URL to extract base: {}", serverUrl, e);
			return normalizeServerUrl(serverUrl);
		}
	}

	/**
	 * Normalizes the server URL by removing trailing slash if present.
	 * 
	 * @param serverUrl The server URL
	 * @return The normalized server URL
	 */
	private static String normalizeServerUrl(String serverUrl) {
		if (serverUrl != null && serverUrl.endsWith("/")) {
			serverUrl = serverUrl.substring(0, serverUrl.length() - 1);
		}
		return serverUrl;
	}

	/**
	 * Determines if a ServerRequestException represents a recoverable connection error
	 * such as a connection reset or a connection timeout.
	 * 
	 * <p>Recoverable errors (do NOT clear credentials):
	 * <ul>
	 *   <li>IOException with "failed to respond" message</li>
	 *   <li>NoHttpResponseException</li>
	 *   <li>Connection reset errors</li>
	 *   <li>Timeout errors (connect, read or connection timed out)</li>
	 * </ul>
	 * 
	 * <p>Any other error is non-recoverable (clear credentials).
	 * 
	 * @param e The exception to check
	 * @return true if the error is recoverable and credentials should be preserved,
	 *         false if the error is fatal and credentials should be cleared
	 */
	private boolean isRecoverableConnectionError(ServerRequestException e) {
		// Special handling for ServerOperationException
		if (e instanceof ServerOperationException) {
			ServerOperationException soe = (ServerOperationException) e;
			Exception originalEx = soe.getOriginalException();
			if (originalEx instanceof IOException) {
				IOException ioEx = (IOException) originalEx;
				String message = ioEx.getMessage();
				if (message != null) {
					// Matching on lowercase message text means the outcome depends on the wording
					// of the underlying exception.
					String lowerMessage = message.toLowerCase();
					// Check for recoverable connection errors
					return lowerMessage.contains("failed to respond") ||
						   lowerMessage.contains("nohttpresponse") ||
						   lowerMessage.contains("connection reset") ||
						   lowerMessage.contains("timed out");
				}
				// Check for specific exception types
				String className = ioEx.getClass().getName();
				// This is reached only when the message is null. When a message is present, the
				// text check above already decided the result.
				if (className.contains("NoHttpResponseException")) {
					return true;
				}
			}
		}
		
		// All other errors are considered non-recoverable
		return false;
	}
}
