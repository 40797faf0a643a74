package com.valtevik.project.view;

import com.valtevik.connection.BrowserOpener;
import com.valtevik.connection.operation.exception.ServerOperationException;
import com.valtevik.server.ServerAccess;
import com.valtevik.tasks.ReviewContributeTasksPluginExtension;
import com.valtevik.ui.MessagesProvider;
import com.valtevik.ui.MultilineLabel;
import com.valtevik.ui.constants.Colors;
import com.valtevik.ui.swing.layout.SwingUtil;
import com.valtevik.view.LinkLabel;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;

/**
 * Card of the project view shown when the user has no project: tells how to create one in the web
 * application and lets the user refresh the projects afterwards.
 */
public class ProjectGuidancePanel extends JPanel {

  private static final long serialVersionUID = 1L;

  private static final Logger log = LoggerFactory.getLogger(ProjectGuidancePanel.class);

  /**
   * Constructor. Called while the project view is being built: only keeps the controller.
   * 
   * @param controller The controller of the project view.
   */
  public ProjectGuidancePanel(ProjectViewPanelController controller) {
    super(new GridBagLayout());
    setBackground(Colors.PANELS_BG);
    setBorder(SwingUtil.createContainerRootMarginEmptyBorder());

    GridBagConstraints c = new GridBagConstraints();
    c.gridx = 0;
    c.gridy = 0;
    c.weightx = 1;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.anchor = GridBagConstraints.NORTHWEST;
    add(new MultilineLabel(MessagesProvider.getInstance().getMessage("no_projects_message")), c);

    // An 11-pixel gap between the links, with no vertical gap.
    JPanel linksPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 11, 0));
    linksPanel.setOpaque(false);
    linksPanel.add(new LinkLabel(MessagesProvider.getInstance().getMessage("create_project_link")) {
      @Override
      protected void performAction() {
        // The projects URL is asked for only on click, not while the view is being built.
        openProjectsPage(controller);
      }
    });
    linksPanel.add(new LinkLabel(MessagesProvider.getInstance().getMessage("refresh_projects")) {
      @Override
      protected void performAction() {
        // Refreshing is left to the controller, which can switch away from this card once projects
        // exist.
        controller.refreshProjects();
      }
    });
    c.gridy++;
    // NONE keeps the links panel at its preferred width; with the NORTHWEST anchor the links stay
    // on the left.
    c.fill = GridBagConstraints.NONE;
    // 7 pixels between the message and the links.
    c.insets = new Insets(7, 0, 0, 0);
    add(linksPanel, c);

    SwingUtil.addFillerPanel(this, c, 1);
  }

  /**
   * Opens the projects page of the web application in the browser.
   * 
   * @param controller The controller of the project view.
   */
  private static void openProjectsPage(ProjectViewPanelController controller) {
    BrowserOpener browserOpener = ServerAccess.getInstance().getBrowserOpener();
    try {
      String projectsUrl = controller.getContentFusionProjectsUrl();
      // Without a browser opener the click does nothing and shows no message.
      if (browserOpener != null) {
        browserOpener.openWebpage(projectsUrl);
      }
    } catch (ServerOperationException e) {
      log.warn(e.getMessage(), e);
      // The error is always logged, but shown only when the workspace is available.
      StandalonePluginWorkspace pluginWorkspaceAccess = ReviewContributeTasksPluginExtension.getPluginWorkspaceAccess();
      if (pluginWorkspaceAccess != null) {
        pluginWorkspaceAccess.showErrorMessage(e.getMessage());
      }
    }
  }
}
