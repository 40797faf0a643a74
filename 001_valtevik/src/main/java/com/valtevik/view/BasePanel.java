package com.valtevik.view;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valtevik.connection.BrowserOpener;
import com.valtevik.connection.ConnectExceptionArea;
import com.valtevik.connection.ServerFeatureDetector;
import com.valtevik.connection.ServerVersionProvider;
import com.valtevik.connection.User;
import com.valtevik.connection.operation.exception.ServerOperationException;
import com.valtevik.connectiontest.TestServerConnectionArea;
import com.valtevik.connectiontest.TestServerConnectionInfo;
import com.valtevik.controller.BasePanelController;
import com.valtevik.controller.ErrorHandler;
import com.valtevik.tasks.ReviewContributeTasksPlugin;
import com.valtevik.tasks.ReviewContributeTasksPluginExtension;
import com.valtevik.tasks.connection.requests.AuthenticationInfoManager;
import com.valtevik.tasks.options.OptionTag;
import com.valtevik.tasks.options.OptionsManager;
import com.valtevik.tasks.serverstatus.ServerStatusDialog;
import com.valtevik.ui.AWTUtil;
import com.valtevik.ui.ComponentsNames;
import com.valtevik.ui.ErrorButton;
import com.valtevik.ui.IconsProvider;
import com.valtevik.ui.MessagesProvider;
import com.valtevik.ui.MultilineLabel;
import com.valtevik.ui.constants.Colors;
import com.valtevik.ui.swing.layout.SwingUtil;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowStateListener;
import java.net.HttpURLConnection;
import java.text.MessageFormat;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.UIManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.util.BasicTextUtil;
import ro.sync.exml.workspace.api.options.WSOptionChangedEvent;
import ro.sync.exml.workspace.api.options.WSOptionListener;
import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;
import ro.sync.exml.workspace.api.standalone.ui.SplitMenuButton;
import ro.sync.ui.application.HelpPageProvider;

public abstract class BasePanel extends JPanel implements BaseView, HelpPageProvider {

  /**
   * <p>
   * Logging facility.
   * </p>
   */
  private static final Logger log = LoggerFactory.getLogger(BasePanel.class);
  
  protected static final String DISCONNECTED_HEADER_ID = "disconnectedHeaderID";
  protected static final String CONNECTED_HEADER_ID = "connectedHeaderID";
  
  protected static final String SERVER_ADDRESS_PUBLIC_AND_ENTERPRISE_PANEL_ID = "serverAddressPublicAndEnterprisePanelID";
  
  protected final BasePanelController controller;
  
  /**
   * The browser opener.
   */
  protected BrowserOpener browserOpener;
  
  /**
   * The authentication information manager
   */
  protected AuthenticationInfoManager authenticationInfoManager;

  /**
   * The listeners to be called when disconnect is initiated.
   */
  private List<Runnable> beforeDisconnectListeners = new CopyOnWriteArrayList<>();
  /**
   * Action showing the connection status.
   */
  private AbstractAction troubleshootConnectionAction;
  /**
   * Used to refresh the RealTimeUpdates systems
   */
  private AbstractAction refreshServerUpdatesStatusAction;
  protected SplitMenuButton userDropDownButton;
  /**
   * The go to my accounts action
   */
  private AbstractAction goToMyAccountAction;
  /**
   * Action for showing the plugin options.
   */
  private AbstractAction showPluginOptionsAction;
  /**
   * The disconnect action.
   */
  private AbstractAction disconnectAction;
  /**
   * The <code>Help</code> action.
   */
  private AbstractAction helpAction;
  /**
   * Object for checking the server version
   */
  protected ServerVersionProvider serverVersionProvider;
  /**
   * Detects the features supported by the server.
   */
  protected ServerFeatureDetector serverFeatureDetector;

  /**
   * Errors handler.
   */
  private final ErrorHandler errorsHandler; 

  /**
   * Card layout used to switch between the panels in this view.
   */
  protected final CardLayout viewCardLayout = new CardLayout();

  /**
   * Card layout used to switch between the panels in the top-side header.
   */
  private final CardLayout headerPanelCardLayout  = new CardLayout();

  /**
   * <code>Id</code> for the connection info panel. 
   */
  protected static final String MAIN_PANEL_CONNECTION_INFO_ID = "mainPanelConnectionInfoID";
  
  /**
   * <code>Id</code> for the connection configure panel. 
   */
  private static final String CONNECTION_INFO_CONNECT_PANEL_ID = "connectionInfoConnectPanelID";
  
  /**
   * <code>Id</code> for the authentication panel. 
   */
  private static final String CONNECTION_INFO_AUTH_PANEL_ID = "connectionInfoAuthPanelID";
  
  /**
   * <code>Id</code> for the <code>Content Fusion</code> presentation panel. 
   */
  protected static final String MAIN_PANEL_CF_PRESENTATION_ID = "mainPanelCFPresentationID";

  /**
   * <code>Id</code> for the main panel. 
   */
  public static final String MAIN_PANEL_ID = "mainPanelID";
  
  /**
   * <code>Id</code> for the connection test panel. 
   */
  private static final String CONNECTION_TEST_PANEL_ID = "connectionTestPanelID";
  
  /**
   * The card layout used to switch between connection info panels.
   */
  private final CardLayout connectionInfoCardLayout = new CardLayout();
  
  /**
   * The panel holding the connection info cards.
   */
  private final JPanel connectionInfoPanel = new JPanel(connectionInfoCardLayout);
  
  /**
   * An icon showing that an operation is in progress.
   */
  private final JLabel refreshInProgressIcon = new JLabel(IconsProvider.getInstance().getAnimatedIcon("/Spinner16.gif"));
  
  /**
   * Area showing connection errors and info messages.
   */
  private ConnectExceptionArea errorMessageArea;
  /**
   * Message shown while waiting for the connection or the authorization.
   */
  private MultilineLabel waitingMessageArea;
  /**
   *  The panel switching between the connection info, main and presentation panels.
   */
  protected JPanel cardPanel;
  
  /**
   * Panel containing the header with CF presentation displayed when not connected 
   * and the connection status icon displayed when connected.
   */
  private JPanel headerPanel;
  
  /**
   * Listener that fits the user and organization names in the header when it is resized.
   */
  private ComponentListener userLabelResizeListener;
  
  /**
   * If the changing of the online server should be ignored
   */
  private boolean serverChangedShouldBeIgnored = false;
  
  private MultilineLabel connectInfoArea;
  private JButton connectButton;
  private TestServerConnectionArea testServerConnectionArea;
  private JButton changeServerButton;
  private JButton cancelTestServerButton;
  private PublicAndEnterpriseAddressPanel publicAndEnterprisePanel;
  private JPanel mainPanel;
  private JPanel connectionStatusPanel;
  private JPanel cfPresentationHeader;
  
