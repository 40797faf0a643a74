package com.valtevik.connectiontest;

import com.valtevik.tasks.util.SimpleCallback;

/**
 * Used for test server connection (without UI).
 */
public interface TestServerConnectionHandler {

	/**
	 * Checks URL connection and return HTTP response code.
	 * 
	 * @param serverURLStrDefaultPort Server url str.
	 * @param simpleCallback Callback that can be used to stop the connection test process.
	 * 
	 * @return HTTP response code for given URL.
	 */
	public int getTestConnectionResponseCode(String serverURLStrDefaultPort, SimpleCallback simpleCallback);
}
