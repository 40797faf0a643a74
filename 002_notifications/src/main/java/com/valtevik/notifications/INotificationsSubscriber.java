package com.valtevik.notifications;

import java.util.List;

import com.valtevik.notifications.listeners.ISubscribeCallback;
import com.valtevik.notifications.listeners.ITopicListener;

/**
 * A client that subscribes listeners to topics of the notifications server.
 */
public interface INotificationsSubscriber extends IClient {

  /**
   * Subscribes a listener to its topic.
   * 
   * @param listener The topic listener.
   * @param callback Told whether the subscription succeeded.
   * 
   * @throws Exception When the subscription cannot be requested.
   */
  void subscribeTopicListener(ITopicListener listener, ISubscribeCallback callback) throws Exception;

  /**
   * Subscribes the listeners to their topics in one request.
   * 
   * @param listeners The topic listeners.
   * @param callback Told whether the subscription succeeded.
   * 
   * @throws Exception When the subscription cannot be requested.
   */
  void subscribeTopicsListeners(List<ITopicListener> listeners, ISubscribeCallback callback) throws Exception;

  /**
   * Unsubscribes the listener from its topic.
   * 
   * @param listener The topic listener.
   */
  void unsubscribeTopicListener(ITopicListener listener);
}
