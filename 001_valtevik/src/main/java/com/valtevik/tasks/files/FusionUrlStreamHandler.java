package com.valtevik.tasks.files;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * A simple URL stream handler.
 * 
 *
 */
public class FusionUrlStreamHandler extends URLStreamHandler {

  /**
   * Fusion API.
   */
  private FusionApiClient apiClient;
  
  /**
   * Constructor. 
   * 
   * @param apiClient Fusion API client.
   */
  public FusionUrlStreamHandler(FusionApiClient apiClient) {
    this.apiClient = apiClient;
  }

  @Override
  protected URLConnection openConnection(URL fusionPrefixedUrl) throws IOException {
    // Each URL gets a new connection that shares the same API client.
    return new FusionUrlConnection(fusionPrefixedUrl, apiClient);
  }
}
