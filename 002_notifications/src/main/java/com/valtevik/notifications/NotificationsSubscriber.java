package com.valtevik.notifications;

import com.valtevik.notifications.connection.jwt.AuthorizationPayload;
import com.valtevik.notifications.connection.jwt.ITokenProvider;
import com.valtevik.notifications.connection.socket.ISocket;
import com.valtevik.notifications.listeners.IClientConnectionListener;
import com.valtevik.notifications.listeners.ISubscribeCallback;
import com.valtevik.notifications.listeners.ITopicListener;

import io.socket.client.Ack;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides an interface that allows third party addons to receive message 
 * from the Web-Socket server. The communication is based on a topic. 
 * 
 * The <code>Subscriber</code> subscribes to the server using a
 * specific topic to a socket that dispatch the message to corresponding clients
 * that subscribed for the specific topic. 
 * <br><br>
 * For example: If we have the LocationTopic that consist of userName and the resource path:{@link LocationTopic}
 * then the client(<code>Subscriber</code>) will be notified about changes made at the same topic that consist
 * by username and path of the resource according to the constructor of the <code>LocationTopic</code>
 * <br><br>
 * <code>Subscriber</code> can receive messages from the server but does not send it forward
 * to the topics listeners from the Web-Socket.
 *
 */
public class NotificationsSubscriber extends NotificationsClientBase implements INotificationsSubscriber {
  /**
   * Logger for logging.
   */
  private static final Logger log = LoggerFactory.getLogger(NotificationsSubscriber.class);
  
  /**
   * All clients with callbacks waiting a server response. 
   * This list is cleand after disconnect.
   */
  private final List<SubscribeRequest> listenersListWithCallbacks;
  
  /**
   * Constructor.
   * 
   * @param socket {@link #socket}.
   * @param tokenProvider {@link #tokenProvider}
   */
  public NotificationsSubscriber(ISocket socket, ITokenProvider tokenProvider) {
    super(socket, tokenProvider);
    // Created after super() runs, so base listeners are already in place but cannot see this list.
    this.listenersListWithCallbacks =  new CopyOnWriteArrayList<SubscribeRequest>();
    // Registered in the constructor, so the pending requests are cleared on any disconnect,
    // including one started by the server.
    this.addConnectionListener(new IClientConnectionListener() {
      @Override
      public void stateChanged(ConnectionEvent event) {
        if (event == ConnectionEvent.DISCONNECTED) {
          listenersListWithCallbacks.clear();
        }
      }
    });
  }
  
  /**
   * Subscribes to a topic and is notified about messages that are sent
   * for this specific topic.
   * 
   * @param listener The listener to be added. 
   * @param callBack The callBack that is called when:<br>
   * 1. When the listener has been registered and is ready to receive
   * messages from the server. <br>
   * 2. When: <br>
   * - not allowed to subscribe to the registered listener ; <br>
   * - not authorized; <br>
   * - expired tokens, invalid or cannot validate tokens(this is a severe error, please check your server side configuration or contact support).<br>
   *
   * @see com.valtevik.notifications.INotificationsSubscriber#subscribeTopicListener(com.valtevik.notifications.listeners.ITopicListener, com.valtevik.notifications.listeners.ISubscribeCallback)
   */
  @Override
  public void subscribeTopicListener(final ITopicListener listener, final ISubscribeCallback callBack) 
      throws EmptyListException, SubscribeException, IOException, Exception {
    // The list wrapper is mutable, since the same list is kept in the subscribe requests stored
    // later.
    subscribeTopicsListeners(
        new ArrayList<ITopicListener>(
            Arrays.asList(listener)), callBack);
  }
  
