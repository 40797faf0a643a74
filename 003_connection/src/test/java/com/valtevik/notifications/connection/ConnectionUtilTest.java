/*
 * Checks ConnectionUtil.resolveUrlLocation against a local HTTP server. Paths under /old answer
 * 302 to /new/, paths under /loop answer 301 to themselves, and other paths answer 200. The test
 * expects direct URLs unchanged and redirects followed to their Location. The result keeps a
 * trailing slash only when the requested URL ends in one. A redirect to itself must fail with an
 * IOException.
 */
package com.valtevik.notifications.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Resolving the location of the notifications server (the older copy) against a local HTTP server.
 */
class ConnectionUtilTest {

  private static HttpServer server;
  private static String base;

  @BeforeAll
  static void startServer() throws IOException {
    // Binding to port 0 picks a free port; base is filled in after start, before any request reads
    // it.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      if (path.startsWith("/old")) {
        exchange.getResponseHeaders().add("Location", base + "/new/");
        exchange.sendResponseHeaders(302, -1);
      } else if (path.startsWith("/loop")) {
        exchange.getResponseHeaders().add("Location", base + "/loop");
        exchange.sendResponseHeaders(301, -1);
      } else {
        exchange.sendResponseHeaders(200, -1);
      }
      exchange.close();
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @AfterAll
  static void stopServer() {
    server.stop(0);
  }

  @Test
  void resolveUrlLocation() throws IOException {
    assertEquals(base + "/direct", ConnectionUtil.resolveUrlLocation(base + "/direct"));
    assertEquals(base + "/direct/", ConnectionUtil.resolveUrlLocation(base + "/direct/"));
    // The Location is /new/, but without a trailing slash in the request the expected result is
    // /new.
    assertEquals(base + "/new", ConnectionUtil.resolveUrlLocation(base + "/old"));
    assertEquals(base + "/new/", ConnectionUtil.resolveUrlLocation(base + "/old/"));
    // The server redirects /loop to itself forever, so resolution must stop and throw.
    assertThrows(IOException.class, () -> ConnectionUtil.resolveUrlLocation(base + "/loop"));
  }
}
