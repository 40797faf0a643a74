/*
 * Tests NotificationsSubscriber and NotificationsSender over an in-memory ISocket. Its on and off
 * calls register handlers in one shared Emitter, and its emit only answers a trailing Ack with the
 * current ackArgs. Topic events reach listeners only when the test fires them itself through that
 * Emitter. The token provider builds a three-part token whose middle part is the URL-safe Base64
 * of a JSON object listing the requested topics.
 */
package com.valtevik.notifications;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.valtevik.notifications.connection.jwt.ITokenProvider;
import com.valtevik.notifications.connection.socket.ISocket;
import com.valtevik.notifications.listeners.ITopicListener;

import io.socket.client.Ack;
import io.socket.emitter.Emitter;

/**
 * The subscriber and the sender over a socket that acknowledges each emit with the given arguments.
 */
class NotificationsClientsTest {

  /** The arguments the socket acknowledges with. */
  private Object[] ackArgs = {};

  /** Holds the socket's topic handlers. */
  private final Emitter handlers = new Emitter();

  /**
   * The socket always reports itself connected and never forwards emitted messages to the
   * registered handlers, so sends only produce acknowledgements.
   */
  private final ISocket socket = new ISocket() {
    @Override
    public ISocket on(String topic, Emitter.Listener listener) {
      handlers.on(topic, listener);
      return this;
    }

    @Override
    public void off(String topic) {
      handlers.off(topic);
    }

    @Override
    public void off(String topic, Emitter.Listener listener) {
      handlers.off(topic, listener);
    }

    @Override
    public void emit(String topic, Object... args) {
      // Only an Ack passed as the last argument is answered, and it runs synchronously inside emit
      // with whatever ackArgs holds at that moment.
      if (args.length > 0 && args[args.length - 1] instanceof Ack) {
        ((Ack) args[args.length - 1]).call(ackArgs);
      }
    }

    @Override
    public void connect() {
    }

    @Override
    public void disconnect() {
    }

    @Override
    public boolean isConnected() {
      return true;
    }

    @Override
    public String getId() {
      return "socket";
    }
  };

  private final ITokenProvider tokens = new ITokenProvider() {
    @Override
    public String getAuthenticationToken() {
      return "token";
    }

    @Override
    public String getAuthorizationToken(String... topics) {
      // For the topic task1 the payload is {"allowed":["task1"]}; for the topics a and b it is
      // {"allowed":["a","b"]}.
      String payload = "{\"allowed\":[\"" + String.join("\",\"", topics) + "\"]}";
      // The URL-safe encoder keeps its padding; the parts "h" and "s" are fixed text around the
      // encoded payload.
      return "h." + Base64.getUrlEncoder().encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + ".s";
    }
  };

  @Test
  void aSecondListenerOfATopicLeavesTheFirstSubscribed() throws Exception {
    NotificationsSubscriber subscriber = new NotificationsSubscriber(socket, tokens);
    List<String> received = new ArrayList<>();
    subscriber.subscribeTopicListener(listener("task1", "first", received), (status, failed) -> {});
    subscriber.subscribeTopicListener(listener("task1", "second", received), (status, failed) -> {});

    // The expected list needs both listeners still registered and called in subscription order, so
    // the second subscription must not replace the first.
    handlers.emit("task1", "changed");
    assertEquals(List.of("first", "second"), received);
  }

  @Test
  void theSenderPassesTheServersAcknowledgementOn() {
    NotificationsSender sender = new NotificationsSender(socket, tokens);
    List<Object> responses = new ArrayList<>();
    // ackArgs is still empty here, so the acknowledgement carries no arguments and the handler is
    // expected to get true and null.
    sender.sendMessage("task1", "{}", (success, response) -> responses.add(success + " " + response));
    // Because the ack runs inside emit, this change affects only the second send, which is
    // expected to report false with the argument as response.
    ackArgs = new Object[] {"rejected"};
    sender.sendMessage("task1", "{}", (success, response) -> responses.add(success + " " + response));

    assertEquals(List.of("true null", "false rejected"), responses);
  }

  /**
   * Records its name on every call and ignores the event's arguments.
   */
  private static ITopicListener listener(String topic, String name, List<String> received) {
    return new ITopicListener() {
      @Override
      public void call(Object... args) {
        received.add(name);
      }

      @Override
      public String getTopic() {
        return topic;
      }
    };
  }
}