  /**
   * Subscribes a list of listeners that provides a topic to listen (see TopicListener objects)
   * and is notified about messages that are sent for listened topics.
   * 
   * @param listeners The list of the listeners to listen to.
   * @param callback  A callback that will notify the client when the client are subscribed to server and are ready to listen to
   * the server.
   *
   * @see com.valtevik.notifications.INotificationsSubscriber#subscribeTopicsListeners(java.util.List, com.valtevik.notifications.listeners.ISubscribeCallback)
   */
  @Override
  public void subscribeTopicsListeners(final List<ITopicListener> listeners, final ISubscribeCallback callback) 
      throws Exception {
    
      try {
        if (listeners == null || listeners.isEmpty()) {
          // Caught by the block below, logged, and rethrown to the caller.
          throw new EmptyListException();
        }
        
        final Map<String, ITopicListener> listenersMap = new HashMap<String, ITopicListener>();
        final List<String> topicsList = new ArrayList<String>(listeners.size());
        for (ITopicListener listener : listeners) {
          topicsList.add(listener.getTopic());
          // If two listeners share a topic, the later one wins in the map, but both topics stay in
          // topicsList.
          listenersMap.put(listener.getTopic(), listener);
        }
        
        if (log.isDebugEnabled()) {
          log.debug("try to subscribe topicListeners : \"" + Arrays.asList(topicsList) + "\"");
        }
        
        // The authorization token must list every requested topic as either allowed or denied; the
        // size check below enforces that.
        String token = tokenProvider.getAuthorizationToken(topicsList.toArray(new String[]{}));
        AuthorizationPayload payload = AuthorizationPayload.readPayload(token);
        
        int allowedSize = payload.getAllowed() == null ? 0 : payload.getAllowed().size();
        int deniedSize = payload.getDenied() == null ? 0 : payload.getDenied().size();
        
        // With 2 listeners, 1 allowed and 1 denied pass this check; 1 allowed and 0 denied make a
        // SubscribeException.
        if ((allowedSize + deniedSize) !=  listeners.size()) {
          String message = String.format(
              "Wrong token. The number of allowed and denided topics must be equal to the number of listeners. AllowedSize: %s, DeniedSize: %s, Listeners: %s", allowedSize, deniedSize, listeners.size());
          log.debug(message);
          throw new SubscribeException(message);
        }

        
        final List<String> deniedTopics = payload.getDenied();
        final boolean notAllowedTopics = deniedTopics != null && !deniedTopics.isEmpty();

        if (log.isDebugEnabled() && notAllowedTopics) {
          log.debug("The token say that the client is not allowed to listen to:\"" + payload.getDenied() + "\"");
        }
        
        List<String> allowedTopicsList = payload.getAllowed();
        if (allowedTopicsList != null && allowedTopicsList.size() != 0) {
          // The subscribe is emitted only when at least one topic is allowed; denied topics are
          // reported back in the same callback.
          emit("subscribe", token, new Ack() {
            @Override
            public void call(Object... args) {
              //if we have any server messages/responses
              final String errCode = args != null && args.length > 0 ? (String) args[0] : null;
              final SubscribeStatus serverStatus = SubscribeStatus.get(errCode);
              
              if (log.isDebugEnabled()) {
                log.debug("Subscribe server status : " + serverStatus);
              }
              
              if (serverStatus == SubscribeStatus.SUCCESSFULL) {
                
                //Register listeners to the corresponding topics and topics to the list of topics that tracks client internally
                for (ITopicListener listener : listenersMap.values()) {
                  // A request is added once per distinct topic, each one holding the whole
                  // listener list and the callback.
                  listenersListWithCallbacks.add(new SubscribeRequest(listeners, callback));
                  // An earlier registration of this listener is removed first, so a new subscribe
                  // does not make it fire twice; other listeners of the topic stay.
                  socket.off(listener.getTopic(), listener);
                  socket.on(listener.getTopic(), listener);
                }
                
                //Give to the client application the result from the server
                //must be: not allowed or allowed, but without exceptions
                callback.callback(notAllowedTopics ? SubscribeStatus.NOT_ALLOWED : SubscribeStatus.SUCCESSFULL, 
                    notAllowedTopics ? deniedTopics : null);
              } else {
                  // When the server rejects the request, every requested topic is reported, the
                  // allowed ones included.
                  callback.callback(serverStatus, topicsList);
              }
            }
          });
        } else if (notAllowedTopics){
          // Here nothing is emitted to the server and the callback runs at once on the calling
          // thread.
          callback.callback(SubscribeStatus.NOT_ALLOWED, topicsList);
        } else {
          log.error("Wrong authorization token. Empty allowed and not allowed topics lists.");
          throw new SubscribeException();
        }
      } catch (Exception e) {
        log.error(e.getMessage(), e);
        throw e;
      }
  }
  
  /**
   * Unsubscribe a listener from provided topic.
   * 
   * @param listener The listener to be unsubscribed.
   *  
   * @see com.valtevik.notifications.INotificationsSubscriber#unsubscribeTopicListener(com.valtevik.notifications.listeners.ITopicListener)
   */
  @Override
  public void unsubscribeTopicListener(final ITopicListener listener) {
    if (log.isDebugEnabled() && listener != null) {
      log.debug("unsubscribe topic listener \"" + listener.getTopic() + "\"");
    }
    
    if (listener != null) {
      // Only this listener is removed locally; other handlers on the same topic stay attached.
      socket.off(listener.getTopic(), listener);
      emit("unsubscribe", listener.getTopic(), new Ack() {
        @Override
        public void call(Object... args) {
          // Any Boolean in the acknowledgement is logged as a failure, whatever its value.
          if (args != null && args.length != 0 && args[0] instanceof Boolean) {
            log.error("Unsubscribe from topic failed on the server side.");
          }
        }
      });
    }
  }
  
  /**
   * Disconnects clientConnection from the server and removes subsribed listeners. 
   * This list on the other side is cleaned by the parent class after a disconnect.
   */
  @Override
  public void disconnect() {
    // The base class disconnect may also trigger the DISCONNECTED listener, which clears the same
    // list; clearing it twice does no harm.
    super.disconnect();
    listenersListWithCallbacks.clear();
  }
}
