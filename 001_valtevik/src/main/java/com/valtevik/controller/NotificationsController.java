/*
 * Keeps one shared connection to the notifications server and tracks which topic listener is
 * subscribed for each task ID. initNotifications must run first: it stores the request handler and
 * builds the client through createNotificationsClient. It then reacts to connection events,
 * subscribing the user's task-list topic on connect and clearing the task map on any other event.
 * handleNotifications, add and remove subscribe and unsubscribe per-task topics, keyed by task ID
 * in topicsListeners. Server messages, refused subscriptions and connection changes go to every
 * registered NotificationsControllerListener, and getRealTimeUpdatesStatus times a subscribe plus
 * ping round trip.
 */
package com.valtevik.controller;

import com.valtevik.connection.NotificationsServerRequestsHandler;
import com.valtevik.connection.ServerRequestHandlerUtil;
import com.valtevik.connection.User;
import com.valtevik.features.FeatureKeys;
import com.valtevik.features.FeatureToggle;
import com.valtevik.notifications.INotificationsSubscriber;
import com.valtevik.notifications.NotificationsSubscriber;
import com.valtevik.notifications.SubscribeStatus;
import com.valtevik.notifications.connection.IServerConnectionInfo;
import com.valtevik.notifications.connection.IdleClient;
import com.valtevik.notifications.connection.ProxyWithAuthInfo;
import com.valtevik.notifications.connection.jwt.ITokenProvider;
import com.valtevik.notifications.connection.socket.ISocket;
import com.valtevik.notifications.connection.socket.SocketFactory;
import com.valtevik.notifications.listeners.IClientConnectionListener;
import com.valtevik.notifications.listeners.IMessageListenerCollapsable;
import com.valtevik.notifications.listeners.ISubscribeCallback;
import com.valtevik.notifications.listeners.ITopicListener;
import com.valtevik.tasks.ReviewContributeTasksPluginExtension;
import com.valtevik.tasks.view.task.RemoteTask;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.exml.workspace.api.standalone.proxy.ProxyConnectionInfo;
import ro.sync.exml.workspace.api.standalone.proxy.ProxyDetailsProvider;

/**
 * Controller for communication with the notifications server. Manages
 * subscriptions to the plugin's notification topics.
 *
 */
public class NotificationsController {

  /**
   * Class logger.
   */
  private static final Logger log = LoggerFactory.getLogger(NotificationsController.class);

  /**
   * The namespace used to connect for the plugin.
   */
  private static final String NAMESPACE = "/reviewer";

  /**
   * The path used to connect for the plugin.
   */
  private static final String NOTIFICATIONS_PATH = "/notifications";

  /**
   * The length of the prefix 'task' used in computing the task ID from the intended topic for the task
   * (Review - 'taskMAINIDUSER1234567890').
   */
  private static final int TASK_TOPICS_PREFIX_SIZE = 4;

  /**
   * How long the status check waits for the answer to the subscribe request and for the ping.
   */
  private static final long STATUS_CHECK_TIMEOUT_MILLISEC = 10000;

  /**
   * Handler for communication with the server.
   */
  private NotificationsServerRequestsHandler serverRequestsHandler;

  /**
   * Notifications client.
   */
  private INotificationsSubscriber notificationsClient;

  /**
   * Created in initNotifications around the same notifications client and null before that, which
   * activeStateChanged checks.
   */
  private IdleClient idleClient;

  /**
   * Informations for subscribe.
   */
  private Map<String, ITopicListener> topicsListeners;

  // Listeners notified about connection changes and received messages.
  private List<NotificationsControllerListener> listeners = new ArrayList<>();
  
  /**
   * Callback to be called when subscribing topics.
   */
  private final ISubscribeCallback callback = new ISubscribeCallback() {
	@Override
	public void callback(SubscribeStatus status, List<String> failedTopics) {
      if (log.isDebugEnabled()) {
        log.debug("Subscribe listener(s) status {}", status);
        if (status != SubscribeStatus.SUCCESSFULL) {
          log.debug("Cannot add listener(s) for \"{}\". Message : {}", failedTopics, status);
        }
      }

      // SUCCESSFULL needs no action. NOT_ALLOWED passes only the refused topics to the listeners
      // and keeps the connection. Every other status drops the whole connection through
      // disconnect.
      switch (status) {
        case SUCCESSFULL:
          break;
        case NOT_ALLOWED:
          handleNotAllowedCallback(failedTopics);
          break;
        default:
          disconnect();
      }

    }
  };

