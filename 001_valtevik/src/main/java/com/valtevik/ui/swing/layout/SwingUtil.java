package com.valtevik.ui.swing.layout;

import com.valtevik.ui.constants.Colors;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.Border;

public class SwingUtil {

  private SwingUtil(){
  }

  /**
   * Creates an empty border with the root container margin, 11 pixels, on all four sides.
   */
  public static Border createContainerRootMarginEmptyBorder(){
    return BorderFactory.createEmptyBorder(
        SwingLayoutInsets.CONTAINER_ROOT__MARGIN,
        SwingLayoutInsets.CONTAINER_ROOT__MARGIN,
        SwingLayoutInsets.CONTAINER_ROOT__MARGIN,
        SwingLayoutInsets.CONTAINER_ROOT__MARGIN);
  }

  /**
   * Creates an empty border with the inner container margin, 9 pixels, on all four sides.
   */
  public static Border createContainerMarginEmptyBorder(){
    return BorderFactory.createEmptyBorder(
        SwingLayoutInsets.CONTAINER__MARGIN,
        SwingLayoutInsets.CONTAINER__MARGIN,
        SwingLayoutInsets.CONTAINER__MARGIN,
        SwingLayoutInsets.CONTAINER__MARGIN);
  }

  /**
   * Adds a filler panel to the specified parent panel.
   * 
   * @param parentPanel The parent panel.
   * @param constr A GridBagLayout constraints object.
   * 
   * @param columns How much horizontal space should the filler panel take.
   */
  public static void addFillerPanel(JPanel parentPanel, GridBagConstraints constr, int columns) {
    JPanel fillerPanel = new JPanel(new BorderLayout());
    fillerPanel.setBackground(Colors.PANELS_BG);
    constr.gridx = 0;
    // The filler always goes on a new row below the last one, so constr must carry the gridy of
    // the last added row; the constraints object is modified in place and stays changed for the
    // caller.
    constr.gridy ++;
    constr.gridwidth = columns;
    constr.gridheight = 1;
    constr.weightx = 1;
    // Both weights are 1 so the filler takes up all leftover space and pushes earlier rows to the
    // top-left.
    constr.weighty = 1;
    constr.fill = GridBagConstraints.BOTH;
    constr.anchor = GridBagConstraints.WEST;
    constr.insets = new Insets(0, 0, 0, 0);
    parentPanel.add(fillerPanel, constr);
  }

}