  /**
   * Constructor.
   * 
   * @param browserOpener Used to open links in a browser.
   * @param authenticationInfoManager The authentication information manager
   */
  public BasePanel(
      BrowserOpener browserOpener, 
      AuthenticationInfoManager authenticationInfoManager) {
    
    this.browserOpener = browserOpener;
    
    this.authenticationInfoManager = authenticationInfoManager;
    
    errorsHandler = createErrorHandler();
    
    this.serverVersionProvider = new ServerVersionProvider(authenticationInfoManager);
    this.serverFeatureDetector = new ServerFeatureDetector(this.serverVersionProvider);
    
    this.controller = createController();
    
    // Lets the click that closes a popup menu also reach the component under the mouse, instead of
    // being consumed by the menu.
    UIManager.put("PopupMenu.consumeEventOnClose", Boolean.FALSE);
    
    if (log.isDebugEnabled()) {
      log.debug("Project view panel created.");
    }
    
    setBackground(Colors.PANELS_BG);
    
    StandalonePluginWorkspace pluginWorkspaceAccess = ReviewContributeTasksPluginExtension.getPluginWorkspaceAccess();
    if (pluginWorkspaceAccess != null && pluginWorkspaceAccess.getParentFrame() != null) {
      JFrame oxygenFrame = (JFrame) pluginWorkspaceAccess.getParentFrame();
      oxygenFrame.addWindowListener(new WindowAdapter() {
        
        @Override
        public void windowActivated(WindowEvent e) {
          // A null opposite window means focus came from another application rather than from
          // another window of the same process. Switching between the editor's own windows is
          // therefore ignored.
          if (e.getOppositeWindow() == null) {
            if (isShowing()) {
              Optional<User> userOpt = controller.getUser();
              controller.getAuthenticationManager().getServerUrlInUse();
              if (controller.isConnected() && userOpt.isPresent()) {
                displayUserInformationInPanel(userOpt.get());
              }
              controller.windowActivated(false);
            }
          }
        }
        
        @Override
        public void windowDeactivated(WindowEvent e) {
          if (e.getOppositeWindow() == null) {
            if (isShowing()) {
              controller.windowDeactivated();
            }
          }
        }
      });
      
      oxygenFrame.addWindowStateListener(new WindowStateListener() {
        @Override
        public void windowStateChanged(WindowEvent e) {
          int oldState = e.getOldState();
          int newState = e.getNewState();
          
          // Only the transition of the ICONIFIED bit counts. State changes that keep the bit
          // unchanged, such as maximizing, do nothing.
          if ((oldState & Frame.ICONIFIED) == 0 && (newState & Frame.ICONIFIED) != 0) {
            controller.windowDeactivated();
          } else if ((oldState & Frame.ICONIFIED) != 0 && (newState & Frame.ICONIFIED) == 0) {
            if (isShowing()) {
              controller.windowActivated(false);
            }
          }
        }
      });
    }
    
    addHierarchyListener(new HierarchyListener() {
      @Override
      public void hierarchyChanged(HierarchyEvent e) {
        if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) {
          if (log.isDebugEnabled()) {
            log.debug("View showing state changed. Showing: " + isShowing());
          }
          // Becoming visible counts as an activation, and becoming hidden counts as a
          // deactivation, just as the frame focus events do above.
          if (isShowing()) {
            // Make sure the Task Info panel is hidden.
            OptionsManager.getInstance().setOption(OptionTag.SHOW_INFO_PANEL_IN_DITAMAP_VIEW, false);
            controller.windowActivated(false);
          } else {
            controller.windowDeactivated();
          }
        }
      }
    });
    
    // When a server URL is imposed, changes to the server option are never listened to.
    if (ReviewContributeTasksPluginExtension.getImposedServerURL() == null) {
      OptionsManager.getInstance().addOptionListener(new WSOptionListener(OptionTag.SERVER_URL.getTag()) {
        
        @Override
        public void optionValueChanged(WSOptionChangedEvent event) {
          // The flag is single-use: the first option change after it has been set is swallowed,
          // and the flag is cleared. It is set just before this panel itself saves a server URL,
          // so that its own save does not trigger a disconnect.
          if (shouldServerChangedBeIgnored()) {
            setServerChangedShouldBeIgnored(false);
          } else {
            reconfigureServerAddressPanel();
            Optional<String> serverUrlInUse = controller.getAuthenticationManager().getServerUrlInUse();
            // A null old value means no server was previously stored, so nothing is disconnected
            // or cleared.
            if (event.getOldValueObject() != null) {
              if(serverUrlInUse.isPresent()) {
                // Disconnects only when the newly saved URL differs from the one in use. Saving
                // the same URL again keeps the connection.
                if(!serverUrlInUse.get().equals(event.getNewValueObject())) {
                  removeInfoFromOptions();
                  disconnect(true, true);
                }
              } else {
                removeInfoFromOptions();
                authenticationInfoManager.clear();
              }
            }
          }
        }
      });
    }
    
