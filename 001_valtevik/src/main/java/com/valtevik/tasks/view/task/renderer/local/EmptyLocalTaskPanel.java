/*
 * Draws a dashed-outline placeholder with a greyed title, a drop icon and a message whose link
 * word hands the local task handler to chooseMoreReviewFiles. The panel and the message area each
 * get a drop target whose listener tints the whole panel while a drag is over it and passes the
 * dropped URLs and ignored references to the local task handler. The paintDropRectangle flag is
 * shared by those listeners and paint. update does nothing, because the content never depends on a
 * task.
 */
package com.valtevik.tasks.view.task.renderer.local;

import com.valtevik.connection.ExplanationMessageWithLinkWord;
import com.valtevik.tasks.view.TasksOperationsHandler;
import com.valtevik.ui.ComponentsNames;
import com.valtevik.ui.IconsProvider;
import com.valtevik.ui.MessagesProvider;
import com.valtevik.ui.constants.Colors;
import com.valtevik.ui.swing.layout.SwingUtil;
import com.valtevik.tasks.view.task.Task;
import com.valtevik.tasks.view.task.renderer.resources.TopicReferenceInfo;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Stroke;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.net.URL;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.border.AbstractBorder;

/**
 * Empty task UI.
 * 
 *
 */
class EmptyLocalTaskPanel extends LocalTaskRendererPanel {
  
  /**
   * 
   * True to paint the drop rectangle.
   */
  private boolean paintDropRectangle;

  /**
   * Constructor.
   * 
   * @param tasksOperationsHandler Tasks operations handler.
   */
  public EmptyLocalTaskPanel(TasksOperationsHandler tasksOperationsHandler) {
    setName(ComponentsNames.EMPTY_LOCAL_TASK.toString());
    // The returned DropTarget need not be kept: constructing it with this component attaches it to
    // the panel.
    createDropTarget(this, tasksOperationsHandler);
    
    // The dashed outline is drawn outside and the container margin lies inside it, so the content
    // sits inset from the dashes.
    setBorder(BorderFactory.createCompoundBorder(new DashedBorder(), SwingUtil.createContainerMarginEmptyBorder()));
    
    setLayout(new GridBagLayout());
  
    GridBagConstraints mainConstr = new GridBagConstraints();
    
    mainConstr.gridx = 0;
    mainConstr.gridy = 0;
    mainConstr.gridwidth = 1;
    mainConstr.gridheight = 1;
    // weightx 1 lets the column take the full width, while fill NONE with anchor WEST keeps the
    // title at its own size on the left.
    mainConstr.weightx = 1;
    mainConstr.weighty = 0;
    mainConstr.fill = GridBagConstraints.NONE;
    mainConstr.anchor = GridBagConstraints.WEST;
    mainConstr.insets = new Insets(0, 0, 0, 0);
    
    
    JLabel titleLabel = new JLabel(MessagesProvider.getInstance().getMessage("new_task"));
    titleLabel.setForeground(Colors.INACTIVE_TEXT_COLOR);
    add(titleLabel, mainConstr);
  
    mainConstr.gridy ++;
    // Only this row takes extra vertical space, so the icon centers in the free area and the
    // message stays below it.
    mainConstr.weighty = 1;
    mainConstr.anchor = GridBagConstraints.CENTER;
    mainConstr.insets = new Insets(11, 0, 0, 0);
    JLabel dropIconLabel = new JLabel(IconsProvider.getInstance().getIcon("/Drop.png"));
    add(dropIconLabel, mainConstr);
    
    mainConstr.gridy ++;
    // The message stretches across the width so its text can wrap to the panel.
    mainConstr.fill = GridBagConstraints.HORIZONTAL;
    mainConstr.anchor = GridBagConstraints.WEST;
    
    ExplanationMessageWithLinkWord messageArea = new ExplanationMessageWithLinkWord(
        MessagesProvider.getInstance().getMessage("drag_and_drop_here_message"), 
        Colors.INACTIVE_TEXT_COLOR, 
        true, true) {
      
      @Override
      protected void clicked(String linkText) {
        chooseMoreReviewFiles(tasksOperationsHandler.getLocalTaskHandler());
      }
      
    };
    // The message area gets its own drop target, so drags over the text also drive the tint and
    // add files.
    messageArea.setDropTarget(createDropTarget(messageArea, tasksOperationsHandler));
    
    add(messageArea, mainConstr);

    // Transparent at rest; the drop listener switches the panel to opaque only while a drag hovers
    // over it.
    setOpaque(false);
  }
  
  /**
   * Create drop target.
   * 
   * @param comp The component that receives the drops.
   * @param tasksOperationsHandler Local Tasks handler.
   * 
   * @return The drop target.
   */
  private DropTarget createDropTarget(
      Component comp,
      final TasksOperationsHandler tasksOperationsHandler) {
    // The target accepts both copy and move drops and is active from creation; null leaves the
    // default flavor map in place.
    return new DropTarget(
        comp, 
        DnDConstants.ACTION_COPY_OR_MOVE, 
        new LocalTaskDropTargetListener() {
          @Override
          public void setPaintDropRectangle(boolean paint, DropTargetDragEvent evt) {
            // Opacity follows the flag so the tint painted over the panel shows only during a
            // drag, and repaint applies the change at once.
            paintDropRectangle = paint;
            setOpaque(paintDropRectangle);
            
            repaint();
          }
          
          @Override
          public void addReviewInfo(List<URL> resources, List<TopicReferenceInfo> ignoredResources) {
            // Passing false keeps the references that were already ignored.
            tasksOperationsHandler.getLocalTaskHandler().addReviewFiles(resources, ignoredResources, false);
          }
          
          @Override
          public boolean isDropOverDITAContext() {
            // Drops here are never treated as being over a DITA context.
            return false;
          }
        },
        true,
        null);
  }
  
  /**
   * The placeholder has nothing that depends on the task.
   */
  @Override
  public void update(Task task) {
    
  }

  /**
   * Dashed border.
   * 
   *
   */
  private static class DashedBorder extends AbstractBorder {
    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
      Graphics2D gg = (Graphics2D) g;
      
      gg.setColor(Colors.TASK_BORDER);
  
      Stroke oldStroke = gg.getStroke();
      
      try {
        // A width-1 butt-capped stroke with dash array {3} draws 3-pixel dashes separated by
        // 3-pixel gaps, starting at phase 0.
        gg.setStroke(
            new BasicStroke(
                1,
                BasicStroke.CAP_BUTT, 
                BasicStroke.JOIN_BEVEL,
                0, 
                new float[]{3},
                0));
        
        // Using w - 1 and h - 1 keeps the right and bottom edges inside the component's bounds.
        gg.drawRect(x, y, w - 1, h - 1);
      } finally {
        // The Graphics object is used for later painting, so the previous stroke is restored even
        // if drawing fails.
        gg.setStroke(oldStroke);
      }
    }
  }
  
  @Override
  public void paint(Graphics g) {
    // Children are painted first, so the tint covers the labels and the message as well as the
    // background.
    super.paint(g);

    if (paintDropRectangle) {
      Graphics2D gg = (Graphics2D) g;
      // An alpha of 50 out of 255 makes the border colour a light translucent wash over the whole
      // panel.
      gg.setColor(
          new Color(
              Colors.TASK_BORDER.getRed(), 
              Colors.TASK_BORDER.getGreen(), 
              Colors.TASK_BORDER.getBlue(),
              50));
      gg.fillRect(0, 0, getWidth(), getHeight());
    }
  }
}
