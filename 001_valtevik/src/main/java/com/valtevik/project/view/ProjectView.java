package com.valtevik.project.view;

import com.valtevik.connection.operation.response.IncommingCommitStatusResponse;
import com.valtevik.connection.operation.response.OutgoingCommitStatusResponse;
import com.valtevik.view.BaseView;

/**
 * The project view, as its controller sees it.
 */
public interface ProjectView extends BaseView {

  /**
   * Shows the commits to pull.
   * 
   * @param response The status, <code>null</code> when unknown.
   */
  void setIncommingCommitStatus(IncommingCommitStatusResponse response);

  /**
   * Shows the changes to push.
   * 
   * @param response The status, <code>null</code> when unknown.
   */
  void setOutgoingCommitStatus(OutgoingCommitStatusResponse response);

  /**
   * @return <code>true</code> if the view has no projects yet.
   */
  boolean shouldRetrieveProjects();
}
