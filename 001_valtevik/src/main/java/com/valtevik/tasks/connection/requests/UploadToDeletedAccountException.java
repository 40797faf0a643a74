package com.valtevik.tasks.connection.requests;

import com.valtevik.connection.operation.OperationType;
import com.valtevik.connection.operation.exception.ServerOperationException;
import com.valtevik.ui.MessagesProvider;

/**
 * Exception signaling that a remote task does not accept 
 * uploads as its creator's account is deleted.
 */
public class UploadToDeletedAccountException extends ServerOperationException {

  /**
   * generated serial version id
   */
  private static final long serialVersionUID = 8223693125783224920L;

  public UploadToDeletedAccountException() {
    // The operation type is always CONNECT, even though this is raised only during task uploads.
    super(OperationType.CONNECT, MessagesProvider.getInstance().getMessage("exception_invalid_account"));
  }
  
}
