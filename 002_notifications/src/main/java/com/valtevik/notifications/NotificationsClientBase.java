package com.valtevik.notifications;

import com.valtevik.notifications.connection.jwt.ITokenProvider;
import com.valtevik.notifications.connection.socket.ISocket;
import com.valtevik.notifications.listeners.IClientConnectionListener;

import io.socket.emitter.Emitter;
import io.socket.engineio.client.EngineIOException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides the basic functionality for the <code>Subscriber</code> and <code>Sender</code> clients:<br>
 * 1. Connect, disconnect, add connection listeners;<br>
 * 2. Check if is connected or not.
 */
class NotificationsClientBase implements IClient {

  /**
   * Logger for logging.
   */
  private static final Logger log = LoggerFactory.getLogger(NotificationsClientBase.class);

  /**
   * The interface with the socket.
   */
  protected final ISocket socket;
  
  /**
   * The list of clients listeners.
   */
  private final List<IClientConnectionListener> connectionListeners;
  
  /**
   * The provider of authentication and authorization tokens.
   */
  protected final ITokenProvider tokenProvider;
  
  /**
   * Keep this as array because it will be passed to the listeners and 
   * they must have the value at the point when they are called.
   */
  private final AtomicBoolean[] authenticated = new AtomicBoolean[]{null}; 

  /**
   * Constructor.
   * 
   * @param socket {@link #socket}.
   * @param tokenProvider {@link #tokenProvider}
   */
  public NotificationsClientBase(ISocket socket, final ITokenProvider tokenProvider) {
    // Copy-on-write so the socket event threads can iterate the listeners while other threads add
    // or remove them, without a ConcurrentModificationException.
    this.connectionListeners = new CopyOnWriteArrayList<IClientConnectionListener>();
    
    this.socket = socket;
    this.tokenProvider = tokenProvider;
    
    // Error listeners are attached before the connect handler, so a failed connection is logged
    // even when debug logging is off.
    attachError();
    
    // The debug listeners are registered only if debug was enabled when this object was built;
    // enabling debug later adds no event logging.
    if (log.isDebugEnabled()) {
      attachDebug();
    }
    
    /**
     * When connected to the WebSocket server we try to authenticate it
     * using the <code>tokenProvider</code>. If the client is not authenticated
     * then will receive will the unauthorized message and we disconnect the socket.
     */
    socket.on("connect", new Emitter.Listener() {
      @Override
      public void call(Object... args) {
        log.debug("Connected to notifications server. Try to authenticate now.");
        
        // Reset on every connect, so isConnected() stays false until the server answers this
        // session's authenticate request.
        authenticated[0] = null;

        //Here we retrieve the authentication token that the client will send to the WebSocket server
        String token = null;

        // A provider failure is logged and handled like a missing token, so the connect callback
        // never throws into the socket thread.
        try {
          token = tokenProvider.getAuthenticationToken();
        } catch (Exception e) {
          log.error(e.getMessage(), e);
        }

        if (token == null) {
          // if there is no token then disconnect now
          log.error("Cannot retrieve authentication token. Automatically disconnect now.");
          // With no token the server could never authenticate this socket, so the connection is
          // dropped instead of staying half open.
          NotificationsClientBase.this.disconnect();
        } else {
          try {
            JSONObject tokenJsonObject = new JSONObject();
            tokenJsonObject.putOpt("token", token);

            socket.emit("authenticate", tokenJsonObject);
          } catch (JSONException e) {
            log.error(e.getMessage(), e);
            // A token that cannot be wrapped in JSON is recorded as a failed authentication, while
            // the socket itself stays connected.
            authenticated[0] = new AtomicBoolean(false);
          }
        }
      }
    });

    socket.on("unauthorized", new Emitter.Listener() {
      @Override
      public void call(Object... args) {
        /**
         * We have a fatal error. The connection is disconnected automatically
         * from the WebSocket server. The token of the authentication must be
         * changed in order to reestablish the connection.
         */
        socket.disconnect();
        // Set after the disconnect call, so from now on isConnected() reports false until the next
        // connect resets the flag.
        authenticated[0] = new AtomicBoolean(false);
      }
    });

    //In this listener we report that the connection with the server is completed.
    socket.on("authenticated", new Emitter.Listener() {
      @Override
      public void call(Object... args) {
        // The flag is set before the listeners are notified, so a listener that calls
        // isConnected() from stateChanged already sees true.
        authenticated[0] = new AtomicBoolean(true);
        for (IClientConnectionListener l : NotificationsClientBase.this.connectionListeners) {
          l.stateChanged(IClientConnectionListener.ConnectionEvent.CONNECTED);
        }
      }
    });

    /**
     * In disconnect listener we report that the connection is closed.
     * The disconnection can be initiated from the server, caused by
     * network lost or by server shutdown.
     */
    socket.on("disconnect", new Emitter.Listener() {
      @Override
      public void call(Object... args) {
        // Sent on every socket disconnect, even one that was never authenticated, so listeners may
        // get DISCONNECTED without an earlier CONNECTED.
        for (IClientConnectionListener l : NotificationsClientBase.this.connectionListeners) {
          l.stateChanged(IClientConnectionListener.ConnectionEvent.DISCONNECTED);
        }
      }
    });
  }

