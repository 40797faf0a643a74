package com.valtevik.view;

import java.util.HashSet;
import java.util.Set;

/**
 * Singleton class  for panels that implement the base view for panels.
 * 
 * */
public class PanelsPool {
  /**
   * Set containing the panels.
   * */
  private Set<BaseView> panels = new HashSet<>();
  
  /**
   * Singleton instance.
   */
  private static PanelsPool instance;
  
  /**
   * Private constructor.
   */
  private PanelsPool() {}
  
  /**
   * @return the Singleton instance.
   */
  public static PanelsPool getInstance() {
    // Created lazily without synchronization, so it must be called from a single thread such as
    // the EDT.
    if(instance == null) {
      instance = new PanelsPool();
    }
    return instance;
  }
  
  /**
   * Add a panel to the set of panels.
   * 
   * @param panel Panel.
   * */
  public void registerPanel(BaseView panel) {
    // Backed by a HashSet, so registering the same panel twice has no effect, and panels are never
    // removed.
    panels.add(panel);
  }
  
  /**
   * Delegates to the same method in the panels that are registered.
   * */
  public void setServerChangedShouldBeIgnored(boolean shouldBeIgnored) {
    // Calls every registered panel in no set order.
    panels.forEach(panel -> panel.setServerChangedShouldBeIgnored(shouldBeIgnored));
  }
}
