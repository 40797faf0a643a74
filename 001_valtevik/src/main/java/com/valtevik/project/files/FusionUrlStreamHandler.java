package com.valtevik.project.files;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Handler for Fusion protocol URLs.
 * 
 * Fusion provides file system integration for projects, enabling direct access
 * to project files through custom URL schemes.
 */
public class FusionUrlStreamHandler extends URLStreamHandler  {

  /**
   * Client access to fusion.
   */
  private FusionApiClient apiClient;

  /**
   * Create a custom URL Stream Handler, giving
   * a fusion API .
   *
   * @param apiClient The fusion api.
   */
  public FusionUrlStreamHandler(FusionApiClient apiClient) {
    this.apiClient = apiClient;
  }

  /**
   * A new connection per URL, all sharing the one client given at construction, and so its write
   * listener.
   */
  @Override
  protected URLConnection openConnection(URL fusionPrefixedUrl) throws IOException {
    return new FusionUrlConnection(fusionPrefixedUrl, apiClient);
  }
}
