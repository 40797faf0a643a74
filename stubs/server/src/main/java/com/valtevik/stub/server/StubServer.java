// Stands in for the collaboration server: an in-memory server on 127.0.0.1 that tests start in-process.
package com.valtevik.stub.server;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import com.sun.net.httpserver.HttpServer;
import com.valtevik.stub.server.ServerState.Commit;
import com.valtevik.stub.server.ServerState.Project;
import com.valtevik.stub.server.ServerState.Task;
import com.valtevik.stub.server.ServerState.User;

/**
 * The collaboration server stand-in. Start it, point the client's server address at
 * {@link #getUrl()}, and act "on the server" as other people would with the methods below.
 * The default user "u1" (an author) signs in unless {@link #setSignInUser(String)} says otherwise.
 */
public class StubServer {

  private final int port;
  private final ServerState state = new ServerState();
  private final RestApi restApi = new RestApi(state);
  private final Notifications notifications = new Notifications(state);
  private HttpServer http;
  private ExecutorService executor;

  /**
   * @param port The port, 0 for a free one.
   * @param seedProjectsDir A folder whose subfolders are projects (folder name = project id and
   * name, branch "main", files = the subfolder's files), or <code>null</code>.
   */
  public StubServer(int port, File seedProjectsDir) throws IOException {
    this.port = port;
    if (seedProjectsDir != null) {
      File[] dirs = seedProjectsDir.listFiles(File::isDirectory);
      if (dirs == null) {
        throw new IOException("Not a folder: " + seedProjectsDir);
      }
      for (File dir : dirs) {
        Map<String, byte[]> files = new TreeMap<>();
        try (Stream<Path> paths = Files.walk(dir.toPath())) {
          for (Path p : (Iterable<Path>) paths.filter(Files::isRegularFile)::iterator) {
            files.put(dir.toPath().relativize(p).toString().replace(File.separatorChar, '/'), Files.readAllBytes(p));
          }
        }
        addProject(dir.getName(), files);
      }
    }
  }

  /**
   * Starts the REST server and the socket.io server (on a free port; GET / redirects to it).
   */
  public void start() throws IOException {
    notifications.start();
    restApi.rootRedirect = notifications.getUrl();
    http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    http.createContext("/", restApi);
    executor = Executors.newCachedThreadPool(r -> {
      Thread t = new Thread(r, "server-stub-http");
      t.setDaemon(true);
      return t;
    });
    http.setExecutor(executor);
    http.start();
  }

  public void stop() {
    if (http != null) {
      http.stop(0);
      // Interrupts exchange calls still waiting for a consent.
      executor.shutdownNow();
      http = null;
    }
    notifications.stop();
  }

  /**
   * Stops the socket.io server, as a lost connection, or starts it again on its port.
   */
  public void setNotificationsRunning(boolean running) throws IOException {
    if (running) {
      notifications.start();
    } else {
      notifications.stop();
    }
  }

  /**
   * @return The number of notification sockets subscribed to the topic (e.g. "userTasksu1").
   */
  public int getSubscribers(String topic) {
    return notifications.subscribers(topic);
  }

  /**
   * @return "http://127.0.0.1:port".
   */
  public String getUrl() {
    return "http://127.0.0.1:" + http.getAddress().getPort();
  }

  /**
   * @param autoApprove <code>true</code> to approve each sign-in grant as it is made (no browser).
   */
  public void setAutoApproveGrants(boolean autoApprove) {
    synchronized (state) {
      state.autoApproveGrants = autoApprove;
    }
  }

  /**
   * @param version The version /api/about reports (default "7.0.0").
   */
  public void setVersion(String version) {
    synchronized (state) {
      state.version = version;
    }
  }

  /**
   * Adds (or replaces) a user.
   */
  public void addUser(String userId, String userName, String email, boolean author) {
    synchronized (state) {
      state.users.put(userId, new User(userId, userName, email, author));
    }
  }

  /**
   * @param userId The user that grants approved from now on sign in.
   */
  public void setSignInUser(String userId) {
    synchronized (state) {
      state.signInUserId = userId;
    }
  }

  /**
   * Makes every access token expired: the next call gets 401 and must refresh.
   */
  public void expireAccessTokens() {
    synchronized (state) {
      state.accessTokens.values().forEach(t -> t[1] = 0L);
    }
  }

  /**
   * Answers the next request with this method and path prefix (e.g. "POST", "/api/review/tasks/upload")
   * with the given status and body, once.
   */
  public void failNext(String method, String pathPrefix, int status, String body) {
    synchronized (state) {
      restApi.failures.add(new Object[] {method, pathPrefix, RestApi.text(status, body)});
    }
  }

