package com.valtevik.controller;

import com.google.common.annotations.VisibleForTesting;
import com.valtevik.connection.BrowserOpener;
import com.valtevik.connection.NotificationsServerRequestsHandler;
import com.valtevik.connection.ServerRequestsHandler;
import com.valtevik.connection.User;
import com.valtevik.connection.operation.exception.ServerOperationException;
import com.valtevik.tasks.connection.requests.AuthenticationInfoManager;
import com.valtevik.tasks.connection.requests.ServerAuthenticationManager;
import com.valtevik.tasks.options.OptionTag;
import com.valtevik.tasks.options.OptionsManager;
import com.valtevik.tasks.controller.ServerStatusProvider;
import com.valtevik.view.BaseView;
import com.valtevik.view.PanelsPool;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.Timer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Base Controller.
 */
public abstract class BasePanelController {
	/**
	 * Logger for logging.
	 */
	private static final Logger log = LoggerFactory.getLogger(BasePanelController.class);

	/**
	 * Connecting and sending requests to the server.
	 */
	protected final ServerRequestsHandler serverRequestsHandler;
	
	/**
	 * For establishing a communication channel with the remote server.
	 */
	protected final NotificationsServerRequestsHandler notificationsServerRequestsHandler;
	
	/**
	 * Manager for authentication data and operations.
	 */
	protected final ServerAuthenticationManager authenticationManager;
	
	/**
	 * Used for opening URLs in the system default browser.
	 */
	protected final BrowserOpener browserOpener;
	
	/**
	 * A flag that holds whether the application is active(is in front) or not.
	 */
	protected AtomicBoolean applicationIsActive = new AtomicBoolean(false);
	
	/**
	 * A flag that holds if we were connected to the Tasks server between two activation
	 * events or not.
	 */
	protected AtomicReference<Boolean> connectedOnce = new AtomicReference<>(false);
	
	/**
	 * The panel which is controlled by this controller.
	 */
	private final BaseView view;
	
	/**
	 * Listener for connect to server requests.
	 */
	private ConnectToServerConnectionRequestListener requestListener = 
			ConnectToServerConnectionRequestListener.getInstance();
	
	/**
	 * Controller for notifications.
	 */
	protected NotificationsController notificationsController;
	
	/**
	 * Constructor of the controller.
	 * 
	 * @param panel A subclass of {@link BaseView}, view object that is controlled by the this
	 * controller.
	 * @param serverRequestsHandler 
	 * 			Handler for server requests.
	 * @param notificationsServerRequestsHandler 
	 * 			Handler for notification server requests.
	 * @param serverAuthenticationManager 
	 * 			Manager for authentication information.
	 * @param browserOpener
	 * 			Called when the authorize page will be opened with the authorization URL.
	 */
	public BasePanelController(
			BaseView panel, 
			ServerRequestsHandler serverRequestsHandler, 
			NotificationsServerRequestsHandler notificationsServerRequestsHandler, 
			ServerAuthenticationManager serverAuthenticationManager, 
			BrowserOpener browserOpener) {
		// The view must be set before registering with the shared listener, because its callbacks
		// reach this view through relayoutConnectionPanel.
		this.view = panel;
		this.serverRequestsHandler = serverRequestsHandler;
        // Created through an overridable method so tests can substitute the controller; it runs in
        // the constructor, so an override sees subclass fields not yet initialized.
        notificationsController = createNotificationsController();
		this.notificationsServerRequestsHandler = notificationsServerRequestsHandler;
		this.authenticationManager = serverAuthenticationManager;
		this.browserOpener = browserOpener;
		
		// Registration is with a process-wide singleton and is never undone, so every controller
		// constructed stays notified for the life of the application. getRefreshTimer() is called
		// here, during construction, so a subclass override must not rely on its own fields being
		// set.
		requestListener.connectToServerRequestListener(panel, 
				getRefreshTimer(), () -> this.relayoutConnectionPanel(), () -> this.connectedCallback());
	}

    /**
     * @return the notificationsController
     */
    @VisibleForTesting
    protected NotificationsController createNotificationsController() {
      return NotificationsController.getInstance();
    }
	
	/**
	 * The base controller has no refresh timer; a null entry is skipped when the listener
	 * schedules refreshes.
	 */
	protected Timer getRefreshTimer() {
		return null;
	}
	
	/**
	 * Connects to the specified server.
	 * @param serverUrl
	 * 			the server url for connect to
	 */
	public void connectToServer(String serverUrl) {
		// Errors from a previous attempt are cleared before the waiting state is shown, so stale
		// messages do not sit next to the new connection progress.
		view.getErrorsHandler().clearErrors();
		
		view.switchToWaitingForConnection();
		// Set before connecting so the server change caused by this connection is not handled as
		// an external server switch.
		PanelsPool.getInstance().setServerChangedShouldBeIgnored(true);
		this.authenticationManager.connect(serverUrl, requestListener, browserOpener);
	}