  /**
   * The unique instance.
   */
  private static NotificationsController instance = null;

  /**
   * @return the unique instance.
   */
  public static synchronized NotificationsController getInstance() {
    // Created lazily; the method is synchronized so concurrent first calls cannot build two
    // controllers, each registering its own shutdown hook.
    if (instance == null) {
      instance = new NotificationsController();
    }
    return instance;
  }

  /**
   * Private constructor.
   */
  private NotificationsController() {
    // Closes the server connection when the JVM exits; if no client was ever created, disconnect
    // only logs.
    Runtime.getRuntime().addShutdownHook(new Thread() {
      @Override
      public void run() {
        disconnect();

      }
    });
  }

  /**
   * Remove the notification for the current opened task.
   */
  public ITopicListener remove(String taskID) {
    ITopicListener listener = null;
    // Nothing is removed before initNotifications or while disconnected: the map entry is kept and
    // null is returned.
    if (topicsListeners != null && isConnected()) {
      // Keys are task IDs, the same ones add and handleNotifications store, so removing an entry
      // also lets handleNotifications subscribe that task again later.
      listener = topicsListeners.remove(taskID);
      if (listener != null && notificationsClient != null) {
        notificationsClient.unsubscribeTopicListener(listener);
      }
      
      
      if (log.isDebugEnabled()) {
        log.debug("Remove notifications for task id : {}", taskID);
        if(listener != null) {
          log.debug(" messageListener : {} removed from local list and unsubscribed", listener.getTopic());
        }else {
          log.debug("Topic listener null!");
        }
      }
    }
    return listener;
  }

  /**
   * Subscribes the given topic listener and records it for the given task,
   * if we are connected to the server.
   * 
   * @param topicListener The topic listener to subscribe.
   * @param taskId The ID of the task.
   */
  public void add(ITopicListener topicListener, String taskId) {

    // When not connected, the listener is neither subscribed nor recorded, so the caller must add
    // it again after reconnecting.
    if (isConnected()) {
      try {
        notificationsClient.subscribeTopicListener(topicListener, callback);
        // Recorded only after subscribeTopicListener returns without throwing; the subscribe
        // outcome itself arrives later through callback.
        topicsListeners.put(taskId, topicListener);
      } catch (Exception e) {
        log.error(e.getMessage(), e);
      }
    }

  }

  /**
   * @return <code>true</code> if we are connected to server
   */
  public boolean isConnected() {
    return notificationsClient != null && notificationsClient.isConnected();
  }

  /**
   * Disconnect from Notifications server.
   */
  public void disconnect() {
    if (log.isDebugEnabled()) {
      log.debug("Disconnected from Notifications.");
    }
    // Clearing the field makes isConnected false and keeps later calls away from the closed
    // client; repeated calls only log.
    if (notificationsClient != null) {
      notificationsClient.disconnect();
      notificationsClient = null;
    }
  }

