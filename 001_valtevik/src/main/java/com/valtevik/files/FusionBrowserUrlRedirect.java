package com.valtevik.files;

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
 * Redirects a Fusion URL from the browser to the corresponding Fusion protocol URL.
 */
public class FusionBrowserUrlRedirect implements OpenRedirectExtension {
  /**
   * A "text/xml" content.
   */
  private static final String TEXT_XML_CONTENT_TYPE = "text/xml";
  
  /**
   * Server URL from options.
   */
  private final Supplier<Optional<String>> serverUrlProvider;

  /**
   * Error reporter.
   */
  private ErrorReporter errorReporter = new DialogBasedErrorReporter();
  
  /**
   * Constructor.
   */
  public FusionBrowserUrlRedirect() {
    this(AuthenticationInfoManager::getImposedOrSavedServerUrl);
  }
  
  /**
   * Constructor.
   * 
   * @param serverUrlProvider Server URL from options. 
   */
  public FusionBrowserUrlRedirect(Supplier<Optional<String>> serverUrlProvider) {
    this.serverUrlProvider = serverUrlProvider;
  }
  
  @Override
  public OpenRedirectInformation[] redirect(URL url) {
    // Returning null lets other redirect extensions handle URLs from servers other than the
    // configured one.
    if (isFusionBrowserUrl(url)) {
      try {
        // Paths like /tasks/ID/edit/file become task URLs; every other path on the server is
        // treated as a project workspace URL.
        if (FusionUrlUtil.hasCorrectTaskPathFormat(url)) {
          return new OpenRedirectInformation[] {new OpenRedirectInformation(FusionUrlUtil.getFusionTaskUrlFromBrowserUrl(url), TEXT_XML_CONTENT_TYPE)};
        } else {
          return new OpenRedirectInformation[] {new OpenRedirectInformation(FusionUrlUtil.getFusionProjectUrlFromCFBrowserUrl(url), TEXT_XML_CONTENT_TYPE)};
        }
      } catch (MalformedURLException err) {
        errorReporter.showError("invalid_file_url");
        // An empty array, unlike null, means the URL was recognised but could not be converted.
        return new OpenRedirectInformation[0];
      } 
    }
    return null;
  }

  /**
   * Checks if the URL points to Fusion.
   * 
   * @param browserUrl The URL in the browser.
   * 
   * @return true if it points to Fusion.
   */
  private boolean isFusionBrowserUrl(URL browserUrl) {
    // With no server URL configured, no URL is redirected.
    return serverUrlProvider
        .get()
        .map(url -> isSameServer(browserUrl, url))
        .orElse(false);
  }

  /**
   * Compares two URLs for equality (protocol, host and port).
   * 
   * @param browserUrl The URL to compare.
   * @param optionsUrl The URL from Options to compare.
   * 
   * @return <code>true</code> if the two stand for the same server.
   */
  private boolean isSameServer(URL browserUrl, String optionsUrl) {
    try {
      URL optionsUrlObj = new URL(optionsUrl);
      
      // Port -1 (not given) matches only another -1, so an explicit default port such as :443 does
      // not match a URL without one.
      return browserUrl.getProtocol().equals(optionsUrlObj.getProtocol())
          && isSameHost(browserUrl.getHost(), optionsUrlObj.getHost())
          && browserUrl.getPort() == optionsUrlObj.getPort();
    } catch (MalformedURLException e1) {
      return false;
    }
  }

  /**
   * Checks if two host names are equal or the browser host is a subdomain of the other.
   * 
   * If someone uses a subdomain of the Fusion URL, we should check that case as well.
   * 
   * @param browserHost Host from the URL in the browser.
   * @param optionsHost Host from the Fusion options.
   * 
   * @return <code>true</code> if the host are equal.
   */
  private boolean isSameHost(String browserHost, String optionsHost) {
    // The leading dot keeps a host like "xfoo.com" from matching "foo.com", while "a.foo.com"
    // does.
    return browserHost.equals(optionsHost)
        || browserHost.endsWith("." + optionsHost);
  }
  
  /**
   * Setter used for unit testing.
   * 
   * @param errorReporter Error reporter.
   */
  @VisibleForTesting
  void setErrorReporter(ErrorReporter errorReporter) {
    this.errorReporter = errorReporter;
  }
}
