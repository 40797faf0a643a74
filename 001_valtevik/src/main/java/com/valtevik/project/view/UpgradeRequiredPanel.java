package com.valtevik.project.view;

import com.valtevik.ui.MessagesProvider;
import com.valtevik.ui.MultilineLabel;
import com.valtevik.ui.constants.Colors;
import com.valtevik.ui.swing.layout.SwingUtil;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * Card of the project view shown when the server is too old for projects.
 */
public class UpgradeRequiredPanel extends JPanel {

  private static final long serialVersionUID = 1L;

  public UpgradeRequiredPanel() {
    super(new BorderLayout());
    setBackground(Colors.PANELS_BG);
    setBorder(SwingUtil.createContainerRootMarginEmptyBorder());
    // Placed at NORTH so the message keeps its preferred height at the top instead of stretching
    // over the whole card.
    add(new MultilineLabel(MessagesProvider.getInstance().getMessage("projects_server_upgrade_required")), 
        BorderLayout.NORTH);
  }
}
