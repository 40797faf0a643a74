/*
 * Passes each connection event from the authentication manager on to every registered panel. Each
 * BasePanelController registers its view, its refresh timer (which may be null), and its relayout
 * and connected runnables through connectToServerRequestListener, and then hands this one shared
 * instance to the authentication manager when connecting. Most events call one view method on each
 * registered view. The connected event also runs the connected callbacks. The end of a request
 * starts the idle timers and runs the relayouts, but only when no user prompt is shown.
 */
package com.valtevik.controller;

import com.valtevik.connection.User;
import com.valtevik.connection.operation.OperationType;
import com.valtevik.connection.operation.exception.ServerOperationException;
import com.valtevik.connection.operation.exception.ServerRequestException;
import com.valtevik.connection.operation.listener.ConnectionRequestListener;
import com.valtevik.connectiontest.TestServerConnectionInfo;
import com.valtevik.view.BaseView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Timer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Callback for server requests. Updates the GUI based on the state of the server requests and 
 * errors that might occur.
 * 
 */
public class ConnectToServerConnectionRequestListener implements ConnectionRequestListener {
  /**
   * Logger for logging.
   */
  private static final Logger log = LoggerFactory.getLogger(ConnectToServerConnectionRequestListener.class);
  
  /**
   * Views.
   */
  private List<BaseView> views = new ArrayList<>();
  
  /**
   * List of timers.
   */
  private List<Timer> refreshRemoteTasksTimers = new ArrayList<>();
  
  /**
   * List of runnable objects.
   */
  private List<Runnable> relayoutConnectionPanels = new ArrayList<>();
  
  /**
   * List of runnable objects.
   */
  private List<Runnable> connectedCallbacks = new ArrayList<>();
  
  
  /**
   * Instance of the object.
   */
  private static ConnectToServerConnectionRequestListener instance = null;
  
  /**
   * Get object instance.
   */
  public static ConnectToServerConnectionRequestListener getInstance() {
    // The instance is created lazily on the first call, and every controller constructor gets this
    // same object, so the four lists gather registrations from all panels.
    if (instance == null) {
      instance = new ConnectToServerConnectionRequestListener();
    }
    return instance;
  }
  
  /**
   * Constructor of the listener.
   */
  private ConnectToServerConnectionRequestListener() {
    //Nothing to implement here.
  }
  
  /**
   * Registers a view and its callbacks to be notified about connection requests.
   * @param view 
   * @param refreshRemoteTasksTimer
   * @param relayoutConnectionPanel
   * @param connectedCallback
   */
  public void connectToServerRequestListener(BaseView view, Timer refreshRemoteTasksTimer, Runnable relayoutConnectionPanel, Runnable connectedCallback) {
    // Each call appends one entry to each of the four lists, so the lists stay the same length.
    // Nothing is deduplicated: a view registered twice gets every event twice.
    views.add(view);
    relayoutConnectionPanels.add(relayoutConnectionPanel);
    refreshRemoteTasksTimers.add(refreshRemoteTasksTimer);
    connectedCallbacks.add(connectedCallback);
  }
    
  @Override
  public void beforeRequestStarted() {
    for (Iterator<BaseView> viewIterator = views.iterator(); viewIterator.hasNext(); ) {
      BaseView view = viewIterator.next();
      view.clearErrorMessageArea();
    }
  }
  
  @Override
  public void requestFailed(ServerRequestException ex) {
    for (Iterator<BaseView> viewIterator = views.iterator(); viewIterator.hasNext(); ) {
      BaseView view = viewIterator.next();
      // No operation type or change is known here, and showOkButton is true, so the error handler
      // is asked to show the failure with an OK button.
      view.getErrorsHandler().handleServerRequestException(ex, null, null, true);
    }
  }
  
