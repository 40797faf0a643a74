package com.valtevik.view;

import com.valtevik.ui.AWTUtil;
import com.valtevik.ui.constants.Colors;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.text.DefaultCaret;

/**
 * Right-aligned toolbar that shows actions as link texts or greyed texts and forwards
 * popup-trigger mouse events to the subclass.
 */
public abstract class HoverButtonsToolbar extends JToolBar {

  private int topBoder;
  private int bottomBoder;

  /**
   * Constructor.
   * 
   * @param topBoder How much space should have above the text.
   * @param bottomBoder How much space should have below the text.
   */
  public HoverButtonsToolbar(int topBoder, int bottomBoder) {
    this.topBoder = topBoder;
    this.bottomBoder = bottomBoder;

    this.setFloatable(false);
    this.setOpaque(false);
    this.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
    // Zero gaps are used because the spacing between items comes from the struts added in
    // setActions.
    FlowLayout layout = new FlowLayout(FlowLayout.RIGHT, 0, 0);
    // Keep the texts aligned on their baseline.
    layout.setAlignOnBaseline(true);
    this.setLayout(layout);
    addMouseListener(new MouseEventsDelegator() {
      @Override
      public void delegatePopupTriggerEvent(MouseEvent e) {
        HoverButtonsToolbar.this.delegatePopupTriggerEvent(e);
      }
    });
  }

  /**
   * Creates a link area or a text area depending on the if the action is enabled or disabled.
   * If the action is enabled a link area is created. If the action is disabled a disabled text area is created.
   * 
   * @param actionsList The actions to display.
   * @param linksInitialActive Links initial active.
   * @param defaultForeground The default foreground.
   * @param removeAllActionsOnActionPerformed If all actions should be removed on action performed.
   * 
   * @return The list of the created links.
   */
  public List<LinkTextArea> setActions(List<Action> actionsList, boolean linksInitialActive, Color defaultForeground, boolean removeAllActionsOnActionPerformed) {
    // Rebuilds the whole toolbar from actionsList; only the enabled actions appear in the returned
    // list, since disabled ones get a plain text area.
    List<LinkTextArea> linkTextAreas = new ArrayList<LinkTextArea>();
    removeAll();
    for(int i = 0; i < actionsList.size(); i++) {
      final Action action = actionsList.get(i);
      JTextArea button = null;
      if(action.isEnabled()) {
        String actionName = (String)action.getValue(Action.NAME);
        button =  new LinkTextArea(actionName, (String)action.getValue(Action.SHORT_DESCRIPTION), linksInitialActive, false, topBoder, bottomBoder) {
          @Override
          public void performAction() {
            // The action receives a null event, so actions used here must not rely on the
            // ActionEvent.
            action.actionPerformed(null);
            if(removeAllActionsOnActionPerformed) {
              // After one action runs, every link is cleared, so a second click cannot trigger
              // another action.
              HoverButtonsToolbar.this.removeAll();
            }
          }

          @Override
          protected Color getDefaultForeground() {
            // A null defaultForeground keeps the LinkTextArea default, which is the component's
            // own foreground.
            return defaultForeground == null ? super.getDefaultForeground() : defaultForeground;
          }

          @Override
          public void delegatePopupTriggerEvent(MouseEvent e) {
            HoverButtonsToolbar.this.delegatePopupTriggerEvent(e);
          }
        };
        // Not focusable right away; LinkTextArea.setLinkActive makes it focusable again whenever
        // the link state changes.
        button.setFocusable(false);
        button.setOpaque(false);
        button.setMargin(new Insets(0, 0, 0, 0));
        button.setName(actionName);
        linkTextAreas.add((LinkTextArea)button);
      } else {
        button = new JTextArea((String)action.getValue(Action.NAME)){
          // Empty override so that laying out the text area never scrolls an enclosing scroll
          // pane.
          @Override
          public void scrollRectToVisible(Rectangle aRect) {

          };
        };

        Font f = AWTUtil.getEditorFont();
        if (f != null) {
          button.setFont(f);
        }

        DefaultCaret caret = (DefaultCaret) button.getCaret();
        // NEVER_UPDATE keeps the caret from moving and causing scrolling.
        caret.setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
        button.setOpaque(false);
        button.setEditable(false);
        button.setEnabled(false);
        button.setForeground(Colors.INACTIVE_TEXT_COLOR);
        button.setMargin(new Insets(0, 0, 0, 0));

        button.addMouseListener(new MouseEventsDelegator() {
          @Override
          public void delegatePopupTriggerEvent(MouseEvent e) {
            HoverButtonsToolbar.this.delegatePopupTriggerEvent(e);
          }
        });
      }
      // A 7 pixel strut goes between items but not before the first one.
      if(i > 0) {
        this.add(Box.createHorizontalStrut(7));
      }
      this.add(button);
    }
    return linkTextAreas;
  }

  /**
   * A method that delegate the popup trigger event to a parent frame for example,
   * because of their location.
   * 
   * @param e The popup trigger event.
   */
  public abstract void delegatePopupTriggerEvent(MouseEvent e);
}
