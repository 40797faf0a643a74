/*
 * Sends HTTP requests through a new ServerUrlConnectionBuilderImpl per call, with the one shared
 * AuthenticationInfoManager given both as the builder's context and as its bearer token source. It
 * also builds full request URLs from the server URL that manager holds in use. getRequestResponse
 * opens a connection through openConnection, reads the body and then disconnects that connection.
 */
package com.valtevik.tasks.connection.requests;

import com.valtevik.connection.ServerRequestHandlerUtil;
import com.valtevik.connection.operation.OperationType;
import com.valtevik.connection.operation.exception.ServerOperationException;
import com.valtevik.connection.operation.exception.ServerRequestException;
import com.valtevik.ui.MessagesProvider;

import java.net.HttpURLConnection;
import java.util.Optional;

import org.apache.http.HttpEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Responsible to executing server requests, using the given authentication governor
 * 
 *
 */
public class ServerRequestExecutorImpl implements ServerRequestExecutor {
	
	@SuppressWarnings("unused")
	private static final Logger log = LoggerFactory.getLogger(ServerRequestExecutorImpl.class);

	private AuthenticationInfoManager authenticationManager;
	
	/**
	 * Constructor
	 * 
	 * @param authenticationManager
	 */
	public ServerRequestExecutorImpl(AuthenticationInfoManager authenticationManager) {
		this.authenticationManager = authenticationManager;
	}
	
	@Override
	public String getServerRequestURL(String relativeRequestURL) throws ServerOperationException {
		// An absent or empty server URL throws, so callers get no URL until a server URL is set on
		// the manager.
		Optional<String> serverURL = authenticationManager.getServerUrlInUse();
		if (serverURL.isPresent() && !serverURL.get().isEmpty()) {
			String serverUrlValue = serverURL.get();
			if (serverUrlValue.endsWith("/")) {
				serverUrlValue = serverUrlValue.substring(0, serverUrlValue.length() - 1);
			}
			return serverUrlValue + relativeRequestURL;
		} else {
			throw new ServerOperationException(OperationType.CONNECT, MessagesProvider.getInstance().getMessage("exception_server_url_not_set"));
		}
	}
	
	@Override
	public HttpURLConnection openConnection(String connectionURLString, ConnectionType type, HttpEntity outEntity, Integer imposedReadTimeout, OperationType operationType) throws ServerRequestException {	
		ServerUrlConnectionBuilderImpl builder = new ServerUrlConnectionBuilderImpl(authenticationManager).setMethod(type)
				.setEntity(outEntity).setBearerTokenSupplier(authenticationManager);
		// A null timeout leaves the builder's default in place; callers pass null to mean the
		// default read timeout.
		if (imposedReadTimeout != null)
			builder.setTimeout(imposedReadTimeout);
		return builder.openConnection(connectionURLString, operationType);
	}
	
	@Override
	public String getRequestResponse(String requestURL, ConnectionType type, HttpEntity entity, Integer imposedReadTimeout,
			OperationType operationType) throws ServerRequestException {
		HttpURLConnection con = openConnection(requestURL, type, entity, imposedReadTimeout, operationType);
		String response = null;
		try {		
			response = ServerRequestHandlerUtil.getResponseFromConnection(con);
		} catch (final Exception e) {
			// Any exception while reading the body is wrapped with the operation type, so callers
			// only handle ServerRequestException subtypes.
			throw new ServerOperationException(operationType, e);
		} finally {
			// Runs on success and on failure, so the connection is released even when reading
			// throws.
			con.disconnect();
		}
		return response;
	}

}
