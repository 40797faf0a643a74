// Stands in for the collaboration server: its REST API, answered from the in-memory state.
package com.valtevik.stub.server;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.valtevik.stub.server.ServerState.Commit;
import com.valtevik.stub.server.ServerState.Grant;
import com.valtevik.stub.server.ServerState.Lock;
import com.valtevik.stub.server.ServerState.Project;
import com.valtevik.stub.server.ServerState.Task;
import com.valtevik.stub.server.ServerState.User;
import com.valtevik.stub.server.ServerState.Workspace;

/**
 * The REST calls of the client (see the server API notes), one handler for the whole server.
 */
class RestApi implements HttpHandler {

  private static final Logger log = LoggerFactory.getLogger(RestApi.class);

  /** Seconds, sent as the "refreshTime" header. */
  private static final String REFRESH_TIME = "30";

  /** The client's own product name constant, or null when the client is not on the classpath. */
  private static final String PRODUCT_NAME = readProductName();

  /** An answer: status, content type, body and extra headers. */
  static final class Response {
    final int status;
    final String contentType;
    final byte[] body;
    final Map<String, String> headers = new LinkedHashMap<>();

    Response(int status, String contentType, byte[] body) {
      this.status = status;
      this.contentType = contentType;
      this.body = body;
    }

    Response header(String name, String value) {
      headers.put(name, value);
      return this;
    }
  }

  /** A failure to give once: {method, path prefix, Response}. */
  final List<Object[]> failures = new ArrayList<>();

  private final ServerState state;

  /** Where GET / redirects to (the socket server), or null. */
  volatile String rootRedirect;

  /** How long the exchange call waits for the grant's approval. */
  long exchangeTimeoutMs = 19 * 60 * 1000L;

  RestApi(ServerState state) {
    this.state = state;
  }

