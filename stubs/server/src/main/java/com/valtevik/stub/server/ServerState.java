// Stands in for the collaboration server: everything it knows, kept in memory.
package com.valtevik.stub.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.BiConsumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The server's state. Every access holds the monitor of this object; the REST handler, the socket
 * handler and the test methods of {@link StubServer} all synchronize on it.
 */
public class ServerState {

  /** A user of the server. */
  public static class User {
    public final String userId;
    public final String userName;
    public final String email;
    public final boolean author;

    User(String userId, String userName, String email, boolean author) {
      this.userId = userId;
      this.userName = userName;
      this.email = email;
      this.author = author;
    }
  }

  /** A review task. */
  public static class Task {
    public final String id;
    public final String ownerUserId;
    public final String title;
    public final Long dueDate;
    public final long timestamp;
    public boolean reviewClosed;
    public boolean integratingReviews;
    /** The "details" part as uploaded. */
    public final String detailsJson;
    public final List<String> entryPoints = new ArrayList<>();
    final byte[] originalZip;
    /** Current file contents by relative path. */
    final Map<String, byte[]> files = new TreeMap<>();
    /** File ids by relative path. */
    final Map<String, String> fileIds = new TreeMap<>();
    /** File changes made by others than the owner: {fileId, time}. */
    final List<Object[]> changes = new ArrayList<>();

    Task(String id, String ownerUserId, String detailsJson, byte[] originalZip) throws IOException {
      this.id = id;
      this.ownerUserId = ownerUserId;
      this.detailsJson = detailsJson;
      this.originalZip = originalZip;
      JsonNode details = MAPPER.readTree(detailsJson);
      this.title = details.path("title").asText(null);
      this.dueDate = details.path("dueDate").isNumber() ? details.get("dueDate").asLong() : null;
      details.path("entryPoints").forEach(e -> entryPoints.add(e.asText()));
      this.timestamp = System.currentTimeMillis();
    }
  }

  /** A commit of a project branch: a full snapshot of the files and empty folders. */
  public static class Commit {
    public final String sha;
    public final String authorName;
    public final long commitTime;
    public final String message;
    final Map<String, byte[]> files;
    final Set<String> folders;

    Commit(String authorName, String message, Map<String, byte[]> files, Set<String> folders) {
      this.sha = randomHex(20);
      this.authorName = authorName;
      this.commitTime = System.currentTimeMillis();
      this.message = message;
      this.files = new TreeMap<>(files);
      this.folders = new TreeSet<>(folders);
    }
  }

  /** A project: branches with their commits, oldest first. */
  static class Project {
    final String projectId;
    final String name;
    final String defaultBranch = "main";
    final Map<String, List<Commit>> branches = new LinkedHashMap<>();

    Project(String projectId) {
      this.projectId = projectId;
      this.name = projectId;
    }

    Commit head(String branch) {
      List<Commit> commits = branches.get(branch);
      return commits == null ? null : commits.get(commits.size() - 1);
    }
  }

  /** A user's working copy of a project branch. */
  static class Workspace {
    Commit base;
    final Map<String, byte[]> files;
    final Set<String> folders;

    Workspace(Commit base) {
      this.base = base;
      this.files = new TreeMap<>(base.files);
      this.folders = new TreeSet<>(base.folders);
    }
  }

  /** A file lock. */
  static class Lock {
    final String ownerId;
    final long expiresAt;

    Lock(String ownerId, long expiresAt) {
      this.ownerId = ownerId;
      this.expiresAt = expiresAt;
    }
  }

  /** A sign-in grant made by POST /api/oauth/authorize. */
  static class Grant {
    final String login = randomHex(16);
    final String done = randomHex(16);
    String userId;
  }

  static final ObjectMapper MAPPER = new ObjectMapper();
  static final long ACCESS_TOKEN_SECONDS = 3600;
  private static final SecureRandom RANDOM = new SecureRandom();

  String version = "7.0.0";
  boolean autoApproveGrants;
  String signInUserId = "u1";
  final Map<String, User> users = new LinkedHashMap<>();
  final Map<String, Grant> grantsByLogin = new HashMap<>();
  /** Access token to {userId, expiry ms}. */
  final Map<String, Object[]> accessTokens = new HashMap<>();
  /** Refresh token to userId. */
  final Map<String, String> refreshTokens = new HashMap<>();
  /** Notifications authentication token to userId. */
  final Map<String, String> notificationTokens = new HashMap<>();
  final Map<String, Task> tasks = new LinkedHashMap<>();
  /** Locks by file id. */
  final Map<String, Lock> locks = new HashMap<>();
  final Map<String, Project> projects = new TreeMap<>();
  /** Workspaces by "userId/projectId/branch". */
  final Map<String, Workspace> workspaces = new HashMap<>();
  /** Authorization tokens (JWT) given out. */
  final Set<String> authorizationTokens = new HashSet<>();
  /** Receives (topic, argument) for every notification; the socket side sets it. */
  volatile BiConsumer<String, Object> publisher = (topic, arg) -> { };

  ServerState() {
    users.put("u1", new User("u1", "Test User", "user@example.com", true));
  }

  /**
   * Tells the owner's task list and the task's own topic that the task changed.
   */
  void publishTaskChange(Task task, String change) {
    Map<String, Object> message = new LinkedHashMap<>();
    message.put("taskId", task.id);
    message.put("change", change);
    publisher.accept("userTasks" + task.ownerUserId, message);
    publisher.accept("task" + task.id, task.id);
  }

