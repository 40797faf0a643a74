package com.valtevik.view;

import com.valtevik.connection.User;
import com.valtevik.connectiontest.TestServerConnectionInfo;
import com.valtevik.controller.ErrorHandler;

/**
 * Common elements for the panels in the Oxygen plugin.
 * The panels are responsibles for a specific part of the Oxygen plugin then alternate
 * between them as needed during the plugin operation.
 *
 */
public interface BaseView {
  /**
   * @return An handler used to push error messages to.
   */
  public ErrorHandler getErrorsHandler();
  
  /**
   * Ask the editors to do a save if they're dirty.
   */
  public void askEditorsForSave();

  /**
   * Clear the user information from the view.
   */
  public void clearUserInformation();

  /**
   * Update the view with a message.
   * @param connected If the plugin is connected to the server.
   */
  public void updateView(boolean connected);
  
  /**
   * Switch the view to state waiting for authorization.
   */
  public void switchToWaitingForAuthorization();
  
  /**
   * Switch the view to state waiting for connection.
   */
  public void switchToWaitingForConnection();
  
  /**
   * Clears error message area.
   */
  public void clearErrorMessageArea();
  
  /**
   * Display user information in the specified panel.
   * 
   * @param u User.
   */
  public void displayUserInformationInPanel(User u);
  
  /**
   * Refresh connection panel.
   * */
  public void refreshConnectionPanel();
  
  /**
   * Switch view to wait for test server connection.
   * */
  public void switchToWaitingForTestServerConnection();
  
  /**
   * Set refresh icon.
   * 
   * @param visible Depending on if we want to be visible or not. 
   */
  public void setRefreshInProgressIconVisible(boolean visible);
  
  /**
   * Used by test connection panel.
   * Update status message when connection is tested.
   * 
   * @param status The status.
   * @param temporaryStatus <code>true</code> if the status is temporary and should not be kept.
   * @param icon Optional icon.
   * @param renderStatus <code>true</code> to render the status, <code>false</code> otherwise.
   * */
  public void updateTestConnectionStatus(String status, boolean temporaryStatus, String icon, boolean renderStatus);
  
  /**
   * Update user interface after the test server end.
   * 
   * @param testServerConnectionInfo The test server connection info.
   */
  public void updateForEndTestConnection(TestServerConnectionInfo testServerConnectionInfo);
  
  /**
   * Disconnects.
   * 
   * @param clearErrors If this is set to true, then the errors will be cleared.
   * @param reconfigureView If this is set to true, then the connection panel will be shown.
   * */
  public void disconnectGui(boolean clearErrors, boolean reconfigureView);
  
  /**
   * Sets whether server changes should be ignored.
   * 
   * @param shouldBeIgnored Boolean.
   * */
  public void setServerChangedShouldBeIgnored(boolean shouldBeIgnored);
}
