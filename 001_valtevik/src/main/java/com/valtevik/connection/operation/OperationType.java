/*
 * Kinds of server operation that a ServerOperationException reports as failed; an expired session
 * is reported as CONNECT.
 */
package com.valtevik.connection.operation;

/**
 * The operations made against the server.
 */
public enum OperationType {
  CONNECT,
  DISCONNECT,
  OPEN_IN_EDITOR,
  DELETE_TASK,
  GET_CHANGES,
  GET_TASKS,
  UPLOAD_TASK,
  GET_PROJECTS,
  GET_PROJECT_BRANCHES,
  GET_PROJECT_FILES,
  GET_COMMIT_STATUS,
  NEW_FOLDER,
  PULL_INCOMMING_COMMITS,
  PUSH_OUTGOING_CHANGES,
  UPLOAD_FILE
}
