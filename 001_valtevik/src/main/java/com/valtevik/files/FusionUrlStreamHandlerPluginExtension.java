/*
 * Supplies URL stream handlers for the two Fusion protocol families. Each task-protocol request
 * gets a new handler over a new client, while every project-protocol handler shares one lazily
 * built client. A file-write listener set before that shared client exists is parked in a static
 * field and attached when the client is created, so the listener and the client may be set up in
 * either order.
 */
package com.valtevik.files;

import com.valtevik.DeprecatedSingletons;
import com.valtevik.project.files.FileWriteListener;
import com.valtevik.project.files.FusionApiClient;
import com.valtevik.tasks.connection.requests.AuthenticationInfoManager;
import com.valtevik.tasks.connection.requests.ServerUrlConnectionBuilderFactory;
import com.valtevik.tasks.files.FusionUrlStreamHandler;

import java.net.URL;
import java.net.URLStreamHandler;

import ro.sync.exml.plugin.PluginContext;
import ro.sync.exml.plugin.urlstreamhandler.URLHandlerReadOnlyCheckerExtension;
import ro.sync.exml.plugin.urlstreamhandler.URLStreamHandlerPluginExtension;

/**
 * 
 * Registers our handlers for the task and project based Fusion protocols.
 */
public class FusionUrlStreamHandlerPluginExtension implements URLStreamHandlerPluginExtension, URLHandlerReadOnlyCheckerExtension {

  @PluginContext
  private AuthenticationInfoManager authenticationInfoManager = DeprecatedSingletons.getAuthenticationInfoManager();

  /**
   * Volatile so getProjectFusionApiClient can read the shared client without taking the class
   * lock.
   */
  private static volatile FusionApiClient projectFusionApiClient = null;
  private static volatile FileWriteListener pendingListener = null;

  @Override
  public URLStreamHandler getURLStreamHandler(String protocol) {
      if (FusionUrlUtil.isTaskFusionProtocol(protocol)) {
          return new FusionUrlStreamHandler(new com.valtevik.tasks.files.FusionApiClient(new ServerUrlConnectionBuilderFactory(authenticationInfoManager)));
      } else if (FusionUrlUtil.isProjectFusionProtocol(protocol)) {

              // The check and the assignment sit inside the class lock, so only one project client
              // is ever built; clearing the pending listener after handing it over means it is
              // attached once.
              synchronized (FusionUrlStreamHandlerPluginExtension.class) {
                  if (projectFusionApiClient == null) {
                      projectFusionApiClient = new FusionApiClient(new ServerUrlConnectionBuilderFactory(authenticationInfoManager));
                      if (pendingListener != null) {
                          projectFusionApiClient.setFileWriteListener(pendingListener);
                          pendingListener = null;
                      }
                  }
              }



          // Read outside the lock, but already non-null because the block above assigned it.
          return new com.valtevik.project.files.FusionUrlStreamHandler(projectFusionApiClient);
      }

      return null;
  }

  @Override
  public boolean canCheckReadOnly(String protocol) {
    return FusionUrlUtil.isProjectFusionProtocol(protocol);
  }

  @Override
  public boolean isReadOnly(URL url) {
    return false;
  }

  /**
   * Returns null until a project-protocol handler has been requested.
   */
  public static FusionApiClient getProjectFusionApiClient() {
    return projectFusionApiClient;
  }

  public static void setProjectFileWriteListener(FileWriteListener listener) {
      synchronized (FusionUrlStreamHandlerPluginExtension.class) {
          // Once the client exists the listener is applied directly; before that, a later call
          // replaces any listener still parked.
          if (projectFusionApiClient != null) {
              projectFusionApiClient.setFileWriteListener(listener);
              pendingListener = null;
          } else {
              pendingListener = listener;
          }
      }
  }
}
