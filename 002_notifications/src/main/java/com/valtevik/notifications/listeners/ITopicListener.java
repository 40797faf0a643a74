package com.valtevik.notifications.listeners;

import io.socket.emitter.Emitter;

/**
 * Listens to the messages of one topic.
 */
public interface ITopicListener extends Emitter.Listener {

  /**
   * @return The topic.
   */
  String getTopic();
}
