// Stands in for the collaboration server: its socket.io notifications (namespace /reviewer).
package com.valtevik.stub.server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Base64;
import java.util.Map;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIONamespace;
import com.corundumstudio.socketio.SocketIOServer;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * The socket.io server: authenticates sockets with the notifications authentication token,
 * subscribes them to the topics their authorization token allows and publishes the state's
 * notifications to the topic rooms.
 */
class Notifications {

  private final ServerState state;
  private SocketIOServer server;
  private int port;

  Notifications(ServerState state) {
    this.state = state;
  }

  /**
   * Starts on a free port (the same one when started again) and takes over the state's publisher.
   */
  @SuppressWarnings("rawtypes")
  void start() throws IOException {
    if (port == 0) {
      try (ServerSocket free = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
        port = free.getLocalPort();
      }
    }
    Configuration config = new Configuration();
    config.setHostname("127.0.0.1");
    config.setPort(port);
    config.getSocketConfig().setReuseAddress(true);
    config.setContext("/notifications/socket.io");
    config.setPingInterval(20000);
    server = new SocketIOServer(config);
    SocketIONamespace namespace = server.addNamespace("/reviewer");

    namespace.addEventListener("authenticate", Map.class, (client, data, ack) -> {
      String userId;
      synchronized (state) {
        userId = state.notificationTokens.get(data.get("token"));
      }
      if (userId != null) {
        client.set("userId", userId);
        client.sendEvent("authenticated");
      } else {
        client.sendEvent("unauthorized", Map.of("message", "Unknown token"));
      }
    });

    // Ack: nothing = success, else a code: "3" unknown token, "4" unreadable, "5" nothing allowed.
    namespace.addEventListener("subscribe", String.class, (client, jwt, ack) -> {
      boolean issued;
      synchronized (state) {
        issued = state.authorizationTokens.contains(jwt);
      }
      String code = null;
      if (!issued) {
        code = "3";
      } else {
        try {
          JsonNode payload = ServerState.MAPPER.readTree(Base64.getUrlDecoder().decode(jwt.split("[.]")[1]));
          payload.path("allowed").forEach(topic -> client.joinRoom(topic.asText()));
          if (payload.path("allowed").isEmpty()) {
            code = "5";
          }
        } catch (IOException | RuntimeException e) {
          code = "4";
        }
      }
      if (ack.isAckRequested()) {
        if (code == null) {
          ack.sendAckData();
        } else {
          ack.sendAckData(code);
        }
      }
    });

    namespace.addEventListener("unsubscribe", String.class, (client, topic, ack) -> {
      client.leaveRoom(topic);
      if (ack.isAckRequested()) {
        ack.sendAckData();
      }
    });

    namespace.addMultiTypeEventListener("send", (client, args, ack) -> {
      state.publisher.accept(args.get(0), args.get(1));
      if (ack.isAckRequested()) {
        ack.sendAckData();
      }
    }, String.class, String.class);

    server.start();
    state.publisher = (topic, arg) -> namespace.getRoomOperations(topic).sendEvent(topic, arg);
  }

  void stop() {
    if (server != null) {
      server.stop();
      server = null;
    }
  }

  /**
   * @return The number of sockets subscribed to the topic, 0 when stopped.
   */
  int subscribers(String topic) {
    return server == null ? 0 : server.getNamespace("/reviewer").getRoomOperations(topic).getClients().size();
  }

  /**
   * @return The socket server's URL, "http://127.0.0.1:port/".
   */
  String getUrl() {
    return "http://127.0.0.1:" + port + "/";
  }
}