  /**
   * @param serverRequestsHandler the servers requests handler
   * 
   * @throws URISyntaxException When server URL is invalid.
   * @throws IOException When we cannot connect to server.
   */
  public void initNotifications(NotificationsServerRequestsHandler serverRequestsHandler) throws URISyntaxException, IOException {

    // Must be stored before createNotificationsClient runs, because its connection info reads the
    // server URL from this field.
    this.serverRequestsHandler = serverRequestsHandler;
    // A fresh map on each call drops any task entries from an earlier initialization.
    topicsListeners = new HashMap<>();

    notificationsClient = createNotificationsClient(serverRequestsHandler);

    idleClient = new IdleClient(this.notificationsClient, 10*60*1000);
    
    notificationsClient.addConnectionListener(new IClientConnectionListener() {
      @Override
      public void stateChanged(ConnectionEvent event) {
        // On connect, listeners are told first and then the user's task-list topic is subscribed;
        // a refused subscription or a thrown error closes the connection.
        if(event == ConnectionEvent.CONNECTED) {
          log.debug("Connected to notifications server so stop timer...");
          handleConnected();
          
          if (notificationsClient != null) {
            try {
              notificationsClient.subscribeTopicListener(new ITopicListener() {
                
                @Override
                public void call(Object... args) {
                  handleMessageOnUserTasksTopic(args);
                }
                
                @Override
                public String getTopic() {
                  return "userTasks" + serverRequestsHandler.getUserId().orElse(null);
                }
              }, new ISubscribeCallback() {
                @Override
                public void callback(SubscribeStatus status, List<String> failedTopics) {

                  if (status != SubscribeStatus.SUCCESSFULL) {
                    log.error("Subscribe to tasksList topic falied with status: {}", status);

                    disconnect();
                  }
                }
              });
            } catch (Exception e) {
              log.error("Subscribe to tasksList topic failed " + e.getMessage(), e);

              disconnect();
            }
            
          }
        } else {
          // Any non-CONNECTED event empties the task map, so the next handleNotifications call
          // creates and subscribes listeners for all of its tasks again.
          topicsListeners.clear();
          handleDisconnected();
        }

      }
    });

    // NOT rely on connection listener so start timer
    idleClient.activeStateChanged(true);

  }

  /**
   * Builds the client from connection info whose URL and proxy are read from the server request
   * handler each time they are asked for; jwtProvider goes straight to the subscriber. A
   * URISyntaxException is logged and rethrown, while other failures while opening the socket are
   * only logged.
   */
  public INotificationsSubscriber createNotificationsClient(ITokenProvider jwtProvider) throws URISyntaxException {

    final IServerConnectionInfo serverConnectionInfo = new IServerConnectionInfo() {

      @Override
      public String getUrl() {
        // Throws IllegalStateException when the handler has no server URL.
        return serverRequestsHandler.getConnectionServerUrl().orElseThrow(IllegalStateException :: new);
      }

      @Override
      public String getPath() {
        return NOTIFICATIONS_PATH;
      }

      @Override
      public String getNamespace() {
        return NAMESPACE;
      }

      @Override
      public ProxyWithAuthInfo getProxy() {
        // Stays null, meaning no proxy, when the workspace reports none for the server URL or when
        // any step below throws; such errors are only logged as warnings.
        ProxyWithAuthInfo toReturn = null;

        try {
          ProxyDetailsProvider proxyProvider = ReviewContributeTasksPluginExtension.getPluginWorkspaceAccess()
              .getProxyDetailsProvider();
          URL serverUrl = new URL(serverRequestsHandler.getConnectionServerUrl().orElseThrow(IllegalStateException :: new));
          ProxyConnectionInfo proxyInfo = proxyProvider.getProxyConnectionInfo(serverUrl);
          if (proxyInfo != null) {
            // The proxy host name is resolved here, so an unknown host ends in the catch block and
            // yields no proxy.
            InetSocketAddress adress = new InetSocketAddress(InetAddress.getByName(proxyInfo.getHost()),
                proxyInfo.getPort());
            toReturn = new ProxyWithAuthInfo(Proxy.Type.HTTP, adress, proxyInfo.getUsername(), proxyInfo.getPassword());
          }
        } catch (Exception e) {
          log.warn(e.getMessage(), e);
        }
        return toReturn;
      }
    };

    ISocket socket = null;
    try {
      socket = ServerRequestHandlerUtil.openServerConnection(new ServerRequestHandlerUtil.URLConnectionExecutor<ISocket>() {
        @Override
        public ISocket openServerConnetion() throws URISyntaxException {

          // An empty Optional from the factory becomes a URISyntaxException carrying the server
          // URL, so it takes the rethrow path below.
          return SocketFactory.getSocket(serverConnectionInfo, false, true, true)
              .orElseThrow(() -> new URISyntaxException(serverConnectionInfo.getUrl(), "Failed to create a socket."));
        }
      });

    } catch (URISyntaxException e) {
      log.error(e.getMessage(), e);

      throw e;
    } catch (Exception e) {
      log.error(e.getMessage(), e);
    }

    return new NotificationsSubscriber(socket, jwtProvider);
  }

