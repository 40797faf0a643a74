/*
 * Supplies the opened HTTP connection that the checker uses for a URL.
 */
package com.valtevik.connectiontest;

import java.io.IOException;
import java.net.HttpURLConnection;

@FunctionalInterface
public interface RequestHook {
  HttpURLConnection request(String serverUrl) throws IOException;
}