  /**
   * Creates a task as an upload does.
   */
  Task createTask(String ownerUserId, String detailsJson, byte[] zip) throws IOException {
    Task task = new Task(randomHex(16), ownerUserId, detailsJson, zip);
    task.files.putAll(unzip(zip));
    for (String path : task.files.keySet()) {
      task.fileIds.put(path, randomHex(12));
    }
    tasks.put(task.id, task);
    publishTaskChange(task, "created");
    return task;
  }

  /**
   * Changes a file of a task, as a reviewer or the author does.
   */
  void changeTaskFile(Task task, String path, byte[] content, String userId) {
    if (!task.fileIds.containsKey(path)) {
      task.fileIds.put(path, randomHex(12));
    }
    task.files.put(path, content);
    if (!task.ownerUserId.equals(userId)) {
      task.changes.add(new Object[] {task.fileIds.get(path), System.currentTimeMillis()});
    }
    publishTaskChange(task, "fileChanged");
  }

  /**
   * Adds a project with one branch "main" whose first commit holds the given files.
   */
  Project addProject(String projectId, Map<String, byte[]> files) {
    Project project = new Project(projectId);
    List<Commit> commits = new ArrayList<>();
    commits.add(new Commit("Administrator", "Initial commit", files, new TreeSet<>()));
    project.branches.put(project.defaultBranch, commits);
    projects.put(projectId, project);
    return project;
  }

  /**
   * Adds a commit on a branch (made from the default branch's head if missing).
   *
   * @param changes New contents by path; a <code>null</code> content deletes the file.
   */
  Commit commit(Project project, String branch, String authorName, String message,
      Map<String, byte[]> changes, Set<String> folders) {
    List<Commit> commits = project.branches.computeIfAbsent(branch,
        b -> new ArrayList<>(List.of(project.head(project.defaultBranch))));
    Commit head = commits.get(commits.size() - 1);
    Map<String, byte[]> files = new TreeMap<>(head.files);
    changes.forEach((path, content) -> {
      if (content == null) {
        files.remove(path);
      } else {
        files.put(path, content);
      }
    });
    Commit commit = new Commit(authorName, message, files, folders == null ? head.folders : folders);
    commits.add(commit);
    return commit;
  }

  /**
   * @return The user's workspace on the branch, made from its head on first use.
   */
  Workspace workspace(String userId, Project project, String branch) {
    return workspaces.computeIfAbsent(userId + "/" + project.projectId + "/" + branch,
        k -> new Workspace(project.head(branch)));
  }

  /**
   * @return ADDED, MODIFIED or DELETED by path, from one file map to another.
   */
  static Map<String, String> diff(Map<String, byte[]> from, Map<String, byte[]> to) {
    Map<String, String> result = new TreeMap<>();
    to.forEach((path, content) -> {
      if (!from.containsKey(path)) {
        result.put(path, "ADDED");
      } else if (!Arrays.equals(from.get(path), content)) {
        result.put(path, "MODIFIED");
      }
    });
    from.keySet().stream().filter(p -> !to.containsKey(p)).forEach(p -> result.put(p, "DELETED"));
    return result;
  }

  /**
   * @return The paths changed in the workspace and on the branch head since the workspace's base,
   * to different results, with their pull status.
   */
  static Map<String, String> conflicts(Workspace ws, Commit head) {
    Map<String, String> left = diff(ws.base.files, ws.files);
    Map<String, String> right = diff(ws.base.files, head.files);
    Map<String, String> result = new TreeMap<>();
    left.forEach((path, l) -> {
      String r = right.get(path);
      if (r != null && !Arrays.equals(ws.files.get(path), head.files.get(path))) {
        String status;
        if ("DELETED".equals(l)) {
          status = "DELETED_BY_LEFT_AND_MODIFIED_BY_RIGHT";
        } else if ("DELETED".equals(r)) {
          status = "DELETED_BY_RIGHT_AND_MODIFIED_BY_LEFT";
        } else if ("ADDED".equals(l)) {
          status = "ADDED_BY_LEFT_AND_BY_RIGHT";
        } else {
          status = "MODIFIED_BY_LEFT_AND_BY_RIGHT";
        }
        result.put(path, status);
      }
    });
    return result;
  }

  static Map<String, byte[]> unzip(byte[] zip) throws IOException {
    Map<String, byte[]> files = new TreeMap<>();
    try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
      for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
        if (!e.isDirectory()) {
          files.put(e.getName(), in.readAllBytes());
        }
      }
    }
    return files;
  }

  static byte[] zip(Map<String, byte[]> files) {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream out = new ZipOutputStream(bytes)) {
      for (Map.Entry<String, byte[]> e : files.entrySet()) {
        out.putNextEntry(new ZipEntry(e.getKey()));
        out.write(e.getValue());
        out.closeEntry();
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return bytes.toByteArray();
  }

  static String randomHex(int bytes) {
    byte[] b = new byte[bytes];
    RANDOM.nextBytes(b);
    return java.util.HexFormat.of().formatHex(b);
  }

  static String sha1(byte[] content) {
    try {
      return java.util.HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(content));
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * @return The folders of a file map (every parent) plus the given empty folders.
   */
  static Set<String> allFolders(Map<String, byte[]> files, Set<String> emptyFolders) {
    Set<String> folders = new HashSet<>(emptyFolders);
    Set<String> paths = new HashSet<>(files.keySet());
    paths.addAll(emptyFolders);
    for (String path : paths) {
      for (int i = path.indexOf('/'); i > 0; i = path.indexOf('/', i + 1)) {
        folders.add(path.substring(0, i));
      }
    }
    return folders;
  }
}