  @Override
  public void handle(HttpExchange ex) throws IOException {
    Response r;
    try {
      byte[] body = ex.getRequestBody().readAllBytes();
      synchronized (state) {
        r = route(ex, body);
      }
    } catch (InterruptedException e) {
      r = text(503, "Stopping");
    } catch (Exception e) {
      log.warn("Request failed: " + ex.getRequestURI(), e);
      r = text(500, String.valueOf(e));
    }
    if (r.contentType != null) {
      ex.getResponseHeaders().set("Content-Type", r.contentType);
    }
    r.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
    ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(r.body);
    }
  }

  private Response route(HttpExchange ex, byte[] body) throws Exception {
    String method = ex.getRequestMethod();
    String path = ex.getRequestURI().getRawPath();
    Map<String, List<String>> query = parseForm(ex.getRequestURI().getRawQuery());
    for (Iterator<Object[]> it = failures.iterator(); it.hasNext();) {
      Object[] f = it.next();
      if (f[0].equals(method) && path.startsWith((String) f[1])) {
        it.remove();
        return (Response) f[2];
      }
    }
    if (!"GET".equals(method) && ex.getRequestHeaders().getFirst("X-Requested-With") == null) {
      return text(400, "Missing X-Requested-With header");
    }
    List<String> seg = new ArrayList<>();
    for (String s : path.split("/")) {
      if (!s.isEmpty()) {
        seg.add(decodeURIComponent(s));
      }
    }
    String p = String.join("/", seg);
    String call = method + " " + p;

    // Calls without a user.
    switch (call) {
      case "GET ":
        return rootRedirect != null
            ? new Response(302, null, new byte[0]).header("Location", rootRedirect)
            : html("Collaboration server stand-in");
      case "GET api/about":
        Map<String, Object> about = new LinkedHashMap<>();
        about.put("product_name", PRODUCT_NAME);
        about.put("version", state.version);
        return json(about);
      case "GET config.js":
        return new Response(200, "application/javascript",
            ("window.__w_r_c__ = " + features() + ";").getBytes(StandardCharsets.UTF_8));
      case "GET config.json":
        return json(ServerState.MAPPER.readTree(features()));
      case "GET consent":
        Grant grant = state.grantsByLogin.get(first(query, "grant"));
        if (grant == null) {
          return new Response(404, "text/html; charset=utf-8", "<html><body>Unknown grant</body></html>".getBytes(StandardCharsets.UTF_8));
        }
        grant.userId = state.signInUserId;
        state.notifyAll();
        return html("Approved");
      case "POST api/oauth/authorize":
        Grant g = new Grant();
        if (state.autoApproveGrants) {
          g.userId = state.signInUserId;
        }
        state.grantsByLogin.put(g.login, g);
        return json(Map.of("login", g.login, "done", g.done));
      case "POST api/oauth/exchange":
        return exchange(first(parseForm(utf8(body)), "grant_token"));
      case "POST api/oauth/refresh":
        String userId = state.refreshTokens.get(first(parseForm(utf8(body)), "refresh_token"));
        return userId == null ? text(401, "Unknown refresh token") : json(tokens(userId, null));
      case "POST api/oauth/disconnect":
        state.refreshTokens.remove(first(parseForm(utf8(body)), "refresh_token"));
        state.accessTokens.remove(bearer(ex));
        return ok();
      default:
    }

    if (!seg.isEmpty() && !"api".equals(seg.get(0))) {
      return text(404, "Not found");
    }
    Object[] token = state.accessTokens.get(bearer(ex));
    if (token == null || (Long) token[1] < System.currentTimeMillis()) {
      return text(401, "Missing or expired access token");
    }
    User user = state.users.get(token[0]);

    switch (call) {
      case "GET api/me":
        Map<String, Object> me = userJson(user);
        me.put("organizationData", Map.of("displayName", "Example Organization"));
        return json(me);
      case "GET api/review/tasks":
        List<Object> list = new ArrayList<>();
        for (Task t : state.tasks.values()) {
          if (t.ownerUserId.equals(user.userId)) {
            list.add(taskJson(t, false));
          }
        }
        return json(list).header("refreshTime", REFRESH_TIME);
      case "GET api/review/activities/statistics":
        return activities(user, query);
      case "POST api/review/tasks/upload":
        Multipart parts = new Multipart(ex.getRequestHeaders().getFirst("Content-Type"), body);
        if (parts.text("details") == null || parts.parts.get("task") == null) {
          return json(400, Map.of("reason", "incomplete_archive_content"));
        }
        return json(taskJson(state.createTask(user.userId, parts.text("details"), parts.parts.get("task")), false));
      case "GET api/author/files":
      case "POST api/author/files":
        return taskFile(method, first(query, "url"), body, user);
      case "GET api/notifications/authenticationToken":
        String notificationToken = ServerState.randomHex(20);
        state.notificationTokens.put(notificationToken, user.userId);
        return text(200, notificationToken);
      case "GET api/notifications/authorizationToken":
        return text(200, authorizationToken(user, query.getOrDefault("topic", List.of())));
      case "POST api/notifications/ping":
        state.publisher.accept("ping" + user.userId, user.userId);
        return ok();
      default:
    }
    if (seg.size() >= 4 && p.startsWith("api/review/tasks/")) {
      return task(method, seg, user);
    }
    if (seg.size() == 4 && p.startsWith("api/author/lock/")) {
      return lock(method, seg.get(3), query, user);
    }
    // The client's projects prefix: its middle segment is not checked.
    if (seg.size() >= 3 && "projects".equals(seg.get(2))) {
      return projects(method, seg.subList(3, seg.size()), query, body, ex, user);
    }
    return text(404, "Not found");
  }

  private Response exchange(String done) throws InterruptedException {
    Grant grant = null;
    for (Grant g : state.grantsByLogin.values()) {
      if (g.done.equals(done)) {
        grant = g;
      }
    }
    if (grant == null) {
      return text(400, "Unknown grant");
    }
    // Long poll: the monitor is released while waiting for the consent page.
    long deadline = System.currentTimeMillis() + exchangeTimeoutMs;
    while (grant.userId == null) {
      long left = deadline - System.currentTimeMillis();
      if (left <= 0) {
        return text(403, "The grant was not approved");
      }
      state.wait(left);
    }
    state.grantsByLogin.remove(grant.login);
    return json(tokens(grant.userId, ServerState.randomHex(20)));
  }

  /**
   * Issues an access token; a new refresh token when given, else the user's current one.
   */
  private Map<String, Object> tokens(String userId, String refreshToken) {
    if (refreshToken == null) {
      for (Map.Entry<String, String> e : state.refreshTokens.entrySet()) {
        if (e.getValue().equals(userId)) {
          refreshToken = e.getKey();
        }
      }
    }
    state.refreshTokens.put(refreshToken, userId);
    String access = ServerState.randomHex(20);
    state.accessTokens.put(access,
        new Object[] {userId, System.currentTimeMillis() + ServerState.ACCESS_TOKEN_SECONDS * 1000});
    Map<String, Object> answer = new LinkedHashMap<>();
    answer.put("access_token", access);
    answer.put("refresh_token", refreshToken);
    answer.put("token_type", "Bearer");
    answer.put("expires_in", ServerState.ACCESS_TOKEN_SECONDS);
    answer.put("user", userJson(state.users.get(userId)));
    return answer;
  }

  private Response activities(User user, Map<String, List<String>> query) {
    String from = first(query, "countChangesFrom");
    long fromTime = from == null ? 0 : Long.parseLong(from);
    String only = first(query, "task");
    List<Object> activities = new ArrayList<>();
    for (Task t : state.tasks.values()) {
      if (t.ownerUserId.equals(user.userId) && (only == null || only.equals(t.id))) {
        Set<String> changed = new LinkedHashSet<>();
        for (Object[] change : t.changes) {
          if ((Long) change[1] >= fromTime) {
            changed.add((String) change[0]);
          }
        }
        Map<String, Object> a = new LinkedHashMap<>();
        a.put("taskID", t.id);
        a.put("hasChanges", !changed.isEmpty());
        // Comments are not kept by the stand-in.
        a.put("lastCommentsCount", 0);
        a.put("lastChangedFiles", changed);
        activities.add(a);
      }
    }
    Map<String, Object> answer = new LinkedHashMap<>();
    answer.put("generationTime", System.currentTimeMillis());
    answer.put("tasksActivities", activities);
    return json(answer);
  }

  /**
   * Calls under api/review/tasks/{id}.
   */
  private Response task(String method, List<String> seg, User user) throws Exception {
    Task t = state.tasks.get(seg.get(3));
    if (t == null) {
      return text(404, "No such task");
    }
    String call = method + " " + String.join("/", seg.subList(4, seg.size()));
    switch (call) {
      case "GET ":
        return json(taskJson(t, true));
      case "DELETE ":
      case "POST delete":
        if (!t.ownerUserId.equals(user.userId)) {
          return text(403, "Not the owner");
        }
        state.tasks.remove(t.id);
        state.publishTaskChange(t, "deleted");
        return ok();
      case "POST reopenReview":
        t.reviewClosed = false;
        state.publishTaskChange(t, "reopened");
        return ok();
      case "POST closeReview":
        t.reviewClosed = true;
        state.publishTaskChange(t, "closed");
        return ok();
      case "POST markLegacyTaskAsIntegrated":
        t.integratingReviews = true;
        state.publishTaskChange(t, "integrated");
        return ok();
      case "GET download/original/details":
        return new Response(200, "application/json", t.detailsJson.getBytes(StandardCharsets.UTF_8));
      case "GET download/original/zip":
        return new Response(200, "application/zip", t.originalZip);
      case "GET download/original":
        return new Response(200, "application/zip", t.originalZip)
            .header("task-details", ServerState.MAPPER.readTree(t.detailsJson).toString());
      case "GET download/modified/modified.zip":
        return new Response(200, "application/zip", ServerState.zip(t.files))
            .header("creation-time", String.valueOf(System.currentTimeMillis()));
      default:
        return text(404, "Not found");
    }
  }

  /**
   * GET/POST api/author/files?url=rest://platform/{taskId}/HEAD/{encodedPath}
   */
  private Response taskFile(String method, String url, byte[] body, User user) {
    String prefix = "rest://platform/";
    int head = url == null ? -1 : url.indexOf("/HEAD/");
    if (head < 0 || !url.startsWith(prefix)) {
      return text(400, "Bad file URL");
    }
    Task t = state.tasks.get(url.substring(prefix.length(), head));
    String path = decodeURIComponent(url.substring(head + "/HEAD/".length()));
    if (t == null) {
      return text(404, "No such task");
    }
    if ("POST".equals(method)) {
      state.changeTaskFile(t, path, body, user.userId);
      return ok();
    }
    byte[] content = t.files.get(path);
    return content == null ? text(404, "No such file") : new Response(200, "application/octet-stream", content);
  }

  /**
   * POST/DELETE api/author/lock/{fileId}
   */
  private Response lock(String method, String fileId, Map<String, List<String>> query, User user) {
    boolean known = state.tasks.values().stream().anyMatch(t -> t.fileIds.containsValue(fileId));
    if (!known) {
      return text(404, "No such file");
    }
    Lock lock = state.locks.get(fileId);
    long now = System.currentTimeMillis();
    boolean otherOwner = lock != null && lock.expiresAt > now && !lock.ownerId.equals(user.userId);
    if ("DELETE".equals(method)) {
      if (!otherOwner) {
        state.locks.remove(fileId);
      }
      return ok();
    }
    if (!otherOwner) {
      String timeout = first(query, "timeout");
      lock = new Lock(user.userId, now + (timeout == null ? 60000 : Long.parseLong(timeout)));
      state.locks.put(fileId, lock);
    }
    Map<String, Object> answer = new LinkedHashMap<>();
    answer.put("ownerId", lock.ownerId);
    User owner = state.users.get(lock.ownerId);
    answer.put("ownerName", owner == null ? lock.ownerId : owner.userName);
    answer.put("timeToLive", lock.expiresAt - now);
    return json(answer);
  }

  /**
   * Calls under the projects prefix; rest = the segments after it.
   */
  private Response projects(String method, List<String> rest, Map<String, List<String>> query, byte[] body,
      HttpExchange ex, User user) throws IOException {
    if (rest.isEmpty()) {
      List<Object> list = new ArrayList<>();
      if (user.author) {
        for (Project pr : state.projects.values()) {
          list.add(Map.of("projectId", pr.projectId, "name", pr.name, "branch", pr.defaultBranch));
        }
      }
      return json(list).header("refreshTime", REFRESH_TIME);
    }
    Project project = state.projects.get(rest.get(0));
    if (project == null) {
      return text(404, "No such project");
    }
    String call = method + " " + String.join("/", rest.subList(1, rest.size()));
    if ("GET branches".equals(call)) {
      return json(Map.of("branches", new ArrayList<>(project.branches.keySet()))).header("refreshTime", REFRESH_TIME);
    }
    String branch = first(query, call.endsWith("workspaces/file") ? "revision" : "branch");
    if (branch == null || branch.isBlank()) {
      branch = project.defaultBranch;
    }
    Commit head = project.head(branch);
    if (head == null) {
      return text(404, "No such branch");
    }
    Workspace ws = state.workspace(user.userId, project, branch);
    String path = first(query, "path");
    if (call.endsWith("workspaces/file") && !"POST".equals(method) && path == null) {
      return text(400, "Missing path");
    }
    switch (call) {
      case "GET workspaces/files":
        List<Object> files = new ArrayList<>();
        Map<String, Boolean> entries = new TreeMap<>();
        ServerState.allFolders(ws.files, ws.folders).forEach(f -> entries.put(f, true));
        ws.files.keySet().forEach(f -> entries.put(f, false));
        entries.forEach((entry, dir) -> {
          Map<String, Object> f = new LinkedHashMap<>();
          f.put("name", entry.substring(entry.lastIndexOf('/') + 1));
          f.put("path", entry);
          f.put("directory", dir);
          files.add(f);
        });
        return json(files).header("refreshTime", REFRESH_TIME);
      case "GET workspaces/file":
        byte[] content = ws.files.get(path);
        return content == null ? text(404, "No such file")
            : new Response(200, "application/octet-stream", content).header("ETag", "\"" + ServerState.sha1(content) + "\"");
      case "PUT workspaces/file":
        ws.files.put(path, body);
        return ok();
      case "POST workspaces/file":
        Multipart parts = new Multipart(ex.getRequestHeaders().getFirst("Content-Type"), body);
        String filePath = parts.text("filename");
        if (filePath == null || parts.parts.get("file") == null) {
          return text(400, "Missing filename or file");
        }
        boolean existed = ws.files.containsKey(filePath);
        ws.files.put(filePath, parts.parts.get("file"));
        return json(Map.of("filePath", filePath, "modifiedStatus", existed ? "MODIFIED" : "ADDED"));
      case "POST workspaces/insert-empty-folder":
        String folder = utf8(body).trim();
        ws.folders.add(folder);
        return json(Map.of("path", folder)).header("refreshTime", REFRESH_TIME);
      case "GET workspaces/incoming-commits/overview":
        List<Commit> commits = project.branches.get(branch);
        Map<String, Object> overview = new LinkedHashMap<>();
        overview.put("hasConflicts", !ServerState.conflicts(ws, head).isEmpty());
        overview.put("totalIncomingCommits", commits.size() - 1 - commits.indexOf(ws.base));
        overview.put("lastCommitInTheWorkspace", commitJson(ws.base));
        return json(overview).header("refreshTime", REFRESH_TIME);
      case "GET workspaces/changed-files":
        List<Object> changed = new ArrayList<>();
        ServerState.diff(ws.base.files, ws.files).forEach((f, status) -> changed.add(Map.of("path", f, "status", status)));
        Map<String, Object> outgoing = new LinkedHashMap<>();
        outgoing.put("baseQualifiedSha", sha(ws.base.sha, branch));
        outgoing.put("headQualifiedSha", sha(head.sha, branch));
        outgoing.put("changedFiles", changed);
        return json(outgoing).header("refreshTime", REFRESH_TIME);
      case "POST workspaces/auto-merge-from-project-head":
        return json(pull(ws, head, branch, user)).header("refreshTime", REFRESH_TIME);
      case "POST workspaces/integrate":
        if (ws.base != head) {
          return text(409, "Incoming commits: pull first");
        }
        if (!ServerState.diff(ws.base.files, ws.files).isEmpty() || !ws.folders.equals(ws.base.folders)) {
          Map<String, byte[]> changes = new TreeMap<>(ws.files);
          ws.base.files.keySet().stream().filter(f -> !ws.files.containsKey(f)).forEach(f -> changes.put(f, null));
          ws.base = state.commit(project, branch, user.userName, utf8(body), changes, ws.folders);
        }
        return text(200, ws.base.sha).header("refreshTime", REFRESH_TIME);
      default:
        return text(404, "Not found");
    }
  }

  /**
   * Merges the branch head into the workspace, unless both changed a file differently.
   */
  private Map<String, Object> pull(Workspace ws, Commit head, String branch, User user) {
    Map<String, Object> diff = new LinkedHashMap<>();
    diff.put("baseQualifiedSha", sha(ws.base.sha, branch));
    diff.put("rightQualifiedSha", sha(head.sha, branch));
    diff.put("leftQualifiedSha", sha(ServerState.sha1(ServerState.zip(ws.files)), "workspaces/" + user.userId + "/" + branch));
    List<Object> modified = new ArrayList<>();
    diff.put("modifiedFiles", modified);
    Map<String, Object> answer = new LinkedHashMap<>();
    answer.put("diff", diff);
    Map<String, String> conflicts = ServerState.conflicts(ws, head);
    if (ws.base == head) {
      answer.put("type", "DESTINATION_ALREADY_UP_TO_DATE");
    } else if (!conflicts.isEmpty()) {
      answer.put("type", "CONFLICTS_DETECTED");
      conflicts.forEach((path, status) -> modified.add(Map.of("path", path, "status", status)));
    } else {
      Map<String, String> left = ServerState.diff(ws.base.files, ws.files);
      ServerState.diff(ws.base.files, head.files).forEach((path, status) -> {
        if (!left.containsKey(path)) {
          modified.add(Map.of("path", path, "status", status + "_BY_RIGHT"));
          if (head.files.containsKey(path)) {
            ws.files.put(path, head.files.get(path));
          } else {
            ws.files.remove(path);
          }
        }
      });
      ws.folders.addAll(head.folders);
      ws.base = head;
      answer.put("type", "MERGE_COMPLETED");
    }
    return answer;
  }

  private String authorizationToken(User user, List<String> topics) throws IOException {
    List<String> allowed = new ArrayList<>();
    List<String> denied = new ArrayList<>();
    for (String topic : topics) {
      boolean own = topic.equals("userTasks" + user.userId) || topic.equals("ping" + user.userId)
          || (topic.startsWith("task") && state.tasks.containsKey(topic.substring(4))
              && state.tasks.get(topic.substring(4)).ownerUserId.equals(user.userId));
      (own ? allowed : denied).add(topic);
    }
    Map<String, Object> payload = new LinkedHashMap<>();
    payload.put("sub", user.userId);
    payload.put("allowed", allowed);
    payload.put("denied", denied);
    Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
    // Unsigned: the client does not check the signature; the socket side knows the tokens given out.
    String jwt = b64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
        + b64.encodeToString(ServerState.MAPPER.writeValueAsBytes(payload)) + ".unsigned";
    state.authorizationTokens.add(jwt);
    return jwt;
  }

  private Map<String, Object> taskJson(Task t, boolean withFiles) {
    // The task's map: a map among the review files, else the root map packaged with them.
    String map = null;
    for (String path : t.entryPoints) {
      if (map == null && path.endsWith(".ditamap")) {
        map = path;
      }
    }
    for (String path : t.files.keySet()) {
      if (map == null && path.endsWith(".ditamap")) {
        map = path;
      }
    }
    Map<String, Object> json = new LinkedHashMap<>();
    json.put("id", t.id);
    json.put("summary", t.title);
    json.put("timestamp", t.timestamp);
    json.put("reviewClosed", t.reviewClosed);
    json.put("integratingReviews", t.integratingReviews);
    json.put("mapServerRelativeBrowserUrl", map == null ? null : "/tasks/" + t.id + "/edit/" + encodePath(map));
    json.put("includesContextMap", map != null);
    json.put("dueDate", t.dueDate);
    if (withFiles) {
      List<Object> files = new ArrayList<>();
      t.fileIds.forEach((path, id) -> files.add(Map.of("path", encodePath(path), "id", id)));
      json.put("files", files);
    }
    return json;
  }

  private static Map<String, Object> commitJson(Commit c) {
    Map<String, Object> json = new LinkedHashMap<>();
    json.put("authorName", c.authorName);
    json.put("commitTime", c.commitTime);
    int eol = c.message.indexOf('\n');
    json.put("shortCommitMessage", eol < 0 ? c.message : c.message.substring(0, eol));
    json.put("fullCommitMessage", c.message);
    json.put("commitSha", c.sha);
    return json;
  }

  private static Map<String, Object> sha(String sha, String branch) {
    return Map.of("sha", sha, "branch", branch);
  }

  static Map<String, Object> userJson(User user) {
    Map<String, Object> json = new LinkedHashMap<>();
    json.put("userId", user.userId);
    json.put("userName", user.userName);
    json.put("email", user.email);
    json.put("author", user.author);
    return json;
  }

  private static String features() {
    return "{\"REAL_TIME_NOTIFICATIONS\":true}";
  }

  /**
   * The private static final String field of the client's connection checker whose name is its
   * value upper-cased with spaces as '_'.
   */
  private static String readProductName() {
    try {
      Class<?> checker = Class.forName("com.valtevik.connectiontest.TestServerConnectionChecker");
      for (Field f : checker.getDeclaredFields()) {
        int m = f.getModifiers();
        if (f.getType() == String.class && Modifier.isPrivate(m) && Modifier.isStatic(m) && Modifier.isFinal(m)) {
          f.setAccessible(true);
          String value = (String) f.get(null);
          if (value != null && f.getName().equals(value.toUpperCase().replace(' ', '_'))) {
            return value;
          }
        }
      }
    } catch (ReflectiveOperationException | LinkageError e) {
      log.info("The client's connection checker is not on the classpath: product_name is null");
    }
    return null;
  }

  private static String bearer(HttpExchange ex) {
    String auth = ex.getRequestHeaders().getFirst("Authorization");
    return auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
  }

  static Map<String, List<String>> parseForm(String form) {
    Map<String, List<String>> map = new LinkedHashMap<>();
    if (form != null && !form.isEmpty()) {
      for (String pair : form.split("&")) {
        int eq = pair.indexOf('=');
        String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
        String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
        map.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
      }
    }
    return map;
  }

  private static String first(Map<String, List<String>> map, String key) {
    List<String> values = map.get(key);
    return values == null ? null : values.get(0);
  }

  /** Percent-decoding where '+' stays '+'. */
  static String decodeURIComponent(String s) {
    return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
  }

  /** Percent-encodes each segment of a relative path, keeping the '/'. */
  static String encodePath(String path) {
    List<String> segments = new ArrayList<>();
    for (String s : path.split("/")) {
      segments.add(URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20"));
    }
    return String.join("/", segments);
  }

  private static String utf8(byte[] body) {
    return new String(body, StandardCharsets.UTF_8);
  }

  static Response json(Object value) {
    return json(200, value);
  }

  static Response json(int status, Object value) {
    try {
      return new Response(status, "application/json", ServerState.MAPPER.writeValueAsBytes(value));
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  static Response text(int status, String text) {
    return new Response(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
  }

  private static Response html(String text) {
    return new Response(200, "text/html; charset=utf-8",
        ("<html><body><p>" + text + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
  }

  private static Response ok() {
    return new Response(200, null, new byte[0]);
  }
}
