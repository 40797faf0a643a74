package com.valtevik.tasks.view.task.renderer;

import com.valtevik.tasks.view.task.Task;

import java.util.List;

import javax.swing.Action;
import javax.swing.JPanel;

/**
 * A row of the tasks list, presenting one task.
 */
public abstract class TaskRendererPanel extends JPanel {

  /**
   * <code>true</code> if the row is the selected one.
   */
  private boolean selected;

  /**
   * Presents the given task.
   * 
   * @param task The task.
   */
  public abstract void update(Task task);

  /**
   * Shows the actions of the task, while the mouse is over the row.
   * 
   * @param actions The actions.
   */
  public abstract void setActions(List<Action> actions);

  /**
   * Hides the actions of the task.
   */
  public abstract void removeActions();

  /**
   * @param selected <code>true</code> if the row is the selected one.
   */
  public void setSelected(boolean selected) {
    this.selected = selected;
    // Repaints so the row is drawn with the new selection state right away.
    repaint();
  }

  /**
   * @return <code>true</code> if the row is the selected one.
   */
  public boolean isSelected() {
    return selected;
  }
}