  /**
   * Connects to the server, unless it is already connected.
   */
  @Override
  public void connect() {
    log.debug("try to connect to notifications server");

    // Being connected here also requires authentication, so a socket that is open but not yet
    // authenticated is asked to connect again.
    if (!isConnected()) {
      socket.connect();
    } else {
      log.warn("tried to connect to the notifications server when it was already connected!");
    }
  }

  /**
   * Shortcut for the socket emit.
   *
   * @param topic
   *          The first argument of the socket emit.
   * @param args
   *          Rest of arguments send to the server.
   */
  void emit(String topic, Object... args) {
    // The varargs array is passed on whole, so the topic is followed by the caller's arguments and
    // any Ack, in the order given.
    socket.emit(topic, args);
  }

  /**
   * Disconnects clientConnection from the server.
   */
  @Override
  public void disconnect() {
    log.debug("disconnect from server");
    socket.disconnect();
  }

  /**
   * Add a listener for the connection manager about connection events change.
   * 
   * @param listener
   *          The listener to be added.
   */
  @Override
  public void addConnectionListener(IClientConnectionListener listener) {
    log.debug("add connection listener");
    this.connectionListeners.add(listener);
  }

  /**
   * Remove connection state listener from the list.
   * 
   * @param listener
   *          The listener that must be removed.
   */
  @Override
  public void removeConnectionListener(IClientConnectionListener listener) {
    log.debug("remove connection listener");
    this.connectionListeners.remove(listener);
  }
  
  /**
   * Checks whether the session with the server is connected .<br>
   * Is connected if: socket != null && is_socket_connected && authenticated.
   * 
   * @return <code>true</code> if is connected <code>false</code> otherwise.
   * 
   * @see com.valtevik.notifications.IClient#isConnected()
   */
  @Override
  public boolean isConnected() {
    
    // All three must hold: a null flag means authentication has not been answered yet and counts
    // as not connected.
    boolean toReturn = socket != null && socket.isConnected()
        && authenticated[0] != null && authenticated[0].get();
    
    if (log.isTraceEnabled()) {
      log.trace(
          String.format("isConnected: %s = socket_not_null(%s) && socket_is_connected(%s) && authenticated(%s) ", 
              toReturn, 
              socket != null, 
              socket != null && socket.isConnected(), 
              authenticated[0] == null ? null : authenticated[0].get()));
    }
    
    return toReturn;
  }
  
  /**
   * Attach debug listener for the given mList of events.
   */
  public void attachDebug() {
    String[] debugEvents = new String[]{ 
        "connect", "disconnect", "authenticated"};
    
    // Each event gets its own listener, added beside the functional listeners registered in the
    // constructor, not in their place.
    for (final String event : debugEvents) {
        this.socket.on(event, new Emitter.Listener() {
          @Override
          public void call(Object... args) {
            logEvent(event, false, args);
          }
        });
    }
  }
    
  /**
   * Attach error listener for the given mList of events.
   */
  public void attachError() {
    String[] criticalEvents = new String[]{ 
        "connect_error", "unauthorized"
    };
    
    for (final String event : criticalEvents) {
        this.socket.on(event, new Emitter.Listener() {
          @Override
          public void call(Object... args) {
            logEvent(event, true, args);
          }
        });
    }
  }
  
  /**
   * Log the given event that happen.
   * 
   * @param event  Event name.
   * @param isError The event is error.
   * @param args The Arguments to log
   */
  private void logEvent(String event, boolean isError, Object[] args) {
    // One log line is written per argument; an event that arrives with no arguments logs nothing
    // at all.
    for (Object arg : args) {
      
      StringBuilder sb = new StringBuilder();
      Exception ex = null;
      sb.append("Socket " + (isError ? "error" : "") + " event: \"").append(event).append("\", socket-id \"").append(this.socket.getId()).append("\"");
      if (arg instanceof Exception) {
        ex = (Exception) arg;
        if (arg instanceof EngineIOException) {
          sb.append(" EngineIOException: \"").append(ex.getMessage()).append("\" ");
          EngineIOException e=(EngineIOException)arg;
          sb.append(" code: \"").append(e.code).append("\" transport: \"").append(e.transport + "\"");  
        } else {
          sb.append(" Exception: \"").append(ex.getMessage()).append("\" ");
        }       
      } else {
        sb.append(arg);
      }
      
      
      // A certificate path failure is fatal, so the client disconnects instead of letting the
      // socket keep retrying the handshake.
      if (isError && ex != null) {
        if (ex.getCause() != null 
            && ex.getCause() instanceof SSLHandshakeException
            && ex.getCause().getMessage() != null
            && ex.getCause().getMessage().contains("unable to find valid certification path to requested target")) {
          log.error("Invalid server certificate. " + ex, ex);
          // This disconnect runs from inside the socket's own error callback.
          disconnect();
        } else {
          log.error(sb.toString(), ex);
        }
      } else {
        // Non-error events are logged at debug level, with a null exception when the argument was
        // not an Exception.
        log.debug(sb.toString(), ex);
      }
      
    }
  }
}
