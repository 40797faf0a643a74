package com.valtevik.notifications.listeners;

import java.util.List;

import com.valtevik.notifications.SubscribeStatus;

/**
 * Told of the result of a subscription.
 */
public interface ISubscribeCallback {

  /**
   * @param status The subscription status.
   * @param failedTopics The topics that were not subscribed.
   */
  void callback(SubscribeStatus status, List<String> failedTopics);
}