	/**
	 * Callback for the connecting action.
	 */
	protected void connectedCallback() {
		// Subclasses override it if they need actions on connect.
	}
	
	/**
	 * Relayout the panel according to the connected state.
	 */
	protected void relayoutConnectionPanel() {
		view.refreshConnectionPanel();
		
		// The connection is shared by all panels, so each connected panel reconfigures itself and
		// refreshes its data when any one of them logs in.
		if (isConnected()) {
			// When we log in in all add-ons we must update them all. 
			reconfigureView(false); 
		}
	}
	
	/**
	 * Cancels the connection.
	 */
	public void cancelConnect() {
		if (log.isDebugEnabled()) {
			log.debug("Cancel connecting to server.");
		}

		// The panel is relaid out and the listeners notified only when a connect was actually in
		// progress and got cancelled.
		boolean canceled = this.authenticationManager.cancelConnect();
		if (canceled) {
			relayoutConnectionPanel();
			// Passed as not thrown, so the refresh timers are started and every registered panel
			// is relaid out.
			requestListener.requestEnded(true, false);
		}
	}
	
	/**
	 * Disconnects from the server.
	 * 
	 * @param clearErrors When <code>true</code>, the error handler will clear any present errors.
	 * @param reconfigureView When <code>true</code>, it will hide everyone and show
	 * 								the connection panel.
	 * 
	 */
	public void disconnect(boolean clearErrors, boolean reconfigureView) {
		// The server-side disconnect happens before the GUI is reset, so the view never shows the
		// connection panel while still connected.
		authenticationManager.disconnect();
		disconnectGui(clearErrors, reconfigureView);
	}
	
	/**
	 * Disconnects the GUI from the server.
	 * 
	 * @param clearErrors 
	 * 			Should clear errors or not.
	 * @param reconfigureView 
	 * 			When <code>true</code>, it will hide everyone and show
	 * 			the connection panel.
	 */
	public void disconnectGui(boolean clearErrors, boolean reconfigureView) {
		if (clearErrors) {
			view.getErrorsHandler().clearErrors();
		}
		if (reconfigureView) {
			// The model is cleared before updateView(false), so the panel that becomes visible has
			// no data left from the previous session.
			clearModel();
			view.updateView(false);
		}
	}
	
	/**
	 * Clear the model.
	 */
	protected abstract void clearModel();
	
	/**
	 * The window (Oxygen XML Editor) was activated (brought to front).
	 * 
	 * @param forceRefresh
	 *          <code>true</code> to reconfigure the view even when not connected.
	 */
	public void windowActivated(boolean forceRefresh) {
    // Marked active before any reconfiguration, so code run from reconfigureView already sees the
    // application in front.
    applicationIsActive.set(true);
		if (isConnected()) {
			notificationsController.activeStateChanged(true);
		}
		boolean shouldInitialize = this.authenticationManager.shouldInitializeConnection();
		// A reconfigure is skipped when disconnected and no saved connection waits to be
		// initialized, unless the caller forces it.
		if (isConnected() || forceRefresh || shouldInitialize) {
			reconfigureView(false);
		}
	}

	/**
	 * The window (Oxygen XML Editor) was deactivated (there was a click somewhere else).
	 */
	public void windowDeactivated() {
	  applicationIsActive.set(false);
	  notificationsController.activeStateChanged(false);
	}
	
	/**
	 * @return The new state - active (in front) or not.
	 */
	public boolean isApplicationActive() {
	  return applicationIsActive.get();
	}
	
	/**
	 * @return If the plugin is connected to a Tasks server.
	 */
	public boolean isConnected() {
		return this.authenticationManager.isConnected();
	}
	
	/**
	 * @return If the plugin has connected at least once to Tasks between two connections.
	 */
	public boolean hasConnectedOnce() {
		return connectedOnce.get();
	}
	
	
	/**
	 * 
	 * @return the user object if there is connection, {@link Optional#empty()} otherwise
	 */
	public Optional<User> getUser() {
		return this.authenticationManager.getUser();
	}
	
	/**
	 * @return the authenticationManager
	 */
	public ServerAuthenticationManager getAuthenticationManager() {
	  return authenticationManager;
	}
	
	/**
	 * @return The URL from where users can edit their profiles.
	 * 
	 * @throws ServerOperationException when users fails to retrieve the URL from the server.
	 */
	public String getUserProfileURL() throws ServerOperationException {
		return serverRequestsHandler.getUserProfileURL();
	}
	
