package com.valtevik.tasks.controller;

import com.valtevik.controller.NotificationsController;
import com.valtevik.controller.RealTimeUpdatesStatusInfo;
import com.valtevik.notifications.SubscribeStatus;
import com.valtevik.tasks.ReviewContributeTasksPlugin;
import com.valtevik.tasks.connection.requests.ServerAuthenticationManager;
import com.valtevik.tasks.ui.MessagesProvider;

import java.text.MessageFormat;
import java.util.Optional;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides connection status.
 */
public class ServerStatusProvider {
  /**
   * Logger for logging.
   */
  private static final Logger log = LoggerFactory.getLogger(ServerStatusProvider.class);
  /**
   * Line separator.
   */
  private static final String NEW_LINE = "\n";
  /**
   * The manager for connection. 
   */
  private ServerAuthenticationManager serverAuthenticationManager;
  /**
   * Provides real time status.
   */
  private NotificationsController controller;
  /**
   * Provides periodical status status.
   */
  private Supplier<Boolean> periodicalUpdatesStateProvider;

  /**
   * Constructor.
   * 
   * @param controller                  Provides real time status.
   * @param serverAuthenticationManager The manager for connection. 
   * @param periodicalUpdatesStateProvider    Periodical connection status provider.
   */
  public ServerStatusProvider(
      NotificationsController controller,
      ServerAuthenticationManager serverAuthenticationManager,
      Supplier<Boolean> periodicalUpdatesStateProvider) {
    this.controller = controller;
    this.serverAuthenticationManager = serverAuthenticationManager;
    this.periodicalUpdatesStateProvider = periodicalUpdatesStateProvider;
  }
  
  /**
   * Provides the connection status.
   * 
   * @return The connection status.
   */
  public String getConnectionStatus() {
    // The text is rebuilt on each call, so it always shows the current connection and subscription
    // state.
    StringBuilder connectionStatus = new StringBuilder();
    
    // Plugin version, server address and update mode are listed only while connected; otherwise a
    // single prompt to connect is returned.
    if (serverAuthenticationManager.isConnected()) {
      connectionStatus.append(getPluginVersionStatus());
      connectionStatus.append(NEW_LINE);
      connectionStatus.append(getServerAddressStatus());
      connectionStatus.append(NEW_LINE);
      // Two line breaks leave a blank line between the server details and the update status.
      connectionStatus.append(NEW_LINE);
      connectionStatus.append(getUpdatesFromServerStatus());
    } else {
      connectionStatus.append(getServerNotConnectedStatus());
    }

    return connectionStatus.toString();
  }
  
  
  /**
   * Provides the address of the Content Fusion server.
   * 
   * @return The server address.
   */
  private String getServerAddressStatus() {
    Optional<String> serverUrl = serverAuthenticationManager.getServerUrlInUse();
    // Called only from the connected branch, where a server URL is expected; an empty Optional
    // would make get() throw NoSuchElementException.
    return MessagesProvider.getInstance().getMessage("server_address") + ": " + serverUrl.get();
  }
  
  /**
   * Provides the status of the current plugin version.
   * 
   * @return The plugin version status.
   */
  private String getPluginVersionStatus() {
    return MessageFormat.format(
        MessagesProvider.getInstance().getMessage("plugin_version"),
        ReviewContributeTasksPlugin.getInstance().getDescriptor().getVersion());
  }
  
  /**
   * Provides the message received when Oxygen is not connected to a Content Fusion server.
   * 
   * @return The message received when Oxygen is not connected to a Content Fusion server.
   */
  private String getServerNotConnectedStatus() {
    // The product name is passed as the single message argument, so the message key must contain a
    // {0} placeholder.
    return MessageFormat.format(
        MessagesProvider.getInstance().getMessage("please_connect_message"),
        "Oxygen Content Fusion");
  }
  
  /**
   * Provides the status of how Oxygen is notified about changes.
   * 
   * @return the status of how Oxygen is notified about changes.
   */
  private String getUpdatesFromServerStatus() {
    String updatesStatus;
    // Periodical updates take priority over the real time connection: when they are on, the
    // controller state is not checked.
    if (periodicalUpdatesStateProvider.get()) {
      updatesStatus = getPeriodicalUpdatesStatus();
    } else {
      // Without periodical updates, a disconnected controller means no notifications reach the
      // editor, so updates are reported as off.
      if (controller.isConnected()) {
        updatesStatus = getRealTimeUpdatesStatus();
      } else {
        updatesStatus = getUpdatesOffStatus();
      }
    }

    return updatesStatus.toString();
  }
  
