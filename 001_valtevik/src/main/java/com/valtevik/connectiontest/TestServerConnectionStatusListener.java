package com.valtevik.connectiontest;

/*
 * The listener responsible for implementing test connection status updates.
 */
public interface TestServerConnectionStatusListener {

	/**
	 * Updates the status from test server connection.
	 * 
	 * @param status The status.
	 * @param temporaryStatus <code>true</code> if the status is temporary and should not be kept.
	 * @param icon Optional icon.
	 * @param renderStatus <code>true</code> to render the status into the dialog's status
	 * area, <code>false</code> otherwise. Used usually just for the last status to be rendered
	 * not for any intermediate status.
	 */
	void updateTestConnectionStatus(String status, boolean temporaryStatus, String icon, boolean renderStatus);

	/**
	 * Start test server connection.
	 */
	void startTestServerConnection();
	
	/**
	 * End test server connection.
	 */
	void endTestServerConnection(TestServerConnectionInfo connectionInfo);
}
