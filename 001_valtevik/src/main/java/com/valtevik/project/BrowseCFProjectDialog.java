package com.valtevik.project;

import com.valtevik.project.view.ProjectViewPanel;
import com.valtevik.ui.AWTUtil;
import com.valtevik.ui.IconsProvider;
import com.valtevik.ui.MessagesProvider;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import ro.sync.exml.workspace.api.standalone.ResourceFilter;
import ro.sync.exml.workspace.api.standalone.ui.OKCancelDialog;
import ro.sync.exml.workspace.api.standalone.ui.OxygenUIComponentsFactory;

/**
 * Dialog for browsing CF project files in a tree view
 */
public class BrowseCFProjectDialog extends OKCancelDialog {
  private JTree tree;
  private JTextField pathField;
  private TreeModel treeModel;
  private int browseMode;
  private ResourceFilter[] filters;
  
  /**
   * Constructor using the project view panel from the plugin workspace access.
   * 
   * @param projectViewPanel The project view panel.
   * @param title The dialog title.
   * @param browseMode Open file/open folder/save file.
   * @param filters The file filters for creating new files.
   */
  public BrowseCFProjectDialog(Frame owner, ProjectViewPanel projectViewPanel, String title, int browseMode, ResourceFilter[] filters) {
    // The dialog is modal; OK starts disabled until a typed or selected path passes
    // isSelectedPathValid.
    super(owner, title, true);
    
    this.getOkButton().setEnabled(false);
    
    this.browseMode = browseMode;
    this.filters = filters;
    
    setIconImage(IconsProvider.getInstance().getIcon("/ContentFusionTaskManager16.png").getImage());
    setLayout(new BorderLayout(10, 10));
    
    if (projectViewPanel != null && projectViewPanel.getProjectTree() != null) {
      // 1. Reuse the Oxygen JTree model to keep it in sync.
      JTree sourceTree = projectViewPanel.getProjectTree();
      treeModel = sourceTree.getModel();
      
      // Set the tree model, renderer and other properties of the Oxygen tree.
      tree = OxygenUIComponentsFactory.createTree(treeModel);
      // Root visibility and root handles are copied so this tree shows the project like the source
      // tree does.
      tree.setRootVisible(sourceTree.isRootVisible());
      tree.setShowsRootHandles(sourceTree.getShowsRootHandles());
      tree.setCellRenderer(new ProjectTreeRenderer());
      
      if (browseMode == JFileChooser.OPEN_DIALOG) {
        // The folder-creation customization is added only for OPEN_DIALOG mode.
        ProjectTreeUtil.customizeProjectTree(projectViewPanel.getController(), tree, false, new NewFolderCallBack() {
          @Override
          public void newFolderWascreated(final String createdFolderName) {
            // Render the created resource.
            tree.setModel(sourceTree.getModel());
            // Select the created folder path.
            TreeModel model = tree.getModel();
            final TreePath path = ProjectTreeUtil.findPathInTree(model, createdFolderName, false);
            if (path != null) {
              // Selection is deferred to a later event so it runs after the tree has handled the
              // model change.
              AWTUtil.invokeLater(() -> {
                tree.setSelectionPath(path);
                tree.scrollPathToVisible(path);
              });
            }
          }
        });
      }
    } else {
      // Fallback: create a simple tree with default model.
      tree = new JTree(new DefaultMutableTreeNode("Project not available"));
      // The paths are then checked against this tree's model.
      treeModel = tree.getModel();
    }
    
    // Create the field to show the selected path.
    JPanel pathPanel = new JPanel(new BorderLayout(10, 10));
    pathField = OxygenUIComponentsFactory.createTextField();
    pathField.getDocument().addDocumentListener(new  DocumentListener() {
      @Override
      public void insertUpdate(DocumentEvent e) {
        update();
      }
      
      @Override
      public void removeUpdate(DocumentEvent e) {
        update();
      }
      
      @Override
      public void changedUpdate(DocumentEvent e) {
        update();
      }

      private void update() {
        // Every edit to the text revalidates the path, and this turns the OK button on or off.
        isSelectedPathValid(pathField.getText());
      }
    });
    pathField.setBorder(BorderFactory.createEtchedBorder());
    pathPanel.add(new JLabel(MessagesProvider.getInstance().getMessage("selected_path") + ":"), BorderLayout.WEST);
    pathPanel.add(pathField, BorderLayout.CENTER);
    pathPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));
    
    setupTreeView();
    
    add(pathPanel, BorderLayout.SOUTH);

    setPreferredSize(new Dimension(600, 500));
    pack();
  }
  
  /**
   * Sets up the tree view with scroll pane and selection listener
   */
  private void setupTreeView() {
    JScrollPane treeScrollPane = new JScrollPane(tree);
    treeScrollPane.setBorder(BorderFactory.createEtchedBorder());
    add(treeScrollPane, BorderLayout.CENTER);
    
    tree.addTreeSelectionListener(e -> {
      TreePath selected = tree.getSelectionPath();
      if (selected != null) {
        DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) selected.getLastPathComponent();
        if (selectedNode.getUserObject() instanceof ProjectFileNode) {
          ProjectFileNode fileNode = (ProjectFileNode) selectedNode.getUserObject();
          String selectedPath = getProposedFilePath(fileNode);
          pathField.setText(selectedPath);
          // Setting the text already triggers validation through the document listener; this call
          // repeats it directly.
          isSelectedPathValid(selectedPath);
        }
      }
    });
    
    // Add double-click listener to open OK on double-click
    tree.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        // Only double clicks on a ProjectFileNode row accept the dialog, and only when the path is
        // valid.
        if (e.getClickCount() == 2) {
          TreePath path = tree.getPathForLocation(e.getX(), e.getY());
          if (path != null) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
            if (node.getUserObject() instanceof ProjectFileNode) {
              ProjectFileNode fileNode = (ProjectFileNode) node.getUserObject();
              String selectedPath = getProposedFilePath(fileNode);
              pathField.setText(selectedPath);
              if (isSelectedPathValid(selectedPath)) {
                doOK();
              }
            }
          }
        }
      }
    });
  }
  
  /**
   * @param fileNode Project tree node.
   * 
   * @return The selected folder or file path.
   */
  private String getProposedFilePath(ProjectFileNode fileNode) {
    String selectedPath = fileNode.getPath();
    if (browseMode == JFileChooser.OPEN_DIALOG) {
      if (fileNode.isDirectory()) {
        if (filters != null) {
          // In OPEN_DIALOG mode with filters, a selected folder becomes a proposed new file inside
          // it, for example "docs" with extension "xml" gives "docs/untitled.xml".
          if (!selectedPath.endsWith("/")) {
            selectedPath += "/";
          }

          // Only the first extension of the first filter is used; an empty filters array or an
          // empty extension list would throw here.
          selectedPath += "untitled." + filters[0].getExtensions()[0];
        }
      }
    }
    return selectedPath;
  }
  
  /**
   * Checks if the selected path is valid (no intermediary file nodes).
   * 
   * @param path The path to check.
   */
  private boolean isSelectedPathValid(String path) {
    // Each "/" segment is matched against the tree from the root, one level at a time. An empty
    // path is invalid.
    String[] parts = path.split("/");
    boolean isPathOK = false;
    if (!path.isEmpty()) {
      DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode) treeModel.getRoot();
      for (String part : parts) {
        DefaultMutableTreeNode childNode = ProjectTreeUtil.getChildNodeByName(parentNode, part);
        if (childNode == null) {
          // A segment with no match means the path leaves the known tree, and that counts as
          // valid, for example a new file name.
          isPathOK =  true;
          break;
        }
        if (childNode.getUserObject() instanceof ProjectFileNode) {
          ProjectFileNode fileNode = (ProjectFileNode) childNode.getUserObject();
          // Reaching an existing file is valid; a directory keeps descending. A path that ends on
          // an existing directory stays invalid.
          isPathOK = !fileNode.isDirectory();
          if (isPathOK){
            break;
          }
        } else {
          isPathOK = true;
          break;
        }
        parentNode = childNode;
      }
    }
    // The OK button state always follows the result of the last check.
    this.getOkButton().setEnabled(isPathOK);
    return isPathOK;
  }
  
  /**
   * Sets the selected path in the tree
   * 
   * @param pathToExpand Path to expand. It could be different than the selected path.
   * @param proposedFileSelection The complete path to place in the text box.
   */
  public void setSelectedPath(String pathToExpand, String proposedFileSelection) {
    if (pathToExpand != null) {
      TreePath pathInTree = ProjectTreeUtil.findPathInTree(treeModel, pathToExpand, true);
      if (pathInTree != null) {
        // The full path is selected first so that scrolling reveals it, and then the selection
        // moves to its parent.
        tree.setSelectionPath(pathInTree);
        tree.scrollPathToVisible(tree.getSelectionPath());
        tree.setSelectionPath(pathInTree.getParentPath());
      }
      
      pathField.setText(proposedFileSelection);
    } else {
      pathField.setText("");
    }
    // The check runs on the text the field shows, which is empty for a null pathToExpand.
    isSelectedPathValid(pathField.getText());
  }
  
  /**
   * Gets the selected path
   * 
   * @return The selected path
   */
  public String getSelectedPath() {
    return pathField.getText();
  }
  
  @Override
  protected void doOK() {
    // Check if the selected path already exists in the tree for open project resource browser actions.
    boolean ok = true;
    if (browseMode == JFileChooser.OPEN_DIALOG) {
      String selectedPath = getSelectedPath();
      // In OPEN_DIALOG mode an existing path asks the user before overwriting; any answer other
      // than Yes, including closing the prompt, keeps the dialog open.
      TreePath pathInTree = ProjectTreeUtil.findPathInTree(treeModel, selectedPath, false);
      if (pathInTree != null) {
        int userChoice = JOptionPane.showConfirmDialog(
            this, 
            MessagesProvider.getInstance().getMessage("resource_exist_overwrite"), 
            MessagesProvider.getInstance().getMessage("overwrite"), 
            JOptionPane.YES_NO_OPTION,
            JOptionPane.QUESTION_MESSAGE);
        if (userChoice != JOptionPane.YES_OPTION) {
          ok = false;
        }
      }
    }
    
    if (ok) {
      super.doOK();
    }
  }
}
