package com.valtevik.notifications;

import com.fasterxml.jackson.core.JsonProcessingException;

/**
 * A client that sends messages on topics of the notifications server.
 */
public interface INotificationsSender {

  /**
   * Sends an object, serialized as JSON, on a topic.
   * 
   * @param topic The topic.
   * @param message The message.
   * 
   * @throws JsonProcessingException When the message cannot be serialized.
   */
  void sendMessage(String topic, Object message) throws JsonProcessingException;

  /**
   * Sends an object, serialized as JSON, on a topic.
   * 
   * @param topic The topic.
   * @param message The message.
   * @param serverResponse Told when the server answered.
   * 
   * @throws JsonProcessingException When the message cannot be serialized.
   */
  void sendMessage(String topic, Object message, IServerResponseHandler serverResponse) throws JsonProcessingException;

  /**
   * Sends a JSON text on a topic.
   * 
   * @param topic The topic.
   * @param message The message.
   */
  void sendMessage(String topic, String message);

  /**
   * Sends a JSON text on a topic.
   * 
   * @param topic The topic.
   * @param message The message.
   * @param serverResponse Told when the server answered.
   */
  void sendMessage(String topic, String message, IServerResponseHandler serverResponse);
}
