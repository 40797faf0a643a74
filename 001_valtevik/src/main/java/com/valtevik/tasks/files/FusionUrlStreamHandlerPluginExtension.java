/*
 * Supplies a stream handler for URLs whose protocol starts with the fusion prefix. Each handler
 * reads through a FusionApiClient whose connections are built by a
 * ServerUrlConnectionBuilderFactory. That factory wraps the authentication manager the constructor
 * takes from DeprecatedSingletons.
 */
package com.valtevik.tasks.files;

import com.valtevik.DeprecatedSingletons;
import com.valtevik.tasks.connection.requests.AuthenticationInfoManager;
import com.valtevik.tasks.connection.requests.ServerUrlConnectionBuilderFactory;

import java.net.URLStreamHandler;

import ro.sync.exml.plugin.PluginContext;
import ro.sync.exml.plugin.urlstreamhandler.URLStreamHandlerPluginExtension;

/**
 * "Dispatcher" for Fusion URL handling.
 */
public class FusionUrlStreamHandlerPluginExtension implements URLStreamHandlerPluginExtension {
  /**
   * AuthenticationInfoManager
   */
  @PluginContext
  private AuthenticationInfoManager authenticationInfoManager;

  /**
   * Constructor.
   */
  public FusionUrlStreamHandlerPluginExtension() {
    /*
     * Take the singleton instance.
     */
    this.authenticationInfoManager = DeprecatedSingletons.getAuthenticationInfoManager();
  }

  @Override
  public URLStreamHandler getURLStreamHandler(String aProtocol) {
    URLStreamHandler handler = null;

    // The match is by prefix only, so "fusion-http" and "fusion-https" both qualify.
    if (FusionUrlUtil.isFusionProtocol(aProtocol)) {
      // A new handler, client and factory are built on every call; nothing is cached.
      handler = new FusionUrlStreamHandler(
          new FusionApiClient(
              new ServerUrlConnectionBuilderFactory(
                  authenticationInfoManager)));
    }

    // Null for any other protocol, so this extension does not handle it.
    return handler;
  }
}