  /**
   * Provides the message received when the notifications are off.
   * 
   * @return the message received when the notifications are off.
   */
  private String getUpdatesOffStatus() {
    return MessageFormat.format(
        MessagesProvider.getInstance().getMessage("updates_from_server"),
        MessagesProvider.getInstance().getMessage("off"));
  }

  /**
   * Provides the real time notifications status.
   * 
   * @return the real time notifications status.
   */
  private String getRealTimeUpdatesStatus() {
    // The mode line is written first so that it still appears when querying the subscription
    // details fails.
    StringBuilder realTimeUpdatesStatus = new StringBuilder();
    realTimeUpdatesStatus.append(
        MessageFormat.format(
            MessagesProvider.getInstance().getMessage("updates_from_server"), 
            MessagesProvider.getInstance().getMessage("real_time")));
    try {
      // Any exception here is logged and shown to the user instead of propagating, so the status
      // text is always produced.
      RealTimeUpdatesStatusInfo realTimeUpdatesInfo = controller.getRealTimeUpdatesStatus(serverAuthenticationManager.getUser());
      updateStausWithRealTimeStatusInfo(realTimeUpdatesStatus, realTimeUpdatesInfo);
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      updateStatusWithExceptionDetails(realTimeUpdatesStatus, e);
    }

    return realTimeUpdatesStatus.toString();
  }

  /**
   * If it receive the status info correctly the provider will append the status.
   * Info about the subscription or an error message.
   * 
   * @param realTimeUpdatesStatus   The notification status.
   * @param realTimeUpdatesInfo     The controller response.
   */
  private void updateStausWithRealTimeStatusInfo(
      StringBuilder realTimeUpdatesStatus, 
      RealTimeUpdatesStatusInfo realTimeUpdatesInfo) {
    SubscribeStatus status = realTimeUpdatesInfo.getStatus();
    // Timings are shown only for a successful subscription; any other status is printed as an
    // error after the troubleshooting hint.
    if (status == SubscribeStatus.SUCCESSFULL) {
      realTimeUpdatesStatus.append(NEW_LINE);
      realTimeUpdatesStatus.append(
          MessageFormat.format(
              MessagesProvider.getInstance().getMessage("subscribe_took"), 
              realTimeUpdatesInfo.getSubscribeTime()));
      realTimeUpdatesStatus.append(NEW_LINE);
      realTimeUpdatesStatus.append(
          MessageFormat.format(
              MessagesProvider.getInstance().getMessage("message_received_in"), 
              realTimeUpdatesInfo.getResponseTime()));
    } else {
      realTimeUpdatesStatus.append(NEW_LINE);
      realTimeUpdatesStatus.append(MessagesProvider.getInstance().getMessage("fail_to_troubleshoot"));
      realTimeUpdatesStatus.append(NEW_LINE);
      realTimeUpdatesStatus.append(
          MessageFormat.format(
              MessagesProvider.getInstance().getMessage("subscribe_request_error_message"),
              status));
    }
  }

  /**
   * If the status asking could not be completed, it uses the exception message.
   * 
   * @param realTimeUpdatesStatus     The notification status.
   * @param e                         The exception that prevented to get the status info.
   */
  private void updateStatusWithExceptionDetails(StringBuilder realTimeUpdatesStatus, Exception e) {
    realTimeUpdatesStatus.append(NEW_LINE);
    realTimeUpdatesStatus.append(MessagesProvider.getInstance().getMessage("fail_to_troubleshoot"));
    realTimeUpdatesStatus.append(NEW_LINE);
    // The exception message may be null, in which case StringBuilder appends the text "null".
    realTimeUpdatesStatus.append(e.getMessage());
  }
  
  /**
   * Provides the periodical notifications status.
   * 
   * @return the periodical notifications status.
   */
  private String getPeriodicalUpdatesStatus() {
    return MessageFormat.format(
        MessagesProvider.getInstance().getMessage("updates_from_server"),
        MessagesProvider.getInstance().getMessage("periodical"));
  }
}
