package com.valtevik.notifications.connection.socket;

import com.valtevik.notifications.connection.ConnectionUtil;
import com.valtevik.notifications.connection.IServerConnectionInfo;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.io.IOException;
import java.net.Proxy;
import java.net.URISyntaxException;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The helper class for creating a socket with given options.
 */
public class SocketFactory {

  /**
   * Logger
   */
  private static final Logger log = LoggerFactory.getLogger(SocketFactory.class);

  /**
   * Constructor.
   */
  private SocketFactory() {
    // Just a util class here.
  }

  /**
   * Gets the socket from the given server information. It will resolve directions (redirects), will force a new connection,
   * and will try web-socket transport.
   * 
   * @param serverInfo The server information.
   * 
   * @return A socket instance.
   */
  public static Optional<ISocket> getSocket(IServerConnectionInfo serverInfo) {
    // Defaults: a receiver, redirects resolved, and websocket upgrade allowed.
    return getSocket(serverInfo, false, true, true);
  }

  /**
   * Gets the socket from the given server information.
   * 
   * @param serverInfo The server information.
   * @param isSender <code>true</code> if the client is a sender.
   * @param resolveRedirects <code>true</code> if want to resolved the redirections, <code>false</code> otherwise.
   * @param upgrade <code>true</code> if want to try web-socket transport, <code>false</code> if want already lock-down a long-pooling transport.
   * 
   * @return A socket instance.
   */
  public static Optional<ISocket> getSocket(
      IServerConnectionInfo serverInfo, 
      boolean isSender, 
      boolean resolveRedirects, 
      boolean upgrade) {
    return getSocket(serverInfo, isSender, resolveRedirects, upgrade, null);
  }
  /**
   * Gets the socket from the given server information.
   * 
   * @param serverInfo The server information.
   * @param isSender <code>true</code> if the client is a sender.
   * @param resolveRedirects <code>true</code> if want to resolved the redirections, <code>false</code> otherwise.
   * @param upgrade <code>true</code> if want to try web-socket transport, <code>false</code> if want already lock-down a long-pooling transport.
   * @param overrideOptions For overriding other default options.
   * 
   * @return A socket instance.
   */
  public static Optional<ISocket> getSocket(
      IServerConnectionInfo serverInfo, 
      boolean isSender, 
      boolean resolveRedirects, 
      boolean upgrade,
      Consumer<IO.Options> overrideOptions) {
    Optional<ISocket> toReturn = Optional.empty();

    try {
      String serverUrl = serverInfo.getUrl();
      if (resolveRedirects) {
        // Resolving first lets the socket connect straight to the final host, because redirects
        // are resolved once here, before the socket URL is built. The slash form is kept so the
        // namespace joins the same way.
        serverUrl = ConnectionUtil.resolveUrlLocation(serverUrl);
      }
      // The namespace goes into the URL, while the server path goes into options.path. For
      // example, path "/n" gives "/n/socket.io".
      String url = serverUrl + serverInfo.getNamespace();

      IO.Options options = new IO.Options();
      options.path = serverInfo.getPath() + "/socket.io"; 
      options.upgrade = upgrade;

      // Long polling needs a read time longer than the ping interval.
      OkHttpClient.Builder pollingBuilder = new OkHttpClient.Builder()
          .readTimeout(30, TimeUnit.SECONDS);
      // Only the polling client gets the longer read timeout. The websocket client keeps OkHttp
      // defaults.
      OkHttpClient.Builder wsBuilder = new OkHttpClient.Builder();

      if (serverInfo.getProxy() != null) {
        // Each client gets its own Proxy built from the same type and address, so polling and
        // websocket go through the same proxy.
        pollingBuilder.proxy(new Proxy(serverInfo.getProxy().type(), serverInfo.getProxy().address()));
        wsBuilder.proxy(new Proxy(serverInfo.getProxy().type(), serverInfo.getProxy().address()));

        if (serverInfo.getProxy().getUser() != null) {
          Authenticator proxyAuthenticator = new Authenticator() {
            @Override
            public Request authenticate(Route route, Response response) throws IOException {
              // The password is read again on every challenge, so later changes to the proxy info
              // are picked up. A null password becomes empty because Credentials.basic is given a
              // non-null string.
              String proxyPass = serverInfo.getProxy().getPass();
              if (proxyPass == null) {
                proxyPass = "";
              }
              String credential = Credentials.basic(serverInfo.getProxy().getUser(), proxyPass);
              return response.request().newBuilder().header("Proxy-Authorization", credential)
                  .build();
            }
          };
          pollingBuilder.proxyAuthenticator(proxyAuthenticator);
          wsBuilder.proxyAuthenticator(proxyAuthenticator);
        }
      }

      // The polling client serves as the HTTP call factory, and a separate client is used for
      // websocket frames.
      options.callFactory = pollingBuilder.build();

      options.webSocketFactory = wsBuilder.build();

      if (isSender) {
        // Marks this connection as a sender in the handshake query. Receivers send no query.
        options.query = "sender";
      }

      // A new Manager is made for each socket, so sockets to the same URL do not share or close
      // each other's connection.
      options.forceNew = true;

      if (overrideOptions != null) {
        // Runs last so the caller can replace any default set above, including the factories and
        // the query.
        overrideOptions.accept(options);
      }

      // Actual initialization.
      Socket socketIo = IO.socket(url, options);
      toReturn = Optional.of(new ISocket() {
        @Override
        public ISocket on(String topic, Emitter.Listener listener) {
          socketIo.on(topic, listener);
          return this;
        }

        @Override
        public void off(String topic) {
          socketIo.off(topic);
        }

        @Override
        public void emit(String topic, Object... args) {
          socketIo.emit(topic, args);
        }

        @Override
        public void disconnect() {
          socketIo.disconnect();
        }

        @Override
        public void connect() {
          socketIo.connect();
        }

        @Override
        public boolean isConnected() {
          return socketIo != null && socketIo.connected();
        }

        @Override
        public void off(String topic, Emitter.Listener fn) {
          socketIo.off(topic, fn);
        }

        @Override
        public String getId() {
          return socketIo.id();
        }
      });
    } catch (URISyntaxException | IOException e) {
      log.warn(e.getMessage(), e);
    }
    return toReturn;
  }
}
