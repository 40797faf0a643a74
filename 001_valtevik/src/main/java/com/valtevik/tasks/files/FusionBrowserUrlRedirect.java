package com.valtevik.tasks.files;

import com.google.common.annotations.VisibleForTesting;
import com.valtevik.tasks.DialogBasedErrorReporter;
import com.valtevik.tasks.ErrorReporter;
import com.valtevik.tasks.connection.requests.AuthenticationInfoManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Optional;
import java.util.function.Supplier;

import ro.sync.exml.plugin.openredirect.OpenRedirectExtension;
import ro.sync.exml.plugin.openredirect.OpenRedirectInformation;

/**
 * FusionBrowserUrlRedirect resolves browser URLs like 
 * <code>http://localhost:8080/web/tasks//edit/uuid:4a514f6f-c39b-4770-a5c9-6b21aaec9e97/validators/zeJpg/decodeValidator</code>
 * as such
 * <code>fusion-http://localhost:8080/web/tasks//edit/uuid:4a514f6f-c39b-4770-a5c9-6b21aaec9e97/validators/zeJpg/decodeValidator</code>
 * which will be internally processed by {@link FusionUrlStreamHandler}
 */
public class FusionBrowserUrlRedirect implements OpenRedirectExtension {

  private static final String TEXT_XML_CONTENT_TYPE = "text/xml";

  /**
   * Provides the connection server URL. Used also for injecting for tests. 
   */
  private final Supplier<Optional<String>> serverUrlProvider;
  
  /**
   * Reports errors to the user.
   */
  private ErrorReporter errorReporter = new DialogBasedErrorReporter();

  /**
   * Constructor used by Oxygen.
   */
  public FusionBrowserUrlRedirect() {
    // Reads the server URL on every redirect call, so a change in the options takes effect without
    // recreating this extension.
    this(AuthenticationInfoManager::getImposedOrSavedServerUrl);
  }
  
  /**
   * Constructor.
   */
  public FusionBrowserUrlRedirect(Supplier<Optional<String>> serverUrlProvider) {
    this.serverUrlProvider = serverUrlProvider;
  }

  @Override
  public OpenRedirectInformation[] redirect(URL browserUrl) {
    // Only URLs on the configured server are claimed; with no server URL configured nothing is
    // claimed.
    if (isFusionBrowserUrl(browserUrl)) {
      if (FusionUrlUtil.hasCorrectPathFormat(browserUrl)) {
        
        try {
          return new OpenRedirectInformation[] {
              new OpenRedirectInformation(
                  FusionUrlUtil.getFusionUrlFromBrowserUrl(browserUrl),
                  TEXT_XML_CONTENT_TYPE)};
        } catch (MalformedURLException e) {
          // Returning null here lets other redirect extensions handle the URL, the same as for a
          // foreign server.
          return null;
        }
      } else {
        
        // An empty array, unlike null, claims the URL so no other extension opens it after the
        // error was shown.
        errorReporter.showError("invalid_file_url");
        return new OpenRedirectInformation[0];
      }
    }

    // Let others check this URL.
    return null;
  }

  /**
   * Check if the browser requested URL is a Fusion one.
   * 
   * @param browserUrl The browser URL.
   * 
   * @return <code>true</code> if is a Fusion url.
   */
  private boolean isFusionBrowserUrl(URL browserUrl) {
    return serverUrlProvider.get()
      .map(optionsUrl -> isSameServer(browserUrl, optionsUrl))
      .orElse(false);
  }
  
  /**
   * @param browserUrl A URL obtained from the web preview browser.
   * @param optionsUrl The server URL obtained from the plugin configuration options.
   * 
   * @return <code>true</code> if the 2 URLs seem to be the same server. Does not check the path.
   */
  private boolean isSameServer(URL browserUrl, String optionsUrl) {
    try {
      URL configuredServerUrL = new URL(optionsUrl);
      // Compares protocol, host and port literally, so an explicit port 80 (getPort 80) does not
      // match an implied one (getPort -1), and hostnames are case sensitive.
      return 
          browserUrl.getProtocol().equals(configuredServerUrL.getProtocol()) 
          && browserUrl.getHost().equals(configuredServerUrL.getHost())
          && browserUrl.getPort() == configuredServerUrL.getPort();
    } catch (MalformedURLException e) {
      return false;
    }
  }

  @VisibleForTesting
  void setErrorReporter(ErrorReporter errorReporter) {
    this.errorReporter = errorReporter;
  }
}
