package com.valtevik.tasks.controller;

import com.valtevik.notifications.SubscribeStatus;

/**
 * Models a particular subscription status information.
 */
public class RealTimeUpdatesStatusInfo {
	/**
	 * Status.
	 */
	private SubscribeStatus status;
	/**
	 * Last subscribe time.
	 */
	private long subscribeTime;
	/**
	 * The response time.
	 */
	private long responseTime;
	
	/**
	 * @return The response time.
	 */
	public long getResponseTime() {
	  return responseTime;
	}

	/**
   * @return The subscribe time.
   */
	public long getSubscribeTime() {
    return subscribeTime;
  }

	/**
	 * @return The status.
	 */
  public SubscribeStatus getStatus() {
    return status;
  }

  /**
   * @param status The status to set.
   */
  public void setStatus(SubscribeStatus status) {
    this.status = status;
  }

  /**
   * @param subscribeTime The subscribe time to set.
   */
  public void setSubscribeTime(long subscribeTime) {
    this.subscribeTime = subscribeTime;
  }

  /**
   * @param responseTime The response time to set.
   */
  public void setResponseTime(long responseTime) {
    this.responseTime = responseTime;
  }
}