  /**
   * Forwards the active state to the idle client when real time notifications are enabled.
   * 
   * @param active <code>true</code> if the client is active.
   */
  public void activeStateChanged(boolean active) {
    // Ignored before initNotifications and while the real-time notifications feature is off;
    // initNotifications itself activates the idle client without this feature check.
    if (idleClient != null && FeatureToggle.isEnabled(FeatureKeys.REAL_TIME_NOTIFICATIONS)) {
      idleClient.activeStateChanged(active);
    }

  }

  /**
   * Handle notifications for a list of tasks
   * 
   */
  public void handleNotifications(List<RemoteTask> tasks) {
    if (log.isDebugEnabled()) {
      log.debug("Handle notifications for task : {}", tasks);
    }
    // Needs only a created client, not a live connection, plus the feature toggle; errors are
    // logged, not thrown.
    if (notificationsClient != null && FeatureToggle.isEnabled(FeatureKeys.REAL_TIME_NOTIFICATIONS)) {
      try {
        ArrayList<ITopicListener> topicListeners = new ArrayList<>();

        attachNotificationListenersForTasks(tasks, topicListeners);

        if (log.isDebugEnabled()) {
          log.debug("Subscribe tasks : {}", topicListeners);
        }
        
        // All new task topics go out in one subscribe request that reports through the shared
        // callback.
        if (!topicListeners.isEmpty()) {
          notificationsClient.subscribeTopicsListeners(topicListeners, callback);
          for (ITopicListener l : topicListeners) {
            // The key is the topic without its four-character "task" prefix, e.g. "task42" gives
            // "42", the same ID that attachNotificationListenersForTasks checks and remove takes.
            topicsListeners.put(l.getTopic().substring(TASK_TOPICS_PREFIX_SIZE) , l);
          }
        }
      } catch (Exception e) {
        log.error(e.getMessage(), e);
      }
    }

  }

  /**
   * Creates a notification listener for each task.
   * 
   * @param tasks Tasks list.
   * @param topicListeners Create listeners list.
   */
  private void attachNotificationListenersForTasks(List<RemoteTask> tasks, ArrayList<ITopicListener> topicListeners) {
    // Tasks whose ID is already mapped are skipped, so repeated calls with the same list subscribe
    // each task only once until a disconnect event clears the map.
    for (RemoteTask rt : tasks) {
      final String id = rt.getID();
      if (!topicsListeners.containsKey(id)) {
        // Messages arrive in callFinal rather than call, and only the task ID is forwarded, not
        // the message arguments.
        topicListeners.add(new IMessageListenerCollapsable(10000) {

          @Override
          public String getTopic() {
            return "task" + id;
          }

          @Override
          public void callFinal(Object... args) {
            if (log.isDebugEnabled()) {
              log.debug("Message received for task {}", id);
            }
            handleMessageOnTaskTopic(id);

          }
        });
      }
    }
  }