    // Create the top-side panel containing the labels with connection info.
    setLayout(new BorderLayout());
    headerPanel = new JPanel(headerPanelCardLayout);
    // Adds a one-pixel bottom line under the existing border of the header.
    headerPanel.setBorder(
        BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(0, 0, 1, 0, Colors.INFO_PANEL_TOP_BORDER),
            headerPanel.getBorder()));
    connectionStatusPanel = createConnectionStatusPanel();
    cfPresentationHeader = createCFPresentationHeader();
    headerPanel.add(connectionStatusPanel, CONNECTED_HEADER_ID);
    headerPanel.add(cfPresentationHeader, DISCONNECTED_HEADER_ID);
    // The disconnected header is shown until updateView reports a connection.
    headerPanelCardLayout.show(headerPanel, DISCONNECTED_HEADER_ID);
    add(headerPanel, BorderLayout.NORTH);
    
    //_________________________________Setup the card panel_____________________________________
    cardPanel = new JPanel(viewCardLayout);
    // _________________Prepare the connection info panel_____________________
    createConnectionInfoPanel();
    
    cardPanel.add(connectionInfoPanel, MAIN_PANEL_CONNECTION_INFO_ID);
    mainPanel = createMainPanel();
    cardPanel.add(mainPanel, MAIN_PANEL_ID);
    JComponent presentationPane = createExtraPresentationPanel();
    // Subclasses may return null when they have no presentation card; in that case the card is not
    // registered.
    if(presentationPane != null) {
      cardPanel.add(presentationPane, MAIN_PANEL_CF_PRESENTATION_ID);	
    }
    add(cardPanel, BorderLayout.CENTER);
  }
  
  protected abstract JPanel createMainPanel();
  
  protected abstract JComponent createExtraPresentationPanel();
  
  /**
   * Create the plugin controller.
   * 
   * @return The controller.
   */
  protected abstract BasePanelController createController();

  /**
   * 
   * @return An error handler.
   */
  protected abstract ErrorHandler createErrorHandler();
  
  /**
   * To be used to be removed data from the persistent options.
   * 
   */
  protected void removeInfoFromOptions() {}
  
  /**
   * Creates the panel with server connection info.
   */
  private void createConnectionInfoPanel() {
    connectionInfoPanel.setBorder(SwingUtil.createContainerRootMarginEmptyBorder());
    connectionInfoPanel.setBackground(Colors.PANELS_BG);
    JPanel connectPanel = new JPanel(new BorderLayout(0, 11));
    connectPanel.addComponentListener(new ComponentAdapter() {
      @Override
      public void componentShown(ComponentEvent e) {
        // Moves focus to the address field only when the address panel is actually on screen,
        // because it is hidden when a server URL is imposed.
        if (publicAndEnterprisePanel.isShowing()) {
          publicAndEnterprisePanel.focus();
        }
      }
    });
    connectPanel.setBackground(Colors.PANELS_BG);
    connectionInfoPanel.add(createScrollablePanel(connectPanel), CONNECTION_INFO_CONNECT_PANEL_ID);
    
    errorMessageArea = new ConnectExceptionArea();
    connectPanel.add(errorMessageArea, BorderLayout.NORTH);
    errorMessageArea.setVisible(false);

    JPanel connectionSetupPanel = new JPanel(new BorderLayout());

    connectionSetupPanel.setBackground(Colors.PANELS_BG);
    
    connectPanel.add(connectionSetupPanel, BorderLayout.CENTER);
    connectInfoArea = new MultilineLabel(MessageFormat.format(
        MessagesProvider.getInstance().getMessage("choose_server_connect_message"),
        "Oxygen Content Fusion"
    ));
    connectionSetupPanel.add(connectInfoArea, BorderLayout.NORTH);
    JPanel connectionDataPanel = new JPanel(new GridBagLayout());
    connectionDataPanel.setBackground(Colors.PANELS_BG);
    connectionSetupPanel.add(connectionDataPanel, BorderLayout.CENTER);
    
    GridBagConstraints constr = new GridBagConstraints();
    constr.gridx = 0;
    constr.gridy = 0;
    constr.gridwidth = 1;
    constr.gridheight = 1;
    constr.weightx = 1;
    constr.weighty = 0;
    constr.fill = GridBagConstraints.BOTH;
    constr.anchor = GridBagConstraints.WEST;
    constr.insets = new Insets(5, 0, 0, 0);
    Runnable onSubmit = () -> {
      // Pressing Enter in the address field connects only when the connect button itself could be
      // clicked.
      if (connectButton.isVisible() && connectButton.isEnabled()) {
        connectButton.doClick();
      }
    };
    publicAndEnterprisePanel = new PublicAndEnterpriseAddressPanel(onSubmit);
    publicAndEnterprisePanel.setOpaque(false);
    publicAndEnterprisePanel.setBackground(Colors.PANELS_BG);
    connectionDataPanel.add(publicAndEnterprisePanel, constr);
    // reconfigure panel for imposed server!
    reconfigureServerAddressPanel();
    
    connectButton = new JButton(MessagesProvider.getInstance().getMessage("connect_button_text"));
    connectButton.setName(ComponentsNames.CONNECT_BUTTON_NAME.toString());
    connectButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        String serverUrl = null;
        // The address panel is hidden when a server URL is imposed. In that case the imposed URL
        // is used, and nothing is saved to the options.
        if (BasePanel.this.publicAndEnterprisePanel.isShowing()) {
          serverUrl = BasePanel.this.publicAndEnterprisePanel.getCustomServerAddress();
            BasePanel.this.publicAndEnterprisePanel.saveCurrentServerAddressToOptions();
        } else if (BasePanel.this.isServerImposed()) {
          serverUrl = ReviewContributeTasksPluginExtension.getImposedServerURL();
        }
        // A null, empty, or whitespace-only address shows an error instead of connecting.
        if (serverUrl != null && !serverUrl.trim().isEmpty()) {
          // Set before connecting, because the URL was already saved to the options above. The
          // ignore flag keeps the option listener from treating that save as a server change and
          // disconnecting.
          PanelsPool.getInstance().setServerChangedShouldBeIgnored(true);
          BasePanel.this.controller.connectToServer(serverUrl);
        } else {
          BasePanel.this.publicAndEnterprisePanel.showErrorBorder();
          BasePanel.this.errorMessageArea.setVisible(true);
          BasePanel.this.errorMessageArea.setText(MessagesProvider.getInstance().getMessage("server_address_cannot_be_empty"));
          BasePanel.this.errorMessageArea.setForeground(Colors.ERROR_COLOR);
        }
      }
    });
    constr.gridy++;
    constr.fill = GridBagConstraints.NONE;
    constr.insets.top = 7;
    connectionDataPanel.add(connectButton, constr);
    
    // The filler panel
    SwingUtil.addFillerPanel(connectionDataPanel, constr, 1);
    
    // _________________Prepare auth panel_____________________
    JPanel waitingForAuthPanel = new JPanel(new GridBagLayout());
    waitingForAuthPanel.setBackground(Colors.PANELS_BG);
    waitingForAuthPanel.setName(ComponentsNames.WAITING_FOR_AUTH_PANEL_NAME.toString());
    connectionInfoPanel.add(createScrollablePanel(waitingForAuthPanel), CONNECTION_INFO_AUTH_PANEL_ID);
    
    JLabel spinnerIconLabel = new JLabel(" ", IconsProvider.getInstance().getAnimatedIcon("/Spinner.gif"), SwingConstants.LEADING);
    constr = new GridBagConstraints();
    
    constr.gridx = 0;
    constr.gridy = 0;
    constr.gridwidth = 1;
    constr.gridheight = 1;
    constr.weightx = 0;
    constr.weighty = 0;
    constr.fill = GridBagConstraints.NONE;
    constr.anchor = GridBagConstraints.BASELINE_LEADING;
    constr.insets = new Insets(0, 0, 0, 0);
    waitingForAuthPanel.add(spinnerIconLabel, constr);
    
    // The waiting for authorization message
    waitingMessageArea = new MultilineLabel(MessageFormat.format(
        MessagesProvider.getInstance().getMessage("waiting_for_authorization_message"),
        "Oxygen Content Fusion"));
    constr.gridx++;
    constr.weightx = 1;
    constr.fill = GridBagConstraints.BOTH;
    waitingForAuthPanel.add(waitingMessageArea, constr);
    
    JButton cancelButton = new JButton(MessagesProvider.getInstance().getMessage("cancel_button_text"));
    cancelButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        BasePanel.this.controller.cancelConnect();
      }
    });
    constr.gridx = 0;
    constr.gridy++;
    constr.gridwidth = 2;
    constr.fill = GridBagConstraints.NONE;
    constr.anchor = GridBagConstraints.WEST;
    constr.insets = new Insets(7, 0, 0, 0);
    waitingForAuthPanel.add(cancelButton, constr);
    
    // The filler
    SwingUtil.addFillerPanel(waitingForAuthPanel, constr, 2);
    
    // __________________Prepare test connection panel_____________________
    JPanel testConnectionPanel = new JPanel(new java.awt.BorderLayout());
    testConnectionPanel.setBackground(Colors.PANELS_BG);
    testConnectionPanel.setName(ComponentsNames.WAITING_FOR_TEST_CONNECTION_PANEL_NAME.toString());
    connectionInfoPanel.add(testConnectionPanel, CONNECTION_TEST_PANEL_ID);
    
    testServerConnectionArea = new TestServerConnectionArea(browserOpener) {
      @Override
      public void updateStatus(String status, boolean temporaryStatus, String icon, boolean renderStatus) {
        super.updateStatus(status, temporaryStatus, icon, renderStatus);
        // Revalidates the whole panel after each status change, so the scroll pane can adjust to
        // the new height of the area.
        BasePanel.this.validate();
      }
      
      // Allow scroll pane to display the whole component vertically.
      @Override
      public boolean getScrollableTracksViewportWidth() {
        return true;
      }
      
      @Override
      public boolean getScrollableTracksViewportHeight() {
        return false;
      }
    };
    JScrollPane testScrollPane = createScrollPane();
    testScrollPane.setViewportView(testServerConnectionArea);
    testConnectionPanel.add(testScrollPane, BorderLayout.NORTH);
    JPanel buttonsPanel = new JPanel(new GridBagLayout());
    testConnectionPanel.add(buttonsPanel, BorderLayout.CENTER);
    changeServerButton = new JButton(MessagesProvider.getInstance().getMessage("yes"));
    changeServerButton.setVisible(false);
    buttonsPanel.setOpaque(false);
    constr = new GridBagConstraints();
    constr.gridx = 0;
    constr.gridy = 0;
    constr.gridwidth = 1;
    constr.gridheight = 1;
    constr.weightx = 0;
    constr.weighty = 0;
    constr.fill = GridBagConstraints.NONE;
    constr.anchor = GridBagConstraints.WEST;
    constr.insets = new Insets(7, 0, 0, 7);
    buttonsPanel.add(changeServerButton, constr);
    cancelTestServerButton = new JButton(MessagesProvider.getInstance().getMessage("cancel_button_text"));
    cancelTestServerButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        refreshConnectionPanel();
      }
    });
    constr.gridx++;
    constr.weightx = 1;
    constr.insets = new Insets(7, 0, 0, 0);
    buttonsPanel.add(cancelTestServerButton, constr);
    SwingUtil.addFillerPanel(buttonsPanel, constr, 2);
  }
  
  /**
   * Show/hide the refresh in progress icon.
   */
  @Override
  public void setRefreshInProgressIconVisible(boolean visible) {
    refreshInProgressIcon.setVisible(visible);
  }
  
  @Override
  public void switchToWaitingForConnection() {
    // These view updates are run on the event thread, so they can be called from worker threads.
    AWTUtil.invokeSynchronously(() -> {
      waitingMessageArea.setText(MessageFormat.format(
          MessagesProvider.getInstance().getMessage("waiting_for_connection_message"),
          "Oxygen Content Fusion"));
      connectionInfoCardLayout.show(connectionInfoPanel, CONNECTION_INFO_AUTH_PANEL_ID);
    });
  }
  
  @Override
  public void switchToWaitingForAuthorization() {
    AWTUtil.invokeSynchronously(() -> {
      waitingMessageArea.setText(MessageFormat.format(
          MessagesProvider.getInstance().getMessage("waiting_for_authorization_message"),
          "Oxygen Content Fusion"));
      connectionInfoCardLayout.show(connectionInfoPanel, CONNECTION_INFO_AUTH_PANEL_ID);
    });
  }
  
  @Override
  public void switchToWaitingForTestServerConnection() {
    AWTUtil.invokeSynchronously(() -> {
      changeServerButton.setVisible(false);
      cancelTestServerButton.setText(MessagesProvider.getInstance().getMessage("cancel_button_text"));
      testServerConnectionArea.clear();
      connectionInfoCardLayout.show(connectionInfoPanel, CONNECTION_TEST_PANEL_ID);
    });
  }
  
  @Override
  public void updateTestConnectionStatus(
      String status,
      boolean temporaryStatus,
      String icon,
      boolean renderStatus) {
    AWTUtil.invokeSynchronously(() -> 
      testServerConnectionArea.updateStatus(status, temporaryStatus, icon, renderStatus));
  }
  
  @Override
  public void updateForEndTestConnection(TestServerConnectionInfo testResult) {
    AWTUtil.invokeSynchronously(() -> {
      // Only a 200 response changes the view. Any other result, or a null result, leaves the test
      // panel as it is, so the user can cancel.
      if (testResult != null && testResult.getStatusCode() == HttpURLConnection.HTTP_OK) {
        if (testResult.isAlternateServer()) {
          // Removes the listeners from a previous test so that a single click connects only to the
          // latest alternate server.
          ActionListener[] actionListeners = changeServerButton.getActionListeners();
          for (ActionListener actionListener : actionListeners) {
            changeServerButton.removeActionListener(actionListener);
          }
          changeServerButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
              // Set before saveServerURL so that the option listener ignores this save instead of
              // disconnecting.
              PanelsPool.getInstance().setServerChangedShouldBeIgnored(true);
              AuthenticationInfoManager.saveServerURL(testResult.getServerUrl());
              BasePanel.this.controller.connectToServer(testResult.getServerUrl());
            }
          });
          changeServerButton.setVisible(true);
          // Relabels cancel as "no", so the pair of buttons reads as a yes/no question about
          // switching to the alternate server.
          cancelTestServerButton.setText(MessagesProvider.getInstance().getMessage("no"));
        } else {
          switchToWaitingForConnection();
        }
      }
    });
  }
  
  /**
   * Create the top-side panel containing the <code>Content Fusion</code> presentation and info.
   * 
   * @return The top-side panel.
   */
  private JPanel createCFPresentationHeader() {
    JPanel headerPanel = new JPanel(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();
    c.gridx = 0;
    c.gridy = 0;
    c.gridwidth = 1;
    c.gridheight = 1;
    c.weightx = 0;
    c.weighty = 0;
    c.fill = GridBagConstraints.NONE;
    c.anchor = GridBagConstraints.WEST;
    c.insets = new Insets(0, 9, 3, 0);
    JLabel cfNameLabel = new JLabel("Oxygen Content Fusion", IconsProvider.getInstance().getIcon("/ReviewContribute24.png"), SwingConstants.CENTER);
    Font initialFont = cfNameLabel.getFont();
    cfNameLabel.setFont(new Font(initialFont.getName(), 
        initialFont.getStyle(), initialFont.getSize() + 2));
    headerPanel.add(cfNameLabel, c);
    
    // A strut separating the name from the "visit website" link.
    c.gridx ++;
    c.insets = new Insets(0, 0, 0, 0);
    headerPanel.add(Box.createHorizontalStrut(11), c);
    
    c.gridx++;
    c.weightx = 1;
    c.anchor = GridBagConstraints.EAST;
    c.insets = new Insets(0, 0, 3, 9);
    headerPanel.add(new LinkLabel(MessagesProvider.getInstance().getMessage("visit_website")) {
      @Override
      protected void performAction() {
        browserOpener.openWebpage("https://www.valtevik.com/content_fusion.html");
      }
    }, c);
    return headerPanel;
  }
  
  /**
   * Creates the connection status panel containing a button displaying the user information.
   * 
   * @return The connection status panel.
   */
  private JPanel createConnectionStatusPanel() {
    JPanel connectionPanel = new JPanel(new BorderLayout());
    JPanel statusPanel = new JPanel(new GridBagLayout());
    statusPanel.setBorder(BorderFactory.createEmptyBorder(0, 9, 3, 9));
    connectionPanel.add(statusPanel, BorderLayout.NORTH);
    
    GridBagConstraints c = new GridBagConstraints();
    c.gridx = 0;
    c.gridy = 0;
    c.gridwidth = 1;
    c.gridheight = 1;
    c.weightx = 0;
    c.weighty = 0;
    c.fill = GridBagConstraints.NONE;
    setRefreshInProgressIconVisible(false);
    statusPanel.add(refreshInProgressIcon, c);
    
    c.anchor = GridBagConstraints.WEST;
    c.insets = new Insets(0, 0, 0, 0);
    ErrorButton errorsButton = createErrorButton();
    if (errorsButton != null) {
      // The insets object is shared and changed in place, so the left inset is reset to 0 below
      // for the components that follow.
      c.gridx++;
      c.insets.left = errorsButton.getIconTextGap();
      statusPanel.add(errorsButton, c);
    }
    
    // A strut separating the icon from the name.
    c.gridx ++;
    c.insets.left = 0;
    statusPanel.add(Box.createHorizontalStrut(11), c);
    
    // Button that allows the disconnection from the server and taking some quick
    // connection related actions.
    userDropDownButton = new SplitMenuButton(
        "   ",
        IconsProvider.getInstance().getIcon("/User.png"),
        true,
        false,
        true,
        false) ;
    userDropDownButton.setFocusable(false);
    // Pins the minimum size to the size of the placeholder text, so the button does not collapse
    // when the layout is tight.
    userDropDownButton.setMinimumSize(userDropDownButton.getPreferredSize());
    c.gridx++;
    c.weightx = 1;
    c.anchor = GridBagConstraints.EAST;
    c.fill = GridBagConstraints.NONE;
    statusPanel.add(userDropDownButton, c) ;
    
    createAdditionalPanel(connectionPanel);
    
    return connectionPanel;
  }
  
  protected void createAdditionalPanel(JPanel connectionPanel) {
  }

  protected ErrorButton createErrorButton() {
    return null;
  }
  
  /**
   * Display the server information dialog
   * 
   * @param progress The progress dialog to be closed.
   */
  private void showServerStatusDialog(ProgressDialog progress) {
    // The status dialog is built on the event thread. The progress dialog is hidden only after the
    // dialog has been built, just before it is shown.
    AWTUtil.invokeSynchronously(
        () -> {
          ServerStatusDialog serverStatusDialog = new ServerStatusDialog(
              controller.getServerStatusProvider(),
              controller.getAuthenticationManager().getServerUrlInUse(),
              getServerVersion(),
              getRefreshServerUpdatesAction());
          progress.setVisible(false);
          serverStatusDialog.showDialog();
        });
  }
  /**
   * Gets the refresh real time updates action
   * @return The action retrying the real time updates initialization.
   */
  private Action getRefreshServerUpdatesAction() {
    if (refreshServerUpdatesStatusAction == null) {

      refreshServerUpdatesStatusAction = new AbstractAction(
          MessagesProvider.getInstance().getMessage("connection_status")) {

        @Override
        public void actionPerformed(ActionEvent e) {
          ProgressDialog progress = new ProgressDialog(
              MessagesProvider.getInstance().getMessage("connection_status"));
          progress.setStatus(MessagesProvider.getInstance().getMessage("troubleshooting_connection") + "...");

          // The retry runs on a separate thread, because progress.setVisible(true) below is
          // expected to block the event thread while the retry and the status lookup run.
          Thread thread = new Thread(() -> {
            controller.retryRealTimeUpdatesInit();
            showServerStatusDialog(progress);
          });
          thread.start();

          progress.setVisible(true);
        }
      };
    }
    return refreshServerUpdatesStatusAction;
  }
  
  /**
   * Get the connection status action
   * @return service status action
   */
  private Action getConnectionStatusConnAction() {
    if (troubleshootConnectionAction == null) {

      troubleshootConnectionAction = new AbstractAction(
          MessagesProvider.getInstance().getMessage("connection_status")) {

        @Override
        public void actionPerformed(ActionEvent e) {
          ProgressDialog progress = new ProgressDialog(
              MessagesProvider.getInstance().getMessage("connection_status"));
          progress.setStatus(MessagesProvider.getInstance().getMessage("troubleshooting_connection") + "...");

          // The status lookup runs off the event thread while the progress dialog is shown.
          Thread thread = new Thread(() -> showServerStatusDialog(progress));
          thread.start();

          progress.setVisible(true);
        }
      };
    }
    return troubleshootConnectionAction;
  }

  /**
   * Retrieves the version of the CF server.
   * 
   * @return The server version if available or an empty optional otherwise. 
   */
  private Optional<String> getServerVersion() {
    Optional<String> serverVersionOpt;
    try {
      // Any failure to read the version, and also a null version (through Optional.of), results in
      // an empty optional.
      String version = this.serverVersionProvider.getServerVersion();
      serverVersionOpt = Optional.of(version);
    } catch (Exception e) {
      serverVersionOpt = Optional.empty();
    }
    return serverVersionOpt; 
  }

  /**
   * Get the disconnect action.
   * 
   * @return The disconnect action.
   */
  public AbstractAction getDisconnectAction() {
    if (disconnectAction == null) {
      disconnectAction = new AbstractAction(MessagesProvider.getInstance().getMessage("disconnect")) {
        @Override
        public void actionPerformed(ActionEvent e) {
          // Disconnects only when the subclass hook allows it; by default it always allows it.
          boolean discardCurrentTask = askIfWeCanBeDisconected((String)getValue(Action.NAME));
          if (discardCurrentTask) {
            disconnect(true, true);
          }
        }
      };
      disconnectAction.putValue(Action.LONG_DESCRIPTION, 
          MessagesProvider.getInstance().getMessage("disconnect_tooltip"));
    }
    return disconnectAction;
  }

  /**
   * Checks if we can perform the disconnect operation or not. By default returns <code>true</code>.
   * 
   * @param actionName The action name 
   * @return <code>true</code> if we can continue.   
   */
  protected boolean askIfWeCanBeDisconected(String actionName) {
    return true;
  }
  

  /**
   * Disconnects the plugin. To also clear the error messages area pass parameter value as <code>true</code>.
   * 
   * @param reconfigureView Whether to switch to configuring view.
   * @param clearErrors Whether to clear errors.
   */
  public void disconnect(boolean reconfigureView, boolean clearErrors) {
    // Listeners run before the controller disconnects, while the connection state is still
    // available. The copy-on-write list means that listeners added during this iteration do not
    // disturb it.
    beforeDisconnectListeners.forEach(listener -> listener.run());
    controller.disconnect(clearErrors, reconfigureView);
  }
  
  /**
   * Disconnect triggered from the server GUI connector.
   */
  @Override
  public void disconnectGui(boolean clearErrors, boolean reconfigureView) {
    // Always passes true for both flags, whatever values the caller gives.
    controller.disconnectGui(true, true);
  }
  
  /**
   * Checks if the plugin is connected to the server.
   * 
   * @return <code>true</code> if connected to the server, <code>false</code> otherwise.
   */
  public boolean isConnected() {
    return controller.isConnected();
  }
  
  /**
   * Adds an observer to be informed when disconnecting.
   * 
   * @param listener The listener to add.
   */
  public void addBeforeDisconnectListener(Runnable listener) {
    beforeDisconnectListeners.add(listener);
  }

  /**
   * Display the information of the current user in its panel.
   * 
   * @param user The user.
   */
  @Override
  public void displayUserInformationInPanel(User user) {
    // getMe() is run off the event thread, and the button is updated in done(), which Swing runs
    // on the event dispatch thread.
    SwingWorker<String, Void> worker = new SwingWorker<String, Void>() {
      @Override
      protected String doInBackground() {
        return BasePanel.this.controller.getMe();
      }

      @Override
      protected void done() {
        String userName = user.getUserName();
        String userNameAndEmail = userName;
        if (user.getEmail() != null && !user.getEmail().isBlank()) {
          userNameAndEmail = userNameAndEmail + "<" + user.getEmail() + ">";
        }
        
        // Parse the JSON.
        ObjectMapper mapper = new ObjectMapper();
        // A one-element array holds the parsed organization name so that it can be assigned inside
        // the try block and read after it.
        String[] orgDisplayName = new String[1];
        try {
          // get() returns the result of getMe() from the background thread. Any failure, whether
          // in the call or in the JSON parsing, is logged, and the code falls back to showing only
          // the user.
          JsonNode root = mapper.readTree(get());
          JsonNode org = root.path("organizationData");
          if (!org.isMissingNode() && !org.isNull()) {
            orgDisplayName[0] = org.path("displayName").asText(null);
          }
        } catch (Exception e) { 
          // Log it, we'll just display the user.
          log.error("Error parsing user info JSON.", e);
        }
        String orgName = orgDisplayName[0];
        // The listener of a previous user is removed, so it cannot restore that user's names.
        headerPanel.removeComponentListener(userLabelResizeListener);
        // orgDisplayName is always a one-element array at this point, so only orgName decides the
        // branch. A missing, null, or blank organization display name shows just the user name.
        if (orgDisplayName == null || orgName == null || orgName.isBlank()) {
          BasePanel.this.userDropDownButton.setToolTipText(userNameAndEmail);
          BasePanel.this.userDropDownButton.setText(userName);
        } else {
          BasePanel.this.userDropDownButton.setToolTipText(String.format(
              "%s\n(%s)",
              userNameAndEmail, 
              orgName));
          
          updateButtonLabel(userName, orgName);
          
          // One resize listener at a time recomputes the label for the current user.
          userLabelResizeListener = new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
              updateButtonLabel(userName, orgName);
            }
          };
          headerPanel.addComponentListener(userLabelResizeListener);
          
        }
        // Caps the maximum size at the preferred size for the current text, so the layout does not
        // stretch the button beyond its label.
        BasePanel.this.userDropDownButton.setMaximumSize(BasePanel.this.userDropDownButton.getPreferredSize());
      }
    };
    worker.execute();
  }

  /**
   * Updates the text on the top navigation button for the connected operation.
   * <br>
   * It will be triggered when the header panel is resized 
   * to know when to put "..." to the userName and/or orgName.
   * 
   * @param userName The user name.
   * @param orgName The organization name.
   */
  private void updateButtonLabel(String userName, String orgName) {
    int availableWidth = headerPanel.getWidth();

    // A 100 pixel margin is kept for the icon, the split arrow and the other header components. If
    // the header is narrower than 100 pixels, this value is negative, so every pass fails the fit
    // check and both names end up at the minimum length.
    int maxButtonWidth = availableWidth - 100;

    // Minimum number of visible characters for each name
    int minCharsToShow = 5;

    // Measure the full text width first
    FontMetrics fm = userDropDownButton.getFontMetrics(userDropDownButton.getFont());
    // The width is measured on the plain "user (org)" text, not on the HTML that is actually set,
    // so the fit check is only an approximation of the rendered width.
    int fullWidth = fm.stringWidth(userName + " (" + orgName + ")");

    if (fullWidth <= maxButtonWidth) {
        // No need to truncate
        userDropDownButton.setText(formatButtonText(userName, orgName));
        return;
    }

    // Otherwise start trimming
    String displayUserName = userName;
    String displayOrgName = orgName;

    int userLength = userName.length();
    int orgLength = orgName.length();

    // Trims one character per pass from whichever name is longer (the user name on ties),
    // re-measuring after each cut, and stops as soon as the text fits or both names are down to
    // the minimum length. For example, with a 20-character user name and an 8-character
    // organization name, the user name is cut first until its length matches the organization
    // name, and from then on the two are cut alternately.
    while (userLength > minCharsToShow || orgLength > minCharsToShow) {
        // Decide which one to shorten
        if (userLength >= orgLength && userLength > minCharsToShow) {
            userLength--;
            displayUserName = BasicTextUtil.getSomeTextFromBothBeginningAndEnd(userName, userLength);
        } else if (orgLength > minCharsToShow) {
            orgLength--;
            displayOrgName = BasicTextUtil.getSomeTextFromBothBeginningAndEnd(orgName, orgLength);
        } else {
            // Unreachable in practice, because the loop condition already requires at least one of
            // the names to exceed the minimum. It is kept as a guard against an endless loop.
            break;
        }

        // Measure the current text width
        int currentWidth = fm.stringWidth(displayUserName + " (" + displayOrgName + ")");
        if (currentWidth <= maxButtonWidth) {
            break; // stop shortening as it fits
        }
    }

    // Final shortened text
    userDropDownButton.setText(formatButtonText(displayUserName, displayOrgName));
}

  /**
   * Formats the text to the organization name with a different color than the username.
   * @param userName The user name.
   * @param orgName The organization name.
   * @return The text to be displayed.
   */
  private String formatButtonText(String userName, String orgName) {
    // Según si es Dark o White → adapta el gris
		String color = ReviewContributeTasksPluginExtension.getPluginWorkspaceAccess().getColorTheme().isDarkTheme() 
    		? "#B0B0B0"
        : "gray";
    // The names are inserted into HTML without escaping.
    return String.format("<html>%s&nbsp;<font color='%s'>(%s)</font></html>", userName, color, orgName);
  }
  /**
   * Add specific actions in the dropdown menu.
   * To be overriden by sub-clases.
   */
  protected void addSpecificActionsInDropdown() {
  }

  /**
   * Shows all the additional actions for connected operation.
   */
  protected void showConnectedActionsInDropdown() {
    // Rebuilds the whole menu each time, so that repeated connections do not duplicate the
    // entries. The cached actions are reused.
    userDropDownButton.removeAll();
    addSpecificActionsInDropdown();
    Action refreshAction = getRefreshAction();
    if (refreshAction != null) {
      // The refresh item is added only when a subclass supplies a refresh action.
      JMenuItem refreshItem = userDropDownButton.add(refreshAction);
      refreshItem.setName(getRefreshActionName());
    }
    userDropDownButton.addSeparator();
    userDropDownButton.add(getGoToMyAccountAction());
    userDropDownButton.addSeparator();
    userDropDownButton.add(getConnectionStatusConnAction());
    userDropDownButton.add(getHelpAction());
    userDropDownButton.add(getPluginOptionsAction());
    userDropDownButton.addSeparator();
    JMenuItem disconnectMenuItem = userDropDownButton.add(getDisconnectAction());
    disconnectMenuItem.setName(ComponentsNames.DISCONNECT_COMPONENT_NAME.toString());
  }
  
  /**
   * @return The action name to be used when adding the refresh action to the panel dropdown menu or null if there is 
   * no such action.
   */
  protected abstract String getRefreshActionName();
  
  /**
   * @return The action for the refresh operation if available.
   */
  protected Action getRefreshAction() {
    return null;
  }
  
  /**
   * Gets the go to my account action.
   * @return the go to my account action
   */
  private AbstractAction getGoToMyAccountAction() {
    if (goToMyAccountAction == null) {
      goToMyAccountAction = new AbstractAction(
          MessagesProvider.getInstance().getMessage("go_to_my_account")) {

        @Override
        public void actionPerformed(ActionEvent e) {
          try {
            browserOpener.openWebpage(controller.getUserProfileURL());
          } catch (ServerOperationException ex) {
            errorsHandler.handleServerRequestException(ex, null, null, true);
          }
        }
      };
    }
    return goToMyAccountAction;
  }
  
  /**
   * Get the help action.
   * 
   * @return The help action.
   */
  protected AbstractAction getHelpAction() {
    if (helpAction == null) {
      helpAction = new AbstractAction(MessagesProvider.getInstance().getMessage("help")) {
        @Override
        public void actionPerformed(ActionEvent e) {
          browserOpener.openWebpage("https://www.valtevik.com/doc/help.php?product=addons&pageId=");
        }
      };
    }
    return helpAction;
  }
  
  /**
   * Get the action showing the plugin options.
   * 
   * @return The plugin options action.
   */
  private AbstractAction getPluginOptionsAction() {
    if (showPluginOptionsAction == null) {
      showPluginOptionsAction = new AbstractAction(
          MessagesProvider.getInstance().getMessage("Preferences")) {
        private static final long serialVersionUID = 1L;
  
        @Override
        public void actionPerformed(ActionEvent e) {
          // The preferences page key is built from the plugin descriptor name followed by the
          // "_PLUGIN_KEY" suffix.
          String pageKey = ReviewContributeTasksPlugin.getInstance().getDescriptor().getName() + "_PLUGIN_KEY";
          ReviewContributeTasksPluginExtension.getPluginWorkspaceAccess().showPreferencesPages(
              new String[]{pageKey}, pageKey, true);
        }
      };
    }
    return showPluginOptionsAction;
  }
  
  /**
   * @return the errorsHandler
   */
  @Override
  public ErrorHandler getErrorsHandler() {
    return errorsHandler;
  }
  
  /**
   * 
   * @return A new scroll pane.
   */
  protected static JScrollPane createScrollPane() {
    JScrollPane sp = new JScrollPane();
    sp.setBorder(BorderFactory.createEmptyBorder());
    sp.setBackground(Colors.PANELS_BG);
    sp.getViewport().setBackground(Colors.PANELS_BG);
    return sp;
  }
  
  /**
   * Creates a scrollable panel to wrap given {@code panel}.
   * 
   * @param panel The panel to wrap.
   * 
   * @return A scrollable panel.
   */
  protected static ScrollablePanel createScrollablePanel(JPanel panel) {
    JScrollPane scrollPane = createScrollPane();
    
    // The scrollable panel is both the viewport view and the returned component, and it keeps a
    // reference to its scroll pane.
    ScrollablePanel scrollablePanel = new ScrollablePanel(scrollPane);
    scrollablePanel.add(panel);
    scrollPane.setViewportView(scrollablePanel);
    
    return scrollablePanel;
  }
  
  @Override
  public void clearUserInformation() {
    // Clearing the tooltip also clears the marker that updateView uses to decide whether to load
    // user information again.
    userDropDownButton.setToolTipText(null);
    userDropDownButton.setText(null);
  }

  @Override
  public void clearErrorMessageArea() {
      errorMessageArea.setText("");
      errorMessageArea.setVisible(false);
  }
  
  public void showInfoMessageNoConnection(String errorMessage) {
    errorMessageArea.setText(errorMessage);
    errorMessageArea.setForeground(Colors.INACTIVE_TEXT_COLOR);
    errorMessageArea.setVisible(true);
  }

  @Override
  public void refreshConnectionPanel() {
    AWTUtil.invokeSynchronously(new Runnable() {
      @Override
      public void run() {
        reconfigureServerAddressPanel();
        connectionInfoCardLayout.show(connectionInfoPanel,CONNECTION_INFO_CONNECT_PANEL_ID);
      }
    });
  }
  
  /**
   * Checks if a server has been configured and is being imposed.
   *
   * @return <code>true</code> if the server has been imposed.
   */
  private boolean isServerImposed() {
    return ReviewContributeTasksPluginExtension.getImposedServerURL() != null;
  }
  
  /**
   * Update the connection server address component with saved data or configure it for an imposed URL.
   */
  private void reconfigureServerAddressPanel() {
    Optional<String> currentServerURL = AuthenticationInfoManager.getImposedOrSavedServerUrl();
    boolean serverImposed = isServerImposed();
    publicAndEnterprisePanel.setVisible(!serverImposed);
    if (!serverImposed) {
      // Selects the custom server option unless the saved URL is exactly the public server
      // address. When the public server is chosen, the custom field shows the other-server URL
      // last stored in the options.
      boolean defaultServerIsSet = currentServerURL.isPresent()
          && "https://fusion.valtevik.com".equals(currentServerURL.get());
      
      connectInfoArea.setText(MessageFormat.format(
          MessagesProvider.getInstance().getMessage("choose_server_connect_message"),
          "Oxygen Content Fusion"));
      
      publicAndEnterprisePanel.setCustomServerSelected(!defaultServerIsSet);
      publicAndEnterprisePanel.setCustomServerFieldText(defaultServerIsSet 
          ? OptionsManager.getInstance().getStringProperty(OptionTag.OTHER_SERVER_URL) 
          : currentServerURL.orElse(null));
      
      publicAndEnterprisePanel.hideErrorBorder();
    } else {
      connectInfoArea.setText(MessageFormat.format(
          MessagesProvider.getInstance().getMessage("please_connect_message"),
          "Oxygen Content Fusion"));
    }
  }
  
  /**
   * Gets the identifier of the panel that is displayed by default when the connection status changes.
   * 
   * @param connected <code>true</code> if connected
   * 
   * @return The identifier of the panel that is displayed by default when the connection status changes.
   */
  protected abstract String getVisiblePanelIdWhenConnected(boolean connected);
  
  @Override
  public void updateView(boolean connected) {
    // The panel id is computed on the calling thread before the update is handed to the event
    // thread.
    String visiblePanel = getVisiblePanelIdWhenConnected(connected);
    AWTUtil.invokeSynchronously(() -> {
      // Set visible panel.
      viewCardLayout.show(cardPanel, visiblePanel);
      
      if (!connected) {
        connectionInfoCardLayout.show(connectionInfoPanel, CONNECTION_INFO_CONNECT_PANEL_ID);
      }
      headerPanelCardLayout.show(headerPanel, connected ? CONNECTED_HEADER_ID : DISCONNECTED_HEADER_ID);
      if (connected) {
        String userInfo = userDropDownButton.getToolTipText();
        Optional<User> userOpt = this.controller.getUser();
        // User information is fetched only when the tooltip is still empty, so reconnecting or
        // refreshing the view does not query the server again.
        if((userInfo == null || userInfo.isEmpty()) && userOpt.isPresent()) {
          displayUserInformationInPanel(userOpt.get());
        }
        showConnectedActionsInDropdown();
      } else {
        clearUserInformation();
      }
      
      // The layout of both headers is forced before their preferred sizes are read. The header is
      // then sized to the visible card, instead of CardLayout's default, which is the largest
      // card.
      cfPresentationHeader.revalidate();
      cfPresentationHeader.doLayout();
      connectionStatusPanel.revalidate();
      connectionStatusPanel.doLayout();
      
      Dimension preferredSize = connected ?
          connectionStatusPanel.getPreferredSize() :
          cfPresentationHeader.getPreferredSize();
      
      headerPanel.setPreferredSize(preferredSize);
      headerPanel.revalidate();
      headerPanel.repaint();
    });
  }

  /**
   * Sets if if the changing of the currently used server should be ignored
   * 
   * @param shouldBeIgnored <code>true</code> if the changing of the currently used server should be ignored
   */
  @Override
  public void setServerChangedShouldBeIgnored(boolean shouldBeIgnored) {
    this.serverChangedShouldBeIgnored = shouldBeIgnored;
  }
  
  /**
   * Gets if if the changing of the currently used server should be ignored
   * 
   * @return <code>true</code> if the changing of the currently used server should be ignored
   */
  public boolean shouldServerChangedBeIgnored() {
    return serverChangedShouldBeIgnored;
  }
  
  /**
   * @return the userDropDownButton
   */
  public SplitMenuButton getUserDropDownButton() {
    return userDropDownButton;
  }
  
  /**
   * @return the connectionInfoCardLayout
   */
  public CardLayout getConnectionInfoCardLayout() {
    return connectionInfoCardLayout;
  }
  
  /**
   * @return the connectionInfoPanel
   */
  public JPanel getConnectionInfoPanel() {
    return connectionInfoPanel;
  }
  
  /**
   * @return the errorMessageArea
   */
  public ConnectExceptionArea getErrorMessageArea() {
    return errorMessageArea;
  }
  
  /**
   * @return the connectInfoArea
   */
  public MultilineLabel getConnectInfoArea() {
    return connectInfoArea;
  }
  
  /**
   * @return the connectButton
   */
  public JButton getConnectButton() {
    return connectButton;
  }
  
  /**
   * @return the testServerConnectionArea
   */
  public TestServerConnectionArea getTestServerConnectionArea() {
    return testServerConnectionArea;
  }
  
  /**
   * @return the changeServerButton
   */
  public JButton getChangeServerButton() {
    return changeServerButton;
  }
  
  /**
   * @return the publicAndEnterprisePanel
   */
  public PublicAndEnterpriseAddressPanel getPublicAndEnterprisePanel() {
    return publicAndEnterprisePanel;
  }
  
  /**
   * @return the mainPanel
   */
  public JPanel getMainPanel() {
    return mainPanel;
  }
  

}