  /**
   * @return Session info for current user.
   */
  public String getMe() {
    // Stays null when the request throws, so callers cannot tell a failure from a server that
    // returned nothing.
    String meJson = null;
    try {
      meJson = serverRequestsHandler.getMe();
    } catch (Exception ex) {
      // Failures are reported as a null result.
    }
    
    return meJson;
  }
  
	/**
	 * Reconfigures the view(refreshes, connects or disconnects).
	 * 
	 * <p>
	 * <strong>Warning</strong>: Call this method only from the EDT.
	 * <p>
	 * 
	 * @param fromUserRequest
	 *          When <code>true</code>, the request comes from the user, for example, by pressing the <b>Refresh</b> action
	 *          toolbar button.
	 */
	public void reconfigureView(boolean fromUserRequest) {
		// A pending initialization takes priority; the view is only updated or refreshed once the
		// connection exists.
		boolean shouldInitialize = this.authenticationManager.shouldInitializeConnection();
		if (shouldInitialize) {
			if (log.isDebugEnabled()) {
				log.debug("Initialize");
			}
			// Initialization is only expected when a server URL is imposed or saved; without one
			// this throws IllegalStateException.
			String serverUrl = AuthenticationInfoManager.getImposedOrSavedServerUrl().orElseThrow(IllegalStateException::new);
			PanelsPool.getInstance().setServerChangedShouldBeIgnored(true);
			connectToServer(serverUrl);
		} else {
			boolean connected = isConnected();
			// The view is switched before refreshing, so doRefresh works against the connected
			// layout.
			view.updateView(connected);
			if (connected) {
				// Validation starts its own thread and returns at once; doRefresh is not delayed
				// by it, and its result does not change the refresh.
				validateTokenAndRefreshIfNeeded(fromUserRequest);
				doRefresh( fromUserRequest);
			} else {
				clearModel();
			}
		}
	}
	
	/**
	 * Validates the current token on a background thread when a refresh token is stored.
	 * Validation failures are only logged.
	 * 
	 * @param fromUserRequest Whether the request comes from user.
	 */
	private void validateTokenAndRefreshIfNeeded(boolean fromUserRequest) {
		// Check if we have a refresh token - this indicates a connection that might need validation
		String refreshTokenValue = OptionsManager.getInstance().getStringProperty(OptionTag.REFRESH_TOKEN);
		// Both null and empty count as having no refresh token, in which case no validation thread
		// is started.
		boolean hasRefreshToken = refreshTokenValue != null && !refreshTokenValue.isEmpty();
		
		if (hasRefreshToken) {
			// Run token validation on a separate thread to avoid blocking the current thread
			new Thread(() -> {
				try {
					// getMe() already turns request exceptions into null, so most failures show up
					// as a null response here rather than in the catch block.
					String me = getMe();
					// If getMe() returns null or empty, the token is probably invalid
					if (me == null || me.isEmpty()) {
						if (log.isDebugEnabled()) {
							log.debug("Token validation failed (empty response), token might be invalid");
						}
					}
				} catch (Exception e) {
					// If token validation fails (e.g., due to unreachable server), only log it.
					if (log.isDebugEnabled()) {
						log.debug("Token validation failed with exception (server might be unavailable): {}", e.getMessage());
					}
				}
			}, "TokenValidationThread").start();
		}
	}
	
	/**
	 * Retries the initialization of the real time updates when connected to the server
	 * but not to the notifications channel.
	 */
	public void retryRealTimeUpdatesInit() {
		// Retry only if not already connected.
		if (authenticationManager.isConnected() && !notificationsController.isConnected()) {
			// Only the notifications channel is restarted; the authenticated connection is left
			// untouched.
			notificationsController.activeStateChanged(true);
		}
	}
	
	/**
	 * @return
	 * 		The provider for the server status object.
	 */
	public ServerStatusProvider getServerStatusProvider() {
		// A new provider is built on each call; it asks this controller whether the refresh task
		// is running each time through the method reference.
		return new ServerStatusProvider(notificationsController, authenticationManager, this::isRefreshRemoteTasksRunning);
	}
	
	/**
	 * Refresh works. Run the refresh remote tasks task.
	 * 
	 * @param fromUserRequest
	 *          When <code>true</code>, the request comes from the user, for example, by pressing the <b>Refresh</b> action
	 *          toolbar button.
	 */
	protected abstract void doRefresh(boolean fromUserRequest);

	/**
	 * The view was resized to a new width.
	 */
	public abstract void viewResized();
	
	/**
	 * @return <code>true</code> if refresh remote tasks is running.
	 */
	protected abstract boolean isRefreshRemoteTasksRunning(); 
}
