package com.valtevik.connectiontest;

import java.text.MessageFormat;

import ro.sync.net.protocol.https.HttpsException;

/**
 * Status of a test server connection process.
 */
public class TestServerConnectionInfo {
	/**
	 * Server URL.
	 */
	private String serverUrl;
	/**
	 * Server version.
	 */
	private String serverVersion;
	/**
	 * Is this an alternate URL?
	 */
	private boolean isAlternateServer = false;
	/**
	 * Status code.
	 */
	private int statusCode;
	/**
	 * <code>true</code> if connection ok.
	 */
	private boolean isOk;
	/**
	 * In case of an exception.
	 */
	private Exception exception = null;

	/**
	 * Constructor.
	 * 
	 * @param serverURLStr Server URL string.
	 * @param serverVersion Server version.
	 * @param statusCode Status code.
	 * @param isAlternateServer Is this an alternate server?
	 * @param isOk <code>true</code> if this is an ok connection.
	 */
	private TestServerConnectionInfo(String serverURLStr, String serverVersion, int statusCode,
			boolean isAlternateServer, boolean isOk) {
		// Strip the SNAPSHOT suffix from the version.
		int indexOfSnapshot = serverVersion.indexOf("-SNAPSHOT");
		// Greater than 0, so a version that is only "-SNAPSHOT" is left unchanged; a null version
		// would throw here.
		if(indexOfSnapshot > 0) {
			serverVersion = serverVersion.substring(0, indexOfSnapshot);
		}
		this.serverVersion = serverVersion;
		this.serverUrl = serverURLStr;
		this.statusCode = statusCode;
		this.isAlternateServer = isAlternateServer;
		this.isOk = isOk;
	}

	/**
	 * Factory method for creating an ok connection.
	 * 
	 * @param serverURLStr
	 *            Server URL string.
	 * @param serverVersion
	 *            Server version.
	 * @param statusCode
	 *            Status code.
	 * @param isAlternateServer
	 *            Is this an alternate server?
	 * 
	 * @return Connection test info result.
	 */
	public static TestServerConnectionInfo createConnection(String serverURLStr, String serverVersion, int statusCode,
			boolean isAlternateServer) {
		return new TestServerConnectionInfo(serverURLStr, serverVersion, statusCode, isAlternateServer, true);
	}

	/**
	 * Factory method for creating an invalid connection.
	 * 
	 * @param serverURLStr Server URL string.
	 * 
	 * @return Connection test info result.
	 */
	public static TestServerConnectionInfo createInvalidConnection(String serverURLStr) {
		// Invalid results use -1 and an empty version, so the status-code check for 200 in the
		// dialog fails for them.
		return new TestServerConnectionInfo(serverURLStr, "", -1, false, false);
	}

	/**
	 * Factory method for creating an invalid connection.
	 * 
	 * @param serverURLStr Server URL string.
	 * @param exception Connection error exception.
	 * 
	 * @return Connection test info result.
	 */
	public static TestServerConnectionInfo createInvalidConnectionWithException(String serverURLStr, HttpsException exception) {
		// The exception is kept only for certificate errors; all other failures carry none.
		TestServerConnectionInfo testServerConnectionInfo = createInvalidConnection(serverURLStr);
		testServerConnectionInfo.setException(exception);
		return testServerConnectionInfo;
	}
	
	/**
	 * @return the serverUrl
	 */
	public String getServerUrl() {
		return serverUrl;
	}

	/**
	 * @return the serverVersion
	 */
	public String getServerVersion() {
		return serverVersion;
	}

	/**
	 * @return the statusCode
	 */
	public int getStatusCode() {
		return statusCode;
	}

	/**
	 * @return the isAlternateServer
	 */
	public boolean isAlternateServer() {
		return isAlternateServer;
	}

	/**
	 * @return the isOk
	 */
	public boolean isOk() {
		return isOk;
	}
	
	/**
	 * @return The exception.
	 */
	public Exception getException() {
		return this.exception;
	}
	
	/**
	 * @param exception The exception to set.
	 */
	private void setException(Exception exception) {
		this.exception = exception;
	}

	/**
	 * @return information
	 */
	@Override
	public String toString() {
		return MessageFormat.format("[serverURLStr: {0}, serverVersion: {1}, isAlternateServer: {2}, statusCode: {3}]", //$NON-NLS-4$
				serverUrl, serverVersion, isAlternateServer, statusCode);
	}
}
