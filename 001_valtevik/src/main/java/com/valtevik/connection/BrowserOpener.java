package com.valtevik.connection;

/**
 * Opens web pages in a browser.
 */
public interface BrowserOpener {

  /**
   * Opens the given page.
   * 
   * @param url The URL of the page.
   */
  void openWebpage(String url);
}
