package com.valtevik.tasks.connection.requests;

import com.valtevik.connection.ServerRequestHandlerUtil;
import com.valtevik.connection.User;
import com.valtevik.connection.operation.OperationType;
import com.valtevik.connection.operation.exception.AuthDataExpiredException;
import com.valtevik.connection.operation.exception.ServerOperationException;
import com.valtevik.connection.operation.exception.ServerRequestException;
import com.valtevik.tasks.ReviewContributeTasksPluginExtension;
import com.valtevik.tasks.options.OptionTag;
import com.valtevik.tasks.options.OptionsManager;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.apache.http.entity.StringEntity;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the authentication data: the server signed in to, the access token (in memory), the
 * refresh token (in the options, so it survives restarts) and the signed-in user.
 */
public class AuthenticationInfoManager implements BearerTokenProvider, ServerUrlProvider {

  private static final Logger log = LoggerFactory.getLogger(AuthenticationInfoManager.class);

  /**
   * The path of the service that gives new tokens for a refresh token.
   */
  private static final String REFRESH_PATH = "/api/oauth/refresh";

  /**
   * The URL of the server signed in to, <code>null</code> when not signed in.
   */
  private volatile String serverUrlInUse;

  /**
   * The access token, <code>null</code> when not signed in.
   */
  private volatile String accessToken;

  /**
   * The signed-in user, <code>null</code> when not signed in.
   */
  private volatile User user;

  /**
   * @return The server URL imposed by the administrator or, if none, the one saved in the options.
   */
  public static Optional<String> getImposedOrSavedServerUrl() {
    // An imposed URL always wins; the options are read only when none is imposed.
    String serverUrl = ReviewContributeTasksPluginExtension.getImposedServerURL();
    if (serverUrl == null) {
      serverUrl = OptionsManager.getInstance().getStringProperty(OptionTag.SERVER_URL);
    }
    // An empty string counts as no URL. An imposed empty string gives an empty result, not the
    // saved one.
    return Optional.ofNullable(serverUrl).filter(url -> !url.isEmpty());
  }

  /**
   * Saves the server URL in the options.
   * 
   * @param serverUrl The server URL.
   */
  public static void saveServerURL(String serverUrl) {
    OptionsManager.getInstance().setOption(OptionTag.SERVER_URL, serverUrl);
  }

  @Override
  public Optional<String> getServerUrlInUse() {
    return Optional.ofNullable(serverUrlInUse);
  }

  @Override
  public Optional<String> getAccessToken() {
    return Optional.ofNullable(accessToken);
  }

  /**
   * @return The refresh token stored in the options, or an empty optional.
   */
  public Optional<String> getRefreshTokenFromOptions() {
    // An empty stored token counts as absent, like the null that clear() stores.
    return Optional.ofNullable(OptionsManager.getInstance().getStringProperty(OptionTag.REFRESH_TOKEN))
        .filter(token -> !token.isEmpty());
  }

  /**
   * @return The signed-in user, or an empty optional.
   */
  public Optional<User> getUser() {
    return Optional.ofNullable(user);
  }

  /**
   * @return <code>true</code> if signed in.
   */
  public boolean isConnected() {
    // Only the access token decides. The user can still be null when the token answer had no user
    // object.
    return accessToken != null;
  }

  /**
   * Forgets the authentication data, including the stored refresh token. The saved server URL is
   * kept.
   */
  public synchronized void clear() {
    // Synchronized with the updates and refreshes, so none of them can interleave with the
    // clearing. Afterwards refreshAuthentication throws AuthDataExpiredException, because no
    // server is in use.
    accessToken = null;
    user = null;
    serverUrlInUse = null;
    OptionsManager.getInstance().setOption(OptionTag.REFRESH_TOKEN, null);
  }

