package com.valtevik.server;

import com.valtevik.DeprecatedSingletons;
import com.valtevik.connection.BrowserOpener;
import com.valtevik.connection.NotificationsServerRequestsHandler;
import com.valtevik.connection.ServerRequestsHandler;
import com.valtevik.connection.ServerRequestsHandlerImpl;
import com.valtevik.tasks.connection.requests.AuthenticationInfoManager;
import com.valtevik.tasks.connection.requests.GetChangesOperationHandler;
import com.valtevik.tasks.connection.requests.ServerAuthenticationManager;
import com.valtevik.tasks.connection.requests.ServerAuthenticationManagerImpl;
import com.valtevik.tasks.connection.requests.ServerRequestExecutorImpl;

import ro.sync.exml.workspace.api.standalone.DiffAndMergeTools;

/**
 * Creates the objects that talk to the server and hands them on. They are created by
 * {@link #init(BrowserOpener, DiffAndMergeTools)}, when the plug-in starts; before that the getters
 * return <code>null</code>.
 */
public class ServerAccess {

  /**
   * Singleton instance.
   */
  private static final ServerAccess instance = new ServerAccess();

  /**
   * Opens web pages.
   */
  private volatile BrowserOpener browserOpener;

  /**
   * Signs in and out.
   */
  private volatile ServerAuthenticationManager serverAuthenticationManager;

  /**
   * The requests of the views and of the notifications.
   */
  private volatile ServerRequestsHandlerImpl serverRequestsHandler;

  /**
   * The constructor is private so the static instance is the only one; init fills in its fields.
   */
  private ServerAccess() {
    // Singleton.
  }

  /**
   * @return The singleton instance.
   */
  public static ServerAccess getInstance() {
    return instance;
  }

  /**
   * Creates the objects that talk to the server, all of them sharing the authentication data of
   * {@link DeprecatedSingletons#getAuthenticationInfoManager()}.
   * 
   * @param browserOpener Opens web pages.
   * @param diffAndMergeTools The host's merge tools, used by "Get changes".
   */
  public static void init(BrowserOpener browserOpener, DiffAndMergeTools diffAndMergeTools) {
    // Every object built here shares this authentication manager and the single executor below.
    AuthenticationInfoManager authenticationInfoManager = DeprecatedSingletons.getAuthenticationInfoManager();
    ServerRequestExecutorImpl executor = new ServerRequestExecutorImpl(authenticationInfoManager);
    ServerAuthenticationManager authenticationManager = 
        new ServerAuthenticationManagerImpl(authenticationInfoManager, executor);
    GetChangesOperationHandler getChangesHandler = new GetChangesOperationHandler(diffAndMergeTools, executor);

    // The fields are volatile and are only written after every object is built, so a reader sees
    // null or a fully built object. Each field is set separately, so another thread may briefly
    // see some set and others still null.
    instance.browserOpener = browserOpener;
    instance.serverAuthenticationManager = authenticationManager;
    // Calling init again replaces all three objects. References that callers kept still point to
    // the old ones.
    instance.serverRequestsHandler = 
        new ServerRequestsHandlerImpl(getChangesHandler, executor, browserOpener, authenticationManager);
  }

  public ServerRequestsHandler getServerRequestsHandler() {
    return serverRequestsHandler;
  }

  /**
   * @return The same object as {@link #getServerRequestsHandler()}.
   */
  public NotificationsServerRequestsHandler getNotificationsServerRequestsHandler() {
    return serverRequestsHandler;
  }

  public ServerAuthenticationManager getServerAuthenticationManager() {
    return serverAuthenticationManager;
  }

  public BrowserOpener getBrowserOpener() {
    return browserOpener;
  }
}
