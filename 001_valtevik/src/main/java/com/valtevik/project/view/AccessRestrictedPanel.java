package com.valtevik.project.view;

import com.valtevik.ui.MessagesProvider;
import com.valtevik.ui.MultilineLabel;
import com.valtevik.ui.constants.Colors;
import com.valtevik.ui.swing.layout.SwingUtil;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * Card of the project view shown when the account of the user cannot work with projects.
 */
public class AccessRestrictedPanel extends JPanel {

  private static final long serialVersionUID = 1L;

  public AccessRestrictedPanel() {
    super(new BorderLayout());
    setBackground(Colors.PANELS_BG);
    setBorder(SwingUtil.createContainerRootMarginEmptyBorder());
    // NORTH keeps the message at its preferred height at the top instead of stretching it over the
    // whole card.
    add(new MultilineLabel(MessagesProvider.getInstance().getMessage("projects_access_restricted")), 
        BorderLayout.NORTH);
  }
}
