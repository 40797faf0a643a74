/*
 * Drives IdleClient with an IClient that records its state and counts connects, using an idle time
 * of 500. Activity must connect the client only when it is not already connected. Inactivity must
 * disconnect it after the idle time, and a repeated inactive state must not restart that timer.
 * Activity within the idle time must keep the connection. The timing checks rely on real sleeps
 * and wall-clock time.
 */
package com.valtevik.notifications.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import com.valtevik.notifications.IClient;
import com.valtevik.notifications.listeners.IClientConnectionListener;

/**
 * The idle client disconnects after its idle time and connects again on activity.
 */
class IdleClientTest {

  @Test
  void disconnectsAfterTheIdleTimeAndReconnectsOnActivity() throws Exception {
    AtomicBoolean connected = new AtomicBoolean();
    AtomicInteger connects = new AtomicInteger();
    // The connection listener methods do nothing, so only connect, disconnect and isConnected
    // matter here.
    IClient client = new IClient() {
      @Override
      public void connect() {
        connects.incrementAndGet();
        connected.set(true);
      }

      @Override
      public void disconnect() {
        connected.set(false);
      }

      @Override
      public boolean isConnected() {
        return connected.get();
      }

      @Override
      public void addConnectionListener(IClientConnectionListener listener) {
      }

      @Override
      public void removeConnectionListener(IClientConnectionListener listener) {
      }
    };
    // The sleeps and bounds below treat this idle time as milliseconds.
    IdleClient idle = new IdleClient(client, 500);
    idle.activeStateChanged(true);
    // A repeated active state finds the client connected, so the connect count must stay at one.
    idle.activeStateChanged(true);
    assertTrue(connected.get());
    assertEquals(1, connects.get(), "a connected client is not connected again");

    // Inactive, and inactive again later: the second does not postpone the disconnect.
    long start = System.currentTimeMillis();
    idle.activeStateChanged(false);
    // At 400, the idle time of 500 has not yet passed. If the second inactive state restarted the
    // timer, the disconnect would come near 900 and fail the 800 bound.
    Thread.sleep(400);
    idle.activeStateChanged(false);
    assertTrue(connected.get(), "connected until the idle time is over");
    // Polls every 20 ms up to 5 s, so a disconnect that never comes fails the assertion instead of
    // hanging the test.
    while (connected.get() && System.currentTimeMillis() - start < 5000) {
      Thread.sleep(20);
    }
    long idleFor = System.currentTimeMillis() - start;
    assertFalse(connected.get());
    assertTrue(idleFor < 800, "disconnected after the first inactive state's idle time, took " + idleFor);

    idle.activeStateChanged(true);
    // Asserted at once, so reconnecting on activity must happen synchronously.
    assertTrue(connected.get(), "activity connects again");

    // Activity within the idle time keeps the connection.
    idle.activeStateChanged(false);
    idle.activeStateChanged(true);
    // Waiting 800 outlasts the idle time of 500, so a disconnect scheduled by the previous
    // inactive state would have run had activity not cancelled it.
    Thread.sleep(800);
    assertTrue(connected.get());
  }
}