  /**
   * Subscribes to the ping topic of the current user and measures the time
   * needed to subscribe and, on success, the time until the ping message is received.
   * 
   * @param currentUser The current user, if any.
   */
  public RealTimeUpdatesStatusInfo getRealTimeUpdatesStatus(Optional<User> currentUser) throws Exception {
    // When not connected, the result comes back untouched, with a null status and both times 0.
    RealTimeUpdatesStatusInfo realTimeUpdatesStatus = new RealTimeUpdatesStatusInfo();
    if (isConnected()) {
      CountDownLatch subscribeLatch = new CountDownLatch(1);
      CountDownLatch messageLatch = new CountDownLatch(1);
      // The subscribe callback may run on another thread, so the status comes back through an
      // AtomicReference that is set before the latch is counted down.
      AtomicReference<SubscribeStatus> subscribeStatus = new AtomicReference<>();

      ITopicListener pingTopic = new ITopicListener() {
        @Override
        public void call(Object... args) {
          // The listener unsubscribes itself after the first ping, so the check leaves no
          // subscription behind.
          messageLatch.countDown();
          notificationsClient.unsubscribeTopicListener(this);
        }

        @Override
        public String getTopic() {
          // Without a current user the topic is just "ping".
          return "ping" + (currentUser.isPresent() ? currentUser.get().getUserId() : "");
        }
      };
      notificationsClient.subscribeTopicListener(pingTopic, (callbackStatus, failedTopics) -> {
        subscribeStatus.set(callbackStatus);
        subscribeLatch.countDown();
      });

      // Blocks the caller for up to STATUS_CHECK_TIMEOUT_MILLISEC; a timeout escapes as
      // TimeoutException instead of producing a result.
      realTimeUpdatesStatus.setSubscribeTime(calculateSubscribeTime(subscribeLatch));
      SubscribeStatus status = subscribeStatus.get();
      realTimeUpdatesStatus.setStatus(status);

      // The response time is measured only after a successful subscribe and otherwise stays 0.
      if (status == SubscribeStatus.SUCCESSFULL) {
        realTimeUpdatesStatus.setResponseTime(calculateResponseTime(messageLatch));
      }

    }
    return realTimeUpdatesStatus;
  }

  private long calculateSubscribeTime(CountDownLatch subscribeLatch) throws InterruptedException, TimeoutException {
    // The subscribe request was sent before this call, so an answer that already arrived gives
    // about 0, and one arriving 120 ms after this point gives 120.
    long now = System.currentTimeMillis();
    // Waits until the server answers the subscribe request, at most STATUS_CHECK_TIMEOUT_MILLISEC.
    if (!subscribeLatch.await(STATUS_CHECK_TIMEOUT_MILLISEC, TimeUnit.MILLISECONDS)) {
      throw new TimeoutException("The notifications server did not answer the subscribe request.");
    }

    return System.currentTimeMillis() - now;
  }

  private long calculateResponseTime(CountDownLatch messageLatch) throws Exception, InterruptedException {
    // The clock starts before the ping is requested, so the result includes the time
    // pingNotificationsClient takes plus the delivery of the ping message.
    long now = System.currentTimeMillis();
    serverRequestsHandler.pingNotificationsClient();
    // Also waits at most STATUS_CHECK_TIMEOUT_MILLISEC for the ping.
    if (!messageLatch.await(STATUS_CHECK_TIMEOUT_MILLISEC, TimeUnit.MILLISECONDS)) {
      throw new TimeoutException("The ping message did not arrive from the notifications server.");
    }

    return System.currentTimeMillis() - now;
  }

  public void addListener(NotificationsControllerListener listener) {
    // Listeners are kept in a plain list, so duplicates are allowed and each registration gets
    // every event, in registration order.
    listeners.add(listener);
  }

  public void removeListener(NotificationsControllerListener listener) {
    listeners.remove(listener);
  }
  
  /**
   * Reached only for NOT_ALLOWED statuses, with the refused topic names exactly as the client
   * reported them.
   */
  private void handleNotAllowedCallback(List<String> notAllowedopicsIds) {
    for (NotificationsControllerListener l : listeners) {
      l.handleNotAllowedCallback(notAllowedopicsIds);
    }
  }

  public void handleDisconnected() {
    for (NotificationsControllerListener l : listeners) {
      l.handleDisconnected();
    }
  }

  public void handleConnected() {
    for (NotificationsControllerListener l : listeners) {
      l.handleConnected();
    }
  }

  public void handleMessageOnUserTasksTopic(Object... args) {
    for (NotificationsControllerListener l : listeners) {
      l.handleMessageOnUserTasksTopic(args);
    }
  }
  
  /**
   * Listeners receive only the task ID, so the varargs of the interface method arrive empty.
   */
  public void handleMessageOnTaskTopic(String taskId) {
    for (NotificationsControllerListener l : listeners) {
      l.handleMessageOnTaskTopic(taskId);
    }
  }

}
