package com.valtevik.notifications;

import java.util.List;

import com.valtevik.notifications.listeners.ISubscribeCallback;
import com.valtevik.notifications.listeners.ITopicListener;

/**
 * A subscription made: the listeners and the callback told of its result.
 */
class SubscribeRequest {

  /**
   * The subscribed listeners.
   */
  final List<ITopicListener> listeners;

  /**
   * The subscription callback.
   */
  final ISubscribeCallback callback;

  /**
   * @param listeners The subscribed listeners.
   * @param callback The subscription callback.
   */
  SubscribeRequest(List<ITopicListener> listeners, ISubscribeCallback callback) {
    // The list reference is stored as given, not copied, so later changes the caller makes to it
    // show here.
    this.listeners = listeners;
    this.callback = callback;
  }
}
