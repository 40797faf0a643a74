package com.valtevik.notifications.listeners;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A topic listener that can be collapsed with the other listeners but the latest message is important.
 * Examples: topic used for tracking doc changes.
 *
 */
public abstract class IMessageListenerCollapsable implements ITopicListener {
  /**
   * Logger.
   */
  private static final Logger log = LoggerFactory.getLogger(IMessageListenerCollapsable.class);
  /**
   * The time that we decide as being enough to wait in order to consider that any message will be received
   * on this topic. This a as we are in the situation of no response. Just because a server will restart we will
   * lose a certain message. We can have maximum {@link #inactivityTime} length of time that we are loosing a really important info.
   */
  private final int inactivityTime;
  /**
   * A timer used for each type of message/topic.
   */
  private Timer timer;
  /**
   * The last call arguments ({@link #call(Object...)}.
   */
  private Object[] callArgs;
  /**
   * The time (in milliseconds) of the last call for the callback.
   */
  private long lastCall = 0l;

  /**
   * Constructor.
   * 
   */
  public IMessageListenerCollapsable(int interval) {
    this.inactivityTime = interval;

    // Fires once, callArgs read only when it fires, so a burst of trivial messages yields one
    // callFinal with the latest arguments.
    timer = new Timer(interval, new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // After this the next call will be started immediately
        lastCall = System.currentTimeMillis();
        callFinal(callArgs);
      }
    });
    timer.setRepeats(false);
  }

  /**
   * Calls the final method {@link #callFinal(Object...)}. It allways will be called and it will not be triggered
   * twice on same interval of time (inactive time).
   */
  public final void call(Object... args) {
    // Messages that carry a first argument are passed on at once and never collapsed. Only empty
    // or null-first messages are throttled.
    boolean isTrivial = args == null || args.length == 0 || args[0] == null;
    log.debug("Message received on topic: \"{} \". Trivial: {}", getTopic(), isTrivial);
    if (!isTrivial) {
      callFinal(args);
    } else {
      callArgs = args;

      // We are using at the same time a time based and also a timer.
      // The timer (being a single one) will collapse the messages that are received into a small time
      // and based on the event based inactivity, we try to understand if we are doing the call in the case
      // when things are slow during inactivity or in the case when the inactivity is just randomness.
      // Anyway the event based is the critical point here.
      if (!timer.isRunning() && System.currentTimeMillis() - lastCall > inactivityTime) {
        lastCall = System.currentTimeMillis();
        callFinal(callArgs);
      } else {
        timer.restart();
      }
    }
  }

  /**
   * The effective call that will allways try to do the job on given time.
   * 
   * @param args The arguments given.
   */
  public abstract void callFinal(Object... args);
}
