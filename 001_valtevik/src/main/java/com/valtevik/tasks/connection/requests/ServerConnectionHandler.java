package com.valtevik.tasks.connection.requests;

import com.valtevik.connection.operation.OperationType;
import com.valtevik.connection.operation.exception.ServerOperationException;
import com.valtevik.connection.operation.exception.ServerRequestException;

import java.net.HttpURLConnection;

import org.apache.http.HttpEntity;

/**
 * 
 *Creates connections with server and gives the results of the requests.
 *
 *
 */
public interface ServerConnectionHandler {
	/**
	 * Returns the HttpURLConnection after the request to the url was made.
	 * */
	public HttpURLConnection openConnection(final String url, ConnectionType type, HttpEntity entity, Integer connectionTimeout, OperationType operationType,boolean setKeepAlive) throws ServerRequestException;
	/**
	 * Returns the final url to prepare the request.
	 * */
	public String getServerRequestURL(final String endpoint)
			throws ServerOperationException;
	/**
	 * Returns the response body of the request.
	 * */
	public String getRequestResponse(final String requestURL,
			final ConnectionType requestType, final HttpEntity entityData,
			final Integer connectionTimeout, final OperationType operationType)
			throws ServerRequestException;
}
