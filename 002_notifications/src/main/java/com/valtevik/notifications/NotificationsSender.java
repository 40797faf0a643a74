package com.valtevik.notifications;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valtevik.notifications.connection.jwt.ITokenProvider;
import com.valtevik.notifications.connection.socket.ISocket;

import io.socket.client.Ack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides an interface that allow for third party addons to send message through the 
 * Web-Socket server.On the other side, the web-socket server will send message to third party addons 
 * that subscribed for a specific location.
 * <br><br>
 * The communication is based on a topic. The <code>Sender</code> send the message to a specific topic
 * to a socket node that re-send it to all clients subscribed to the same topic.
 * <br><br>
 * For example: If we have the LocationTopic that consist of userName and the resource path:{@link LocationTopic}
 * then the client(<code>Sender</code>) must send the message to the topic:<br>
 * 
 * LocationTopic topic = new LocationTopic("userNameA", "path/to/resource");<br><br>
 * 
 * This message will be send to all clients listening at the same topic, the topic that consist
 * by username and path of the resource according to the constructor of the <code>LocationTopic</code>
 * 
 * This object can receive messages from the server but does not send it forward
 * to the topics listeners from the Web-Socket.
 *
 */
public class NotificationsSender extends NotificationsClientBase implements INotificationsSender {
  
  /**
   * Logger for logging.
   */
  private static final Logger log = LoggerFactory.getLogger(NotificationsSender.class);
  
  /**
   * Server send message event.
   */
  private static final String SEND_EVENT = "send";
  
  /**
   * Constructor.
   * 
   * @param socket {@link #socket}.
   * @param tokenProvider {@link #tokenProvider}
   */
  public NotificationsSender(ISocket socket, ITokenProvider tokenProvider) {
    super(socket, tokenProvider);
  }

  /**
   * Send a message through the Web-Socket server to all clients,
   * that are registered as a subscribers to the specific message topic.
   * <br><br>
   * This message is passed to server through the topic.
   * 
   * @param topic The topic of the message.
   * 
   * @param message Object transformed into JSON string.
   * @throws JsonProcessingException 
   * 
   * @see com.valtevik.notifications.INotificationsSender#sendMessage(java.lang.String, java.lang.Object)
   */
  @Override
  public void sendMessage(String topic, Object message) throws JsonProcessingException {
    // The message is serialized here, so a JsonProcessingException is thrown before anything is
    // emitted.
    String jsonMessage = new ObjectMapper().writeValueAsString(message);
    sendMessage(topic, jsonMessage);
  }
  
  /**
   * Send a message through the Web-Socket server to all clients,
   * that are registered as a subscribers to the specific message topic.
   * <br><br>
   * This message is passed to server through the topic.
   * 
   * @param topic The topic of the message.
   * 
   * @param message Object transformed into JSON string.
   * @param serverResponse Object that handle the response that the server can send
   * for the given request.
   * @throws JsonProcessingException 
   * 
   * @see com.valtevik.notifications.INotificationsSender#sendMessage(java.lang.String, java.lang.Object, com.valtevik.notifications.IServerResponseHandler)
   */
  @Override
  public void sendMessage(String topic, Object message, IServerResponseHandler serverResponse) throws JsonProcessingException {
    String jsonMessage = new ObjectMapper().writeValueAsString(message);
    sendMessage(topic, jsonMessage, serverResponse);
  }

  /**
   * Send a message through the Web-Socket server to all clients,
   * that are registered as a subscribers to the specific message topic.
   * <br><br>
   * This message is passed to server through the topic.
   * 
   * @param topic The topic of the message.
   * 
   * @param message The JSON string message.
   * 
   * @see INotificationsSender#sendMessage(String, String)
   */
  @Override
  public void sendMessage(String topic, String message) {
    // A null handler means the message is sent without an Ack and the server's reply is ignored.
    sendMessage(topic, message, null);
  }

  /**
   * Send a message through the Web-Socket server to all clients,
   * that are registered as a subscribers to the specific message topic.
   * <br><br>
   * This message is passed to server through the topic.
   * 
   * @param topic The topic of the message.
   * 
   * @param message The JSON string message.
   * @param serverResponse Object that handle the response that the server can send
   * for the given request.
   * 
   * @see INotificationsSender#sendMessage(String, String, IServerResponseHandler)
   */
  @Override
  public void sendMessage(String topic, String message, final IServerResponseHandler serverResponse) {
    log.debug("send message to topic \"{}\"", topic);
    
    if (serverResponse == null) {
      // The topic and the JSON text go out as separate arguments of the "send" event, the topic
      // first.
      emit(SEND_EVENT, topic, message);
    } else {
      // The Ack sits last in the argument list, where the socket library expects an
      // acknowledgement callback.
      emit(SEND_EVENT, topic, message, new Ack() {
        @Override
        public void call(Object... args) {
          // The handler gets the server's acknowledgement: none, or true, means the message was
          // accepted; anything else is the server's error or rejection.
          Object response = args != null && args.length > 0 ? args[0] : null;
          serverResponse.serverResponse(response == null || Boolean.TRUE.equals(response), response);
        }
      });
    }
  }
}
