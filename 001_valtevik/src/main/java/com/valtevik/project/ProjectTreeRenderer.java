package com.valtevik.project;

import com.valtevik.ui.IconsProvider;

import java.awt.Component;
import java.io.File;
import java.net.MalformedURLException;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

import ro.sync.ecss.images.ImageHandlerDispatcher;

/**
 * Custom tree cell renderer for displaying files and folders
 * with appropriate icons.
 */
public class ProjectTreeRenderer extends DefaultTreeCellRenderer {

  private static final long serialVersionUID = 1L;
  private final Icon folderIcon;
  private final Icon fileIcon;
  
  /**
   * Constructor.
   */
  public ProjectTreeRenderer() {
    this.folderIcon = IconsProvider.getInstance().getIcon("/Folder.png");
    this.fileIcon = IconsProvider.getInstance().getIcon("/File.png");
  }
  
  @Override
  public Component getTreeCellRendererComponent(JTree tree, Object value, 
      boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
    // Call super but we'll override the icon.
    super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
    
    if (value instanceof DefaultMutableTreeNode) {
      DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
      Object userObject = node.getUserObject();
      
      if (userObject instanceof ProjectFileNode) {
        ProjectFileNode fileNode = (ProjectFileNode) userObject;
        
        if (fileNode.isDirectory()) {
          // This is a directory
          setIcon(folderIcon);
        } else {
          // This is a file node - use the Oxygen image handler.
          try {
            // The icon comes from the host image handler for the file path; a null result falls
            // back to the generic file icon.
            Icon icon = (Icon) ImageHandlerDispatcher.getInstance().getIconDecoration(new File(fileNode.getPath()).toURI().toURL());
            setIcon(icon != null ? icon : fileIcon);
          } catch (MalformedURLException e) {
            setIcon(fileIcon);
          }
        }
        
        // Set the text to the node name.
        setText(fileNode.getName());
      }
    }
    
    return this;
  }
}
