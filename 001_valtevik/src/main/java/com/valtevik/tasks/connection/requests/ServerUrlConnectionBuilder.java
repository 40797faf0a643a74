package com.valtevik.tasks.connection.requests;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.apache.http.HttpEntity;

/**
 * Interface for building the entity for a connection against a given URL.
 * 
 *
 */
public interface ServerUrlConnectionBuilder {

	/**
	 * Builds a connection
	 * 
	 * @return HttpURLConnection
	 * 
	 * @throws IOException
	 */
	HttpURLConnection build() throws IOException;
	
	/**
	 * Set the path which will be added to the URL string
	 * 
	 * @param path
	 * 
	 * @return ServerUrlConnectionBuilder
	 */
	public ServerUrlConnectionBuilder setPath(String path);
	
	/**
	 * Set the query which will be added to the URL string
	 * 
	 * @param query
	 * 
	 * @return ServerUrlConnectionBuilder
	 */
	public ServerUrlConnectionBuilder setQuery(String query);
	
	
	/**
	 * Set the supported connection method
	 * 
	 * @param connectionType
	 * 
	 * @return ServerUrlConnectionBuilder
	 */
	ServerUrlConnectionBuilder setMethod(ConnectionType connectionType);
	
	/**
	 * Set the entity which will be posted by the connection
	 * 
	 * @param entity
	 * 
	 * @return ServerUrlConnectionBuilder
	 */
	ServerUrlConnectionBuilder setEntity(HttpEntity entity);
	
	/**
	 * Set timeout for the read
	 * 
	 * @param timeoutValue
	 * 
	 * @return ServerUrlConnectionBuilder
	 */
	ServerUrlConnectionBuilder setTimeout(Integer timeoutValue);
	
	/**
	 * Set the bearer token provider.
	 * 
	 * @param bearerTokenSupplier The bearer token provider.
	 * 
	 * @return ServerUrlConnectionBuilder
	 */
	ServerUrlConnectionBuilder setBearerTokenSupplier(BearerTokenProvider bearerTokenSupplier);

}
