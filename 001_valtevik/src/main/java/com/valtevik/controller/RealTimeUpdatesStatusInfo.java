package com.valtevik.controller;

import com.valtevik.notifications.SubscribeStatus;

/**
 * Result of a real-time updates check. Times are in milliseconds and stay 0 when not measured.
 */
public class RealTimeUpdatesStatusInfo {

  /**
   * Status of the subscription for server
   */
  private SubscribeStatus status;

  /**
   * The time to subscribe.
   */
  private long subscribeTime;

  /**
   * The time until the notification was received.
   */
  private long responseTime;

  /**
   * 0 unless the subscribe succeeded.
   */
  public long getResponseTime() {
    return responseTime;
  }

  public long getSubscribeTime() {
    return subscribeTime;
  }

  /**
   * null if the client was not connected when the check ran.
   */
  public SubscribeStatus getStatus() {
    return status;
  }

  public void setStatus(SubscribeStatus status) {
    this.status = status;
  }

  public void setSubscribeTime(long subscribeTime) {
    this.subscribeTime = subscribeTime;
  }

  public void setResponseTime(long responseTime) {
    this.responseTime = responseTime;
  }

}
