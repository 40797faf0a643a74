package com.valtevik.view;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Class that delegate mouse events to a specific method.
 *
 */
public abstract class MouseEventsDelegator extends MouseAdapter {
  
  @Override
  public void mouseReleased(MouseEvent e) {
    // Pressed, released and clicked are all passed on because the popup trigger fires on press on
    // some platforms and on release on others; the handler checks isPopupTrigger itself.
    delegatePopupTriggerEvent(e);
  }
  
  @Override
  public void mousePressed(MouseEvent e) {
    delegatePopupTriggerEvent(e);
  }

  @Override
  public void mouseClicked(MouseEvent e) {
    delegatePopupTriggerEvent(e);
  }
  
  /**
   * A method that delegate the popup trigger event to a parent
   * frame for example, because of their location.
   * 
   * @param e The popup trigger event.
   */
  public abstract void delegatePopupTriggerEvent(MouseEvent e);
}
