package com.valtevik.project;

import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * Custom JTree model for organizing project files in a hierarchical structure
 * based on their paths.
 */
public class ProjectTreeModel extends DefaultTreeModel {

  private static final long serialVersionUID = 1L;
  private final DefaultMutableTreeNode rootNode;
  
  /**
   * Constructor.
   */
  public ProjectTreeModel() {
    super(new DefaultMutableTreeNode("Projects"));
    // The root is a plain String node, so collectFileNodes skips it.
    this.rootNode = (DefaultMutableTreeNode) getRoot();
  }
  
  /**
   * Updates the tree model with project files.
   * 
   * @param projectFiles List of project files to organize in the tree.
   */
  public void updateProjectFiles(List<ProjectFileNode> projectFiles, String projectId, String branchName) {
    // Clear existing nodes.
    rootNode.removeAllChildren();
    
    // Add all files to the tree based on their paths.
    for (ProjectFileNode fileNode : projectFiles) {
      // Files are added in list order, and intermediate folders are created the first time any
      // path needs them.
      addFileNode(rootNode, fileNode);
    }
    
    // Notify the model that the structure has changed.
    reload();
  }
  
  /**
   * Adds a file node to the tree in its correct hierarchical position.
   * 
   * @param parent The parent node.
   * @param fileNode The file node to add.
   */
  private void addFileNode(DefaultMutableTreeNode parent, ProjectFileNode fileNode) {
    String path = fileNode.getPath();
    
    // Split the path to handle nested structure.
    String[] pathParts = path.split("/");
    
    DefaultMutableTreeNode currentParent = parent;
    
    // Navigate/create the hierarchy based on path parts.
    for (int i = 0; i < pathParts.length - 1; i++) {
      String pathPart = pathParts[i];
      
      // Skip empty parts (can happen with leading "/").
      if (pathPart.isEmpty()) {
        // A leading "/" gives an empty first part; "/a/b" splits into "", "a" and "b".
        continue;
      }
      
      // Find existing node with this name or create new one.
      DefaultMutableTreeNode directoryNode = findChildNode(currentParent, pathPart);
      
      if (directoryNode == null) {
        // Create a new directory node for the intermediate path segments.
        String directoryPath = buildPath(pathParts, i + 1);
        ProjectFileNode directoryFileNode = new ProjectFileNode(
          pathPart,
          directoryPath,
          true, // This is a directory
          fileNode.getProjectId(),
          fileNode.getBranchName()
        );
        
        directoryNode = new DefaultMutableTreeNode(directoryFileNode);
        currentParent.add(directoryNode);
      }
      
      currentParent = directoryNode;
    }
    
    // Add the actual file node as a leaf.
    DefaultMutableTreeNode fileTreeNode = new DefaultMutableTreeNode(fileNode);
    // The leaf is always added, so a file listed twice gives two nodes, and a folder listed after
    // its children becomes a second node.
    currentParent.add(fileTreeNode);
  }
  
  /**
   * Finds a child node with the specified name.
   * 
   * @param parent The parent node to search in.
   * @param name The name to search for.
   * @return The found node or null.
   */
  private DefaultMutableTreeNode findChildNode(DefaultMutableTreeNode parent, String name) {
    // Only children that hold a ProjectFileNode are matched; the first name match wins.
    for (int i = 0; i < parent.getChildCount(); i++) {
      DefaultMutableTreeNode child = (DefaultMutableTreeNode) parent.getChildAt(i);
      Object userObject = child.getUserObject();
      if (userObject instanceof ProjectFileNode) {
        ProjectFileNode fileNode = (ProjectFileNode) userObject;
        if (name.equals(fileNode.getName())) {
          return child;
        }
      }
    }
    return null;
  }
  
  /**
   * Builds a path from the array of path parts up to the specified index.
   * 
   * @param pathParts The array of path parts.
   * @param endIndex The end index (exclusive).
   * @return The constructed path.
   */
  private String buildPath(String[] pathParts, int endIndex) {
    StringBuilder path = new StringBuilder();
    for (int i = 0; i < endIndex; i++) {
      if (i > 0) {
        path.append("/");
      }
      path.append(pathParts[i]);
    }
    return path.toString();
  }
  
  /**
   * Gets all file and folder nodes in the tree.
   * 
   * @return List of all ProjectFileNode objects.
   */
  public List<ProjectFileNode> getAllFileNodes() {
    List<ProjectFileNode> fileNodes = new ArrayList<>();
    collectFileNodes(rootNode, fileNodes);
    return fileNodes;
  }
  
  /**
   * Recursively collects file nodes.
   * 
   * @param node The current node.
   * @param fileNodes The list to collect file nodes into.
   */
  private void collectFileNodes(DefaultMutableTreeNode node, List<ProjectFileNode> fileNodes) {
    Object userObject = node.getUserObject();
    // The walk is depth first, parent before children, and includes the folders that were created
    // along the way.
    if (userObject instanceof ProjectFileNode) {
      fileNodes.add((ProjectFileNode) userObject);
    }
    
    for (int i = 0; i < node.getChildCount(); i++) {
      DefaultMutableTreeNode child = (DefaultMutableTreeNode) node.getChildAt(i);
      collectFileNodes(child, fileNodes);
    }
  }
}
