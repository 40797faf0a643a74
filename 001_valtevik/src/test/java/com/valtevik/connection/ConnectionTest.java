/*
 * Drives the plug-in's connection flow through the project view's Swing components against the
 * StubServer from PluginTestSupport, checking the view's texts, the tokens held by the
 * AuthenticationInfoManager and the OptionsManager settings. The tests share static state (the
 * view, the token manager, the server and its signed-in session), so their @Order matters: test 2
 * needs the connection made by test 1, test 3 needs the tokens still held after test 2, and the
 * later tests start from the disconnect of test 3. Components are read and clicked through onEdt,
 * and outcomes that arrive later are polled with waitFor instead of being asserted at once.
 */
package com.valtevik.connection;

import static com.valtevik.PluginTestSupport.onEdt;
import static com.valtevik.PluginTestSupport.server;
import static com.valtevik.PluginTestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;
import com.valtevik.DeprecatedSingletons;
import com.valtevik.PluginTestSupport;
import com.valtevik.project.ProjectInfo;
import com.valtevik.project.view.ProjectViewPanel;
import com.valtevik.tasks.ReviewContributeTasksPluginExtension;
import com.valtevik.tasks.connection.requests.AuthenticationInfoManager;
import com.valtevik.tasks.options.OptionTag;
import com.valtevik.tasks.options.OptionsManager;
import com.valtevik.tasks.view.TasksPanel;
import com.valtevik.ui.MessagesProvider;
import com.valtevik.view.BasePanel;

