package com.valtevik.notifications.connection;

import com.valtevik.notifications.IClient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * In case of an activation it tryes to connect to the server. In case
 * of de-activation it will disconnect after a timer is done.
 *
 */
public class IdleClient implements IActiveStateNotifier {
  /**
   * Logger for logging.
   */
  private static final Logger log = LoggerFactory.getLogger(IdleClient.class);
  /**
   * A timer that will kill the socket client connection.
   */
  private final Timer disconnectTimer;
  /**
   * The client used for communication with the server.
   */
  private IClient client;

  /**
   * Constructor.
   *
   * @param idleTime
   *          The time after the client will disconnect.
   */
  public IdleClient(IClient client, int idleTime) {
    // The timer is created but not started. Only an inactive state starts it.
    this.client = client;
    disconnectTimer = new Timer(idleTime, new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        log.debug("client disconnect timer exceded -> disconnect now...");
        // Fires once after idleTime milliseconds without a new active state. Stopping it keeps an
        // idle client from being asked to disconnect again on every period.
        client.disconnect();
        disconnectTimer.stop();
      }
    });
  }

  @Override
  public void activeStateChanged(boolean active) {
    log.debug("client stateChanged event received to {} ", active ? "active" : "inactive");
    // A failed connect is only logged. The timer is still stopped, so a later inactive state can
    // schedule the disconnect again.
    if (active) {
      // connect now
      if (!client.isConnected()) {
        try {
          client.connect();
        } catch (Exception e) {
          log.error(e.getMessage(), e);
        }
      }

      disconnectTimer.stop();
    } else {
      // Both branches leave the timer running. restart on a stopped timer begins a full idle
      // period, and start on a running timer leaves its countdown as it is, so repeated inactive
      // events do not postpone the disconnect.
      if (!disconnectTimer.isRunning()) {
        disconnectTimer.restart();
      } else {
        disconnectTimer.start();
      }
    }
  }
}