  @Override
  public void connected(User user) {
    if (log.isDebugEnabled()) {
      log.debug("connected to API server()");
    }
  
    // Every view shows the user's details before any connected callback runs.
    for (Iterator<BaseView> viewIterator = views.iterator(); viewIterator.hasNext(); ) {
      BaseView view = viewIterator.next();
      view.displayUserInformationInPanel(user);
    }
    
    // These are the controllers' connectedCallback methods, which do nothing unless a subclass
    // overrides them.
    for (Iterator<Runnable> cbIterator = connectedCallbacks.iterator(); cbIterator.hasNext(); ) {
      Runnable cb = cbIterator.next();
      cb.run();
    }
  }
  
  @Override
  public void disconnected() {
    if (log.isDebugEnabled()) {
      log.debug("Disconnected from API server()");
    }
    for (Iterator<BaseView> viewIterator = views.iterator(); viewIterator.hasNext(); ) {
      BaseView view = viewIterator.next();
      view.disconnectGui(true, true);
    }
  }
  
  @Override
  public void requestEnded(boolean canceled, boolean exceptionThrown) {
    // The canceled flag is not used here; exceptionThrown is passed on as userPromptDisplayed. For
    // example, cancelConnect calls requestEnded(true, false), which still starts the timers and
    // runs the relayouts, while exceptionThrown set to true skips both.
    requestEndedPossiblyForAlternateServer(exceptionThrown);
  }
  
  @Override
  public void requestEndedPossiblyForAlternateServer(boolean userPromptDisplayed) {
    if (!userPromptDisplayed) {
      // Schedule refresh remote tasks when there is no user prompt (authentication dialog or alternate URL suggestion dialog)
      for (Iterator<Timer> timerIterator = refreshRemoteTasksTimers.iterator(); timerIterator.hasNext(); ) {
        Timer timer = timerIterator.next();
        // A null timer is skipped, which is what the base controller registers by default. A timer
        // that is already running is left alone, so it is not started a second time.
        if (timer != null && !timer.isRunning()) {
          // Schedule the refresh remote tasks.
          timer.start();
        }
      }
      
      // Each runnable calls its controller's relayoutConnectionPanel, which refreshes the
      // connection panel and reconfigures the view when connected.
      for (Iterator<Runnable> rcIterator = relayoutConnectionPanels.iterator(); rcIterator.hasNext(); ) {
        Runnable relayout = rcIterator.next();
        relayout.run();
      }
    }
  }
  
  @Override
  public void presentWarning(ServerOperationException ex) {
    for (Iterator<BaseView> viewIterator = views.iterator(); viewIterator.hasNext(); ) {
      BaseView view = viewIterator.next();
      // The warning is tagged as a CONNECT operation, and no change or status is attached to it.
      view.getErrorsHandler().addWarning(ex.getExceptionDetails(), OperationType.CONNECT, ex, null, null);
    }
  }

  @Override
  public void authPageOpenedInBrowser() {
    for (Iterator<BaseView> viewIterator = views.iterator(); viewIterator.hasNext(); ) {
      BaseView view = viewIterator.next();
      view.switchToWaitingForAuthorization();
    }
  }
  
  @Override
  public void startTestServerConnection() {
    for (Iterator<BaseView> viewIterator = views.iterator(); viewIterator.hasNext(); ) {
      BaseView view = viewIterator.next();
      view.switchToWaitingForTestServerConnection();
    }
  }

  @Override
  public void updateTestConnectionStatus(String status, boolean temporaryStatus, String icon, boolean renderStatus) {
    for (Iterator<BaseView> viewIterator = views.iterator(); viewIterator.hasNext(); ) {
      BaseView view = viewIterator.next();
      view.updateTestConnectionStatus(status, temporaryStatus, icon, renderStatus);
    }
  }

  @Override
  public void endTestServerConnection(TestServerConnectionInfo testResult) {
    for (Iterator<BaseView> viewIterator = views.iterator(); viewIterator.hasNext(); ) {
      BaseView view = viewIterator.next();
      view.updateForEndTestConnection(testResult);
    }
  }
}