  /**
   * Creates a task as if the user had uploaded it; every file is an entry point.
   *
   * @param localBaseURL The task's local base URL in its details, may be <code>null</code>.
   * @return The task id.
   */
  public String createTask(String ownerUserId, String title, Map<String, byte[]> files, String localBaseURL)
      throws IOException {
    Map<String, Object> details = new LinkedHashMap<>();
    details.put("title", title);
    details.put("dueDate", null);
    details.put("entryPoints", new ArrayList<>(files.keySet()));
    details.put("localBaseURL", localBaseURL);
    details.put("downloadTime", 0);
    synchronized (state) {
      return state.createTask(ownerUserId, ServerState.MAPPER.writeValueAsString(details), ServerState.zip(files)).id;
    }
  }

  /**
   * Changes (or adds) a file of a task as the given user, e.g. a reviewer.
   */
  public void changeTaskFile(String taskId, String path, byte[] content, String byUserId) {
    synchronized (state) {
      state.changeTaskFile(task(taskId), path, content, byUserId);
    }
  }

  /**
   * Makes the given user hold the lock of a task file for the given time.
   */
  public void lockTaskFile(String taskId, String path, String userId, long timeToLiveMs) {
    synchronized (state) {
      state.locks.put(task(taskId).fileIds.get(path), new ServerState.Lock(userId, System.currentTimeMillis() + timeToLiveMs));
    }
  }

  /**
   * @return The live locks of a task: owner user id by file path.
   */
  public Map<String, String> getTaskLocks(String taskId) {
    synchronized (state) {
      Map<String, String> result = new TreeMap<>();
      task(taskId).fileIds.forEach((path, id) -> {
        ServerState.Lock lock = state.locks.get(id);
        if (lock != null && lock.expiresAt > System.currentTimeMillis()) {
          result.put(path, lock.ownerId);
        }
      });
      return result;
    }
  }

  /**
   * Deletes a task, as from the server's page, without a notification: the client sees it at its
   * next refresh.
   */
  public void deleteTask(String taskId) {
    synchronized (state) {
      state.tasks.remove(task(taskId).id);
    }
  }

  /**
   * @return The tasks (not deleted), oldest first.
   */
  public List<Task> getTasks() {
    synchronized (state) {
      return new ArrayList<>(state.tasks.values());
    }
  }

  /**
   * @return A copy of the task's current files by path.
   */
  public Map<String, byte[]> getTaskFiles(String taskId) {
    synchronized (state) {
      return new TreeMap<>(task(taskId).files);
    }
  }

  /**
   * Adds a project with a branch "main" holding the given files.
   */
  public void addProject(String projectId, Map<String, byte[]> files) {
    synchronized (state) {
      state.addProject(projectId, files);
    }
  }

  /**
   * Commits to a project branch as another person (the branch is made from "main" if missing).
   *
   * @param changes New contents by path; <code>null</code> deletes the file.
   * @return The commit sha.
   */
  public String commit(String projectId, String branch, String authorName, String message, Map<String, byte[]> changes) {
    synchronized (state) {
      return state.commit(project(projectId), branch, authorName, message, changes, null).sha;
    }
  }

  /**
   * @return A copy of the files at the branch head by path.
   */
  public Map<String, byte[]> getProjectFiles(String projectId, String branch) {
    synchronized (state) {
      return new TreeMap<>(project(projectId).head(branch).files);
    }
  }

  /**
   * @return A copy of the user's workspace files on the branch (what the client saved, not pushed).
   */
  public Map<String, byte[]> getWorkspaceFiles(String userId, String projectId, String branch) {
    synchronized (state) {
      return new TreeMap<>(state.workspace(userId, project(projectId), branch).files);
    }
  }

  /**
   * @return The commits of a branch, oldest first.
   */
  public List<Commit> getCommits(String projectId, String branch) {
    synchronized (state) {
      return new ArrayList<>(project(projectId).branches.get(branch));
    }
  }

  private Task task(String taskId) {
    Task task = state.tasks.get(taskId);
    if (task == null) {
      throw new IllegalArgumentException("No task " + taskId);
    }
    return task;
  }

  private Project project(String projectId) {
    Project project = state.projects.get(projectId);
    if (project == null) {
      throw new IllegalArgumentException("No project " + projectId);
    }
    return project;
  }

  /**
   * Settings: --port N (default 8090), --seed DIR, --auto-approve.
   */
  public static void main(String[] args) throws IOException {
    int port = 8090;
    File seed = null;
    boolean autoApprove = false;
    for (int i = 0; i < args.length; i++) {
      switch (args[i]) {
        case "--port":
          port = Integer.parseInt(args[++i]);
          break;
        case "--seed":
          seed = new File(args[++i]);
          break;
        case "--auto-approve":
          autoApprove = true;
          break;
        default:
          System.err.println("Usage: StubServer [--port N] [--seed DIR] [--auto-approve]");
          System.exit(2);
      }
    }
    StubServer server = new StubServer(port, seed);
    server.setAutoApproveGrants(autoApprove);
    server.start();
    System.out.println("Collaboration server stand-in at " + server.getUrl()
        + " (socket.io at " + server.notifications.getUrl() + ")");
  }
}
