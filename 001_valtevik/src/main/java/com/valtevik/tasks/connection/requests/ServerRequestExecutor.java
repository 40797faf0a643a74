package com.valtevik.tasks.connection.requests;

import com.valtevik.connection.operation.OperationType;
import com.valtevik.connection.operation.exception.ServerOperationException;
import com.valtevik.connection.operation.exception.ServerRequestException;

import java.net.HttpURLConnection;

import org.apache.http.HttpEntity;

/**
 * Interface for executing server requests.
 * 
 *
 */
public interface ServerRequestExecutor {
	
	/**
	 * Create a connection against the given server Request URL, with method type, posting the required entity
	 * 
	 * @param connectionURLString
	 * @param type
	 * @param outEntity
	 * @param imposedReadTimeout
	 * @param operationType 
	 * 
	 * @return HttpURLConnection
	 * 
	 * @throws ServerRequestException
	 */
	HttpURLConnection openConnection(String connectionURLString, ConnectionType type, HttpEntity outEntity, Integer imposedReadTimeout, OperationType operationType) throws ServerRequestException;
	
	/**
	 * Use the opened connection and get the response
	 * 
	 * @param connectionURLString
	 * @param type
	 * @param requestMessageEntity 
	 * @param imposedReadTimeout
	 * @param operationType 
	 * 
	 * @return The response of the request.
	 * 
	 * @throws ServerRequestException
	 */
	String getRequestResponse(String connectionURLString, ConnectionType type, HttpEntity requestMessageEntity, Integer imposedReadTimeout, OperationType operationType) throws ServerRequestException;

	/**
	 * Build the request URL
	 * 
	 * @param relativeRequestURL
	 * @return The full request URL.
	 * @throws ServerOperationException 
	 */
	String getServerRequestURL(String relativeRequestURL) throws ServerOperationException;

}
