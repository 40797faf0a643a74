package com.valtevik.tasks.files;

import com.valtevik.connection.ServerCapabilitiesDetector;
import com.valtevik.connection.User;
import com.valtevik.tasks.connection.requests.AuthenticationInfoManager;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.time.Duration;

import ro.sync.exml.plugin.lock.LockException;
import ro.sync.exml.plugin.lock.LockHandlerBase;

/**
 * Handler for handling locks for Content Fusion url-s. 
 */
class FusionLockHandler extends LockHandlerBase {  
  
  /**
   * API Client used to communicate with the server.
   */
  private FusionApiClient apiClient;
  
  
  private FusionLockSuppressor fusionLockSuppressor;
  
  /**
   * Authentication Info.
   */
  private AuthenticationInfoManager authenticationInfoManager;
  
  private ServerCapabilitiesDetector serverCapabilitiesDetector;

  
  /**
   * Constructor.
   *
   * @param apiClient The API client used to communicate with the server.
   * @param authenticationInfoManager The authentication info manager.
   * @param serverCapabilitiesDetector The server capabilities detector.
   * @param fusionLockSuppressor Tells whether locking is suppressed for a file.
   */
  public FusionLockHandler(
		  FusionApiClient apiClient,
		  AuthenticationInfoManager authenticationInfoManager, 
		  ServerCapabilitiesDetector serverCapabilitiesDetector,
		  FusionLockSuppressor fusionLockSuppressor) {
	  this.apiClient = apiClient;
	  this.authenticationInfoManager = authenticationInfoManager;
	  this.serverCapabilitiesDetector = serverCapabilitiesDetector;
	  this.fusionLockSuppressor = fusionLockSuppressor;
  }
  
  @Override
  public void unlock(URL browserFileUrl) throws LockException {
    FusionFile fusionFile = getFusionFile(browserFileUrl);
    try {
      apiClient.unlock(fusionFile);
    } catch (IOException | NotPartOfReviewFilesException e) {
      // Failures are reported as non-fatal lock exceptions, so unlocking never aborts with an
      // unchecked error.
      throw new LockException("Cannot unlock file", false, e.getMessage());
    }
  }

  @Override
  public void updateLock(URL browserFileUrl, int timeoutSeconds) throws LockException {
	// Idle documents keep their lock released so that others can edit them; renewing it here would
	// undo that.
	if (fusionLockSuppressor.isLockSuppressed(browserFileUrl)) {
	  return;
	}
	
    FusionFile fusionFile = getFusionFile(browserFileUrl);
    
    // Without a signed-in user, lock ownership cannot be compared, so the user is asked to
    // authenticate again.
    User user = authenticationInfoManager.getUser().orElseThrow(() -> new LockException(
        "Please authenticate again in the Content Fusion Tasks Manager view.", true, null));
    try {
      FusionLockData lock = apiClient.lock(fusionFile, Duration.ofSeconds(timeoutSeconds));      
      // The server returns the current lock even when another user holds it, so ownership is
      // checked by comparing user ids.
      boolean acquired = user.getUserId().equals(lock.getOwnerId());
      if (!acquired) {
        throw new LockException("Locked by someone else.", true, "Locked by \"" + 
            lock.getOwnerName() + "\"");
      }
    } catch (NotPartOfReviewFilesException e) {
      // We don't have permission to lock a file. Probably is an auxiliary file.
      String message = "Cannot lock auxiliary task file."
          + " In order to edit the file in Oxygen, open the file in browser"
          + " then click on the \"Start Editing\" button.";
      throw new LockException(message, true, message);
    } catch (IOException e) {
      throw new LockException("Failed to acquire lock. " + e.getMessage(), true, e.getMessage());
    }
  }

  /**
   * Extract the {@link FusionFile} representation from the url provided.
   * 
   * @param browserFileUrl The browser url.
   * @return The Fusion file.
   */
  private FusionFile getFusionFile(URL browserFileUrl) {
    try {
      return FusionFile.fromBrowserUrl(
          browserFileUrl);
    } catch (MalformedURLException e1) {
      // Should never happen.
      throw new IllegalStateException();
    }
  }

  @Override
  public boolean isLockEnabled() {
    return serverCapabilitiesDetector.canSaveContentFusionFiles();
  }
  

  @Override
  public boolean isSaveAllowed(URL browserFileUrl, int timeoutSeconds) {
	 // Saving is refused for exactly the files whose locking is suppressed.
	 return fusionLockSuppressor.isLockSuppressed(browserFileUrl) ? false : true;
  }
}
