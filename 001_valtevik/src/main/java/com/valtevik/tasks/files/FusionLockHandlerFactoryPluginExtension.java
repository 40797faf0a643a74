/*
 * Gives Oxygen lock handlers for Fusion task URLs. isLockingSupported chooses the protocols that
 * get locking, and getLockHandler builds a FusionLockHandler from the shared authentication
 * manager and idle tracker.
 */
package com.valtevik.tasks.files;

import com.valtevik.DeprecatedSingletons;
import com.valtevik.connection.ServerCapabilitiesDetector;
import com.valtevik.connection.ServerVersionProvider;
import com.valtevik.files.FusionUrlUtil;
import com.valtevik.tasks.connection.requests.AuthenticationInfoManager;
import com.valtevik.tasks.connection.requests.ServerUrlConnectionBuilderFactory;
import com.valtevik.tasks.files.idle.IdleTracker;

import ro.sync.exml.plugin.PluginContext;
import ro.sync.exml.plugin.lock.LockHandler;
import ro.sync.exml.plugin.urlstreamhandler.LockHandlerFactoryPluginExtension;

/**
 * Factory for lock handlers of Content Fusion URLs.
 *
 */
public class FusionLockHandlerFactoryPluginExtension implements LockHandlerFactoryPluginExtension {
  
  /**
   * Authentication info manager.
   */
  @PluginContext
  private AuthenticationInfoManager authenticationInfoManager = DeprecatedSingletons.getAuthenticationInfoManager();
  
  /**
   * The idle tracker feeds the suppressor, so handlers stop renewing locks on documents that have
   * stayed idle.
   */
  @PluginContext
  private IdleTracker idleTracker = DeprecatedSingletons.getIdleTracker();  
  

  @Override
  public LockHandler getLockHandler() {
    // Each call builds a new API client, version provider, capability detector and suppressor.
    // Only authenticationInfoManager and idleTracker are shared between the handlers.
    FusionApiClient apiClient = new FusionApiClient(new ServerUrlConnectionBuilderFactory(authenticationInfoManager));
    ServerVersionProvider serverVersionProvider = new ServerVersionProvider(authenticationInfoManager);
    ServerCapabilitiesDetector serverCapabilitiesDetector = new ServerCapabilitiesDetector(serverVersionProvider);
    FusionLockSuppressor fusionLockSuppressor = new FusionLockSuppressor(idleTracker);
    return new FusionLockHandler(apiClient, authenticationInfoManager, serverCapabilitiesDetector, fusionLockSuppressor);
  }

  @Override
  public boolean isLockingSupported(String protocol) {
    // Locking is claimed only for protocols that FusionUrlUtil classifies as task Fusion
    // protocols.
    return FusionUrlUtil.isTaskFusionProtocol(protocol);
  }

}
