package com.valtevik.connectiontest;

import com.valtevik.connection.BrowserOpener;
import com.valtevik.ui.AWTUtil;
import com.valtevik.ui.MessagesProvider;
import com.valtevik.ui.UserInteractionHelper;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicReference;

import ro.sync.ecss.extensions.commons.ui.OKCancelDialog;

/**
 * Dialog for testing the connection to CF servers.
 * 
 */
public class TestServerConnectionDialog extends OKCancelDialog {

  /**
   * Test connection area.
   */
  private final TestServerConnectionArea statusArea;

	/**
	 * The listener for implementing test connection status updates.
	 */
	private final TestServerConnectionStatusListener testConnectionListener = 
			new TestServerConnectionStatusListener() {
		@Override
		public void updateTestConnectionStatus(final String status, final boolean temporaryStatus,
				final String icon, final boolean renderStatus) {
			// Status updates come from the worker thread and run on the event thread, which waits
			// until each update is painted.
			AWTUtil.invokeSynchronously(() -> {
				statusArea.updateStatus(status, temporaryStatus, icon, renderStatus);
				// So the dialog is rendered with the correct size when the message changes.
				TestServerConnectionDialog.this.pack();
			});
		}

		@Override
		public void startTestServerConnection() {
			AWTUtil.invokeSynchronously(statusArea::clear);
		}

		@Override
		public void endTestServerConnection(TestServerConnectionInfo connectionInfo) {
			// nothing.
		}
	};

  /**
   * Constructor.
   * 
   * @param browserOpener Used to open links from the status area in a browser.
   */
  public TestServerConnectionDialog(BrowserOpener browserOpener) {
    super(UserInteractionHelper.getDialogsParentFrame(),  MessagesProvider.getInstance().getMessage("test_connection"), true);
    
   
    setMinimumSize(new Dimension(600, 10));
    getContentPane().setLayout(new GridBagLayout());
    GridBagConstraints mainConstr = new GridBagConstraints();
    mainConstr.gridx = 0;
    mainConstr.gridy = 0;
    mainConstr.anchor = GridBagConstraints.NORTHWEST;
    mainConstr.fill = GridBagConstraints.BOTH;
    mainConstr.weightx = 1.0d;
    mainConstr.weighty = 1.0d;
    mainConstr.insets = new Insets(10, 10, 10, 10);
    
    statusArea = new TestServerConnectionArea(browserOpener);
    getContentPane().add(statusArea, mainConstr);
  }
  
  /**
   * Shows the dialog.
   * 
   * @param serverUrlStr URL of the server to check. 
   * 
   *  @return the alternate server URL to use or <code>null</code> if no
   *          alternate to be used. 
   */
  public String showDialog(String serverUrlStr) {
    String newServerURL = null;
    getOkButton().setVisible(false);
    AtomicReference<TestServerConnectionInfo> successConnInfoRef = new AtomicReference<>();
    statusArea.clear();
    // The check runs off the event thread because the modal setVisible below blocks until the
    // dialog closes.
    new Thread(() -> {
      TestServerConnectionChecker testServerConnectionChecker = 
          new TestServerConnectionChecker(testConnectionListener);
      TestServerConnectionInfo connInfo = testServerConnectionChecker.checkConnectionToCFServer(serverUrlStr);
      if (connInfo != null && connInfo.getStatusCode() == HttpURLConnection.HTTP_OK) {
        successConnInfoRef.set(connInfo);
      }
      // OK is offered only when a working alternate URL was found; otherwise there is only Close.
      // The buttons are changed on the event thread.
      AWTUtil.invokeLater(() -> {
        if (connInfo != null && connInfo.isAlternateServer() && connInfo.getStatusCode() == HttpURLConnection.HTTP_OK) {
          // One option to confirm.
          getRootPane().setDefaultButton(getOkButton());
          getOkButton().setVisible(true);
          setOkButtonText(MessagesProvider.getInstance().getMessage("yes"));
          setCancelButtonText(MessagesProvider.getInstance().getMessage("no"));
        } else {
          // Only option is to close.
          getRootPane().setDefaultButton(getCancelButton());
          getOkButton().setVisible(false);
          getCancelButton().setVisible(true);
          setCancelButtonText(MessagesProvider.getInstance().getMessage("close"));
          getCancelButton().requestFocus();
        }
      });
    }).start();
    
    pack();
    Frame parentFrame = UserInteractionHelper.getDialogsParentFrame();
    if (parentFrame != null) {
      setLocationRelativeTo(parentFrame);
    }
    // This call blocks while the dialog is modal; the worker thread fills the area and changes the
    // buttons meanwhile.
    setVisible(true);
    if(getResult() == RESULT_OK) {
    	TestServerConnectionInfo successConnInfo = successConnInfoRef.get();
    	// The same conditions as the OK-button rule apply, so a plain success returns null and the
    	// current URL is kept.
    	if(successConnInfo != null && successConnInfo.isAlternateServer() && successConnInfo.getStatusCode() == HttpURLConnection.HTTP_OK) {
    		newServerURL = successConnInfo.getServerUrl();
    	}
    }
    
    return newServerURL;
  }

  public String getHelpPageID() {
    return "https://help.example/doc/help.php?product=content-fusion&pageId=connect-to-enterprise-server";
  }
}