  /**
   * Stores the authentication data sent by the server:
   * <code>{"access_token", "refresh_token", "user": {"userId", "userName", "email", "author"}}</code>.
   * The server becomes the one in use and is saved in the options (unless a server is imposed).
   * 
   * @param serverUrl The server that sent the data.
   * @param jsonBody The token answer.
   * 
   * @throws ParseException If the answer is not a JSON object.
   */
  public synchronized void updateAuthenticationDetails(String serverUrl, String jsonBody) throws ParseException {
    // A missing body is reported as a parse error, so callers handle a single exception type.
    if (jsonBody == null) {
      throw new ParseException(ParseException.ERROR_UNEXPECTED_EXCEPTION);
    }
    Object parsed = new JSONParser().parse(jsonBody);
    if (!(parsed instanceof JSONObject)) {
      // A JSON array or a bare value is rejected; only an object carries the tokens.
      throw new ParseException(ParseException.ERROR_UNEXPECTED_TOKEN, parsed);
    }
    JSONObject authData = (JSONObject) parsed;

    Object userData = authData.get("user");
    // The user is replaced only when the answer has a user object; otherwise the previous user
    // stays.
    if (userData instanceof JSONObject) {
      user = createUser((JSONObject) userData);
    }
    // Set before the URL is saved, so the listeners of the server option see it in use.
    serverUrlInUse = serverUrl;
    Object refreshToken = authData.get("refresh_token");
    // Absent keys keep the earlier values. An answer without "refresh_token" keeps the stored one.
    if (refreshToken != null) {
      OptionsManager.getInstance().setOption(OptionTag.REFRESH_TOKEN, refreshToken.toString());
    }
    Object newAccessToken = authData.get("access_token");
    if (newAccessToken != null) {
      accessToken = newAccessToken.toString();
    }
    // With an imposed server the saved option is never overwritten.
    if (ReviewContributeTasksPluginExtension.getImposedServerURL() == null) {
      saveServerURL(serverUrl);
    }
  }

  /**
   * Signs in again to the given server with the stored refresh token.
   * 
   * @param serverUrl The server URL, without a trailing '/'.
   * 
   * @throws ServerRequestException If the server refuses the refresh token or cannot be reached.
   * @throws ParseException If the answer cannot be read.
   */
  public synchronized void refreshAuthenticationForConnect(String serverUrl) throws ServerRequestException, ParseException {
    Optional<String> refreshToken = getRefreshTokenFromOptions();
    // Without a stored refresh token nothing is requested and nothing changes, so the caller must
    // check isConnected() afterwards.
    if (refreshToken.isPresent()) {
      String answer = requestNewTokens(serverUrl, refreshToken.get(), OperationType.CONNECT);
      updateAuthenticationDetails(serverUrl, answer);
    }
  }

  /**
   * Obtains a new access token from the server in use, with the stored refresh token.
   */
  @Override
  public synchronized void refreshAuthentication(OperationType operationType) throws ServerRequestException {
    Optional<String> serverUrl = getServerUrlInUse();
    Optional<String> refreshToken = getRefreshTokenFromOptions();
    // Both a server in use and a stored refresh token are needed. After clear() or before any
    // sign-in, the data counts as expired.
    if (!serverUrl.isPresent() || !refreshToken.isPresent()) {
      throw new AuthDataExpiredException();
    }
    String answer = requestNewTokens(serverUrl.get(), refreshToken.get(), operationType);
    try {
      // The answer is wrapped with the operation type, so the caller gets a ServerRequestException
      // like any other request failure.
      updateAuthenticationDetails(serverUrl.get(), answer);
    } catch (ParseException e) {
      throw new ServerOperationException(operationType, e);
    }
    if (log.isDebugEnabled()) {
      log.debug("Access token refreshed for {}", serverUrl.get());
    }
  }

  /**
   * Posts the refresh token to the server.
   * 
   * @param serverUrl The server URL.
   * @param refreshToken The refresh token.
   * @param operationType The operation that needs the new tokens.
   * 
   * @return The token answer.
   * 
   * @throws ServerRequestException If the request fails; an {@link AuthDataExpiredException} if the
   * server refuses the refresh token.
   */
  private String requestNewTokens(String serverUrl, String refreshToken, OperationType operationType) 
      throws ServerRequestException {
    // The body is form-encoded. For example, the token "a+b/c" is sent as
    // "refresh_token=a%2Bb%2Fc".
    StringEntity entity = new StringEntity(
        "refresh_token=" + URLEncoder.encode(refreshToken, StandardCharsets.UTF_8), StandardCharsets.UTF_8.name());
    // No bearer token: the refresh token is the credential. One attempt only.
    HttpURLConnection conn = new ServerUrlConnectionBuilderImpl(this)
        .setMethod(ConnectionType.POST)
        .setEntity(entity)
        .openServerConnection(serverUrl + REFRESH_PATH, operationType);
    // The connection is disconnected on both paths. Any failure while reading the answer is
    // wrapped with the operation type.
    try {
      return ServerRequestHandlerUtil.getResponseFromConnection(conn);
    } catch (Exception e) {
      throw new ServerOperationException(operationType, e);
    } finally {
      conn.disconnect();
    }
  }

  /**
   * @param userData The user object of the token answer.
   * 
   * @return The user.
   */
  private static User createUser(JSONObject userData) {
    // Missing fields become null instead of failing.
    Object userId = userData.get("userId");
    Object userName = userData.get("userName");
    Object email = userData.get("email");
    return new User(
        userId != null ? userId.toString() : null,
        userName != null ? userName.toString() : null,
        email != null ? email.toString() : null,
        Boolean.TRUE.equals(userData.get("author")));
  }
}