/**
 * The connection jobs through the project view, against the server stand-in: the connection test,
 * log-in, the refresh of an expired access token, log-out.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConnectionTest {

  private static ProjectViewPanel view;
  /**
   * Read to compare the access token before and after a refresh, and to check that log-out clears
   * the token and the user.
   */
  private static AuthenticationInfoManager tokens;
  /** The product name the stand-in's about answer gives (the one the checker expects). */
  private static String product;

  /**
   * PluginTestSupport.start returns at once when the host is already running, so this reuses
   * whatever one start per JVM set up.
   */
  @BeforeAll
  static void start() throws Exception {
    PluginTestSupport.start();
    view = ReviewContributeTasksPluginExtension.getProjectViewPanel();
    tokens = DeprecatedSingletons.getAuthenticationInfoManager();
    // Reads the product name from the server's own about answer, so the expected messages below
    // are formatted with what the server reports rather than with a fixed name.
    product = new ObjectMapper().readTree(new URL(server.getUrl() + "/api/about")).path("product_name").asText();
  }

  @Test
  @Order(1)
  void logInReportsTheServerFoundAndShowsTheUser() throws Exception {
    // Makes u7, with the display name asserted below, the user the server signs in as.
    server.addUser("u7", "Ada Lovelace", "ada@example.com", true);
    server.setSignInUser("u7");
    // The address field is filled from the SERVER_URL setting that PluginTestSupport.start pointed
    // at the server, so Connect goes there without typing.
    assertEquals(server.getUrl(), onEdt(() -> view.getPublicAndEnterprisePanel().getCustomServerAddress()));
    PluginTestSupport.connect();
    // Expects the server to report version 7.0.0; the second argument shows the actual area text
    // when the check fails.
    assertTrue(areaText().contains(MessageFormat.format(message("server_found"), product, "7.0.0")), areaText());
    assertTrue(onEdt(() -> view.getUserDropDownButton().getText()).contains("Ada Lovelace"));
    // A successful connection leaves the saved server address unchanged.
    assertEquals(server.getUrl(), OptionsManager.getInstance().getStringProperty(OptionTag.SERVER_URL));
  }

  @Test
  @Order(2)
  void anExpiredAccessTokenIsRefreshedOn401AndTheCallRetried() throws Exception {
    // The project combo is recognized by its first item being a ProjectInfo; waiting for it means
    // the project list has loaded after log-in.
    waitFor("the projects", () -> find(view, c -> c instanceof JComboBox && ((JComboBox<?>) c).getItemAt(0) instanceof ProjectInfo) != null);
    // orElseThrow fails the test at once if no token is held.
    String expired = tokens.getAccessToken().orElseThrow();
    server.expireAccessTokens();
    // The seed has one project, so a second one makes the combo count go to 2 only if the refresh
    // call got through after the 401.
    server.addProject("second", PluginTestSupport.files("a.dita", "<topic/>"));
    // The refresh button is found by its tooltip, compared with the same message text the UI uses.
    AbstractButton refresh = (AbstractButton) find(view,
        c -> c instanceof AbstractButton && message("refresh_projects").equals(((AbstractButton) c).getToolTipText()));
    onEdt(() -> {
      refresh.doClick();
      return null;
    });
    JComboBox<?> projects = (JComboBox<?>) find(view, c -> c instanceof JComboBox && ((JComboBox<?>) c).getItemAt(0) instanceof ProjectInfo);
    waitFor("the new project", () -> onEdt(() -> projects.getItemCount()) == 2);
    // orElse(expired) turns a missing token into a failed comparison instead of an exception.
    assertNotEquals(expired, tokens.getAccessToken().orElse(expired));
    assertTrue(view.getController().isConnected());
  }

  @Test
  @Order(3)
  void logOutClearsTheStoredTokens() throws Exception {
    // Kept to replay against the server after disconnecting.
    String refreshToken = OptionsManager.getInstance().getStringProperty(OptionTag.REFRESH_TOKEN);
    assertTrue(refreshToken != null && tokens.getAccessToken().isPresent());
    PluginTestSupport.disconnect();
    assertFalse(tokens.getAccessToken().isPresent());
    assertFalse(tokens.getUser().isPresent());
    assertNull(OptionsManager.getInstance().getStringProperty(OptionTag.REFRESH_TOKEN));
    // The server forgot the refresh token too.
    HttpURLConnection conn = (HttpURLConnection) new URL(server.getUrl() + "/api/oauth/refresh").openConnection();
    conn.setRequestMethod("POST");
    conn.setRequestProperty("X-Requested-With", "test");
    // setDoOutput(true) is needed before getOutputStream can send the form body below.
    conn.setDoOutput(true);
    conn.getOutputStream().write(("refresh_token=" + refreshToken).getBytes(StandardCharsets.UTF_8));
    // A 401 for the old refresh token shows that log-out ended it on the server as well as
    // locally.
    assertEquals(401, conn.getResponseCode());
  }

  @Test
  @Order(4)
  void theConnectionTestRefusesAWrongAddressAndAServerOfAnotherProduct() throws Exception {
    // Port 0 lets the system choose a free port; this server answers /api/about with another
    // product name but the version the checker accepts.
    HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    other.createContext("/api/about", exchange -> {
      byte[] body = "{\"product_name\":\"Another Product\",\"version\":\"7.0.0\"}".getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    other.start();
    try {
      // Two refusals: nothing answers on port 1 of the loopback, and the second server answers as
      // another product. Both must give the same server_not_found message naming the address.
      for (String address : new String[] {"http://127.0.0.1:1", "http://127.0.0.1:" + other.getAddress().getPort()}) {
        connectTo(address);
        // Waiting for this address in the error area keeps the second pass from reading the
        // message left by the first.
        waitFor("the refusal of " + address,
            () -> onEdt(() -> view.getErrorMessageArea().isShowing() && view.getErrorMessageArea().getText().contains(address)));
        assertTrue(areaText().contains(MessageFormat.format(message("server_not_found"), product)), areaText());
        assertTrue(areaText().contains(address), areaText());
        assertFalse(view.getController().isConnected());
      }
    } finally {
      other.stop(0);
    }
    // Refused addresses do not replace the saved server address.
    assertEquals(server.getUrl(), OptionsManager.getInstance().getStringProperty(OptionTag.SERVER_URL));
  }

  @Test
  @Order(5)
  void aSignInWhoseTokenRefreshTimesOutKeepsTheStoredRefreshToken() throws Exception {
    // Its about answer carries the expected product and version, so the connection test passes and
    // the sign-in goes on to the token refresh.
    HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    slow.createContext("/api/about", exchange -> {
      byte[] body = ("{\"product_name\":\"" + product + "\",\"version\":\"7.0.0\"}").getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    // The refresh is never answered, so its read times out (after 60 seconds).
    slow.createContext("/api/oauth/refresh", exchange -> {
    });
    slow.start();
    try {
      // A stored refresh token makes the sign-in call /api/oauth/refresh, which this server never
      // answers.
      OptionsManager.getInstance().setOption(OptionTag.REFRESH_TOKEN, "stored");
      connectTo("http://127.0.0.1:" + slow.getAddress().getPort());
      // First waits for the Connect button to hide, so the loop below cannot end before the
      // attempt has started.
      waitFor("the waiting panel", () -> !onEdt(() -> view.getConnectButton().isShowing()));
      // Polls once a second for up to 90 seconds, longer than the 60-second read timeout, until
      // Connect shows again.
      for (int i = 0; i < 90 && !onEdt(() -> view.getConnectButton().isShowing()); i++) {
        Thread.sleep(1000);
      }
      assertFalse(view.getController().isConnected());
      assertEquals("stored", OptionsManager.getInstance().getStringProperty(OptionTag.REFRESH_TOKEN));
    } finally {
      slow.stop(0);
      // Clears the seeded token even on failure, so later tests do not sign in with it.
      OptionsManager.getInstance().setOption(OptionTag.REFRESH_TOKEN, null);
    }
  }

  @Test
  @Order(6)
  void anOperationWithNoResultRunsOnce() throws Exception {
    AtomicInteger runs = new AtomicInteger();
    // The counter checks that a null result does not make openServerConnection run the operation a
    // second time.
    assertNull(ServerRequestHandlerUtil.openServerConnection(() -> {
      runs.incrementAndGet();
      return null;
    }));
    assertEquals(1, runs.get());
  }

  @Test
  @Order(7)
  void shortErrorDetailsAreShownWithTheirBrackets() {
    String shown = onEdt(() -> {
      // With details, the area shows the message, a blank line, then the details as given,
      // brackets and quotes kept.
      view.getErrorMessageArea().setText("Cannot connect.", "[\"a\", \"b\"]");
      return view.getErrorMessageArea().getText();
    });
    assertEquals("Cannot connect.\n\n[\"a\", \"b\"]", shown);
  }

  @Test
  @Order(8)
  void aSignInAnswerThatIsNotJsonIsReportedWithoutANullDetail() throws Exception {
    // Both panels are BasePanel, so the same error-area check runs on the project view and on the
    // tasks panel.
    BasePanel tasks = (BasePanel) find(PluginTestSupport.host.getFrame(), c -> c instanceof TasksPanel);
    // The next sign-in POST gets status 200 with an HTML body, so parsing the answer as JSON
    // fails.
    server.failNext("POST", "/api/oauth/authorize", 200, "<html></html>");
    connectTo(server.getUrl());
    // The expected prefix is the connection failure message formatted with the server address.
    String failure = MessageFormat.format(message("server_connection_cannot_be_established"), server.getUrl());
    for (BasePanel panel : new BasePanel[] {view, tasks}) {
      waitFor("the failure", () -> onEdt(() -> panel.getErrorMessageArea().getText()).startsWith(failure));
      assertFalse(onEdt(() -> panel.getErrorMessageArea().getText()).contains("null"), onEdt(() -> panel.getErrorMessageArea().getText()));
    }
  }

  /**
   * Fills the field and clicks in one event-thread task, so the click uses the new address; it
   * returns without waiting for the outcome.
   */
  private static void connectTo(String address) {
    onEdt(() -> {
      view.getPublicAndEnterprisePanel().setCustomServerFieldText(address);
      view.getConnectButton().doClick();
      return null;
    });
  }

  private static String areaText() {
    return onEdt(() -> view.getTestServerConnectionArea().getText());
  }

  /**
   * Assertions compare against the same message texts the UI shows.
   */
  private static String message(String key) {
    return MessagesProvider.getInstance().getMessage(key);
  }

  /**
   * Depth-first in getComponents order, testing a child before its descendants, and returns the
   * first match or null. The recursive calls run inside onEdt, which runs them directly since it
   * is already on the event thread.
   */
  private static Component find(Container root, Predicate<Component> test) {
    return onEdt(() -> {
      for (Component child : root.getComponents()) {
        Component found = test.test(child) ? child : child instanceof Container ? find((Container) child, test) : null;
        if (found != null) {
          return found;
        }
      }
      return null;
    });
  }
}
