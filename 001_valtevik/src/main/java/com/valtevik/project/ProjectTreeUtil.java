package com.valtevik.project;

import com.valtevik.project.view.ProjectViewPanelController;
import com.valtevik.ui.InputDialog;
import com.valtevik.ui.MessagesProvider;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;

import javax.swing.AbstractAction;
import javax.swing.JTree;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import ro.sync.exml.workspace.api.standalone.ui.PopupMenu;

/**
 * Utility class for project tree operations.
 * Finds and navigates nodes in the project tree by path.
 */
public class ProjectTreeUtil {

  /**
   * Finds a tree node by following the given path.
   *
   * @param treeModel The tree model to search in
   * @param path The path to follow (split by '/')
   * @return The node at the given path, or null if not found
   */
  public static DefaultMutableTreeNode findNodeInTree(TreeModel treeModel, String path) {
    // A null or empty path yields null rather than the root, so callers cannot use "" to address
    // the root node.
    if (path == null || path.isEmpty()) {
      return null;
    }

    // Splitting "a//b" gives an empty segment, which matches no child, so such a path finds
    // nothing; a trailing slash is dropped by split and does not matter.
    String[] parts = path.split("/");
    DefaultMutableTreeNode current = (DefaultMutableTreeNode) treeModel.getRoot();

    for (String part : parts) {
      // Each segment is matched against the direct children of the previous match only; the first
      // segment must therefore be a child of the root, not the root itself.
      DefaultMutableTreeNode child = getChildNodeByName(current, part);
      if (child == null) {
        return null;
      }
      current = child;
    }

    return current;
  }

  /**
   * Finds a tree path by following the given path.
   * Optionally returns the partial path found so far when a segment is missing.
   *
   * @param treeModel The tree model to search in
   * @param path The path to follow (split by '/')
   * @param allowPartial Whether to return the partial path when a segment is not found
   * @return The tree path to the node, or null if not found
   */
  public static TreePath findPathInTree(
      TreeModel treeModel,
      String path,
      boolean allowPartial) {
    if (path == null || path.isEmpty()) {
      return null;
    }

    String[] parts = path.split("/");
    DefaultMutableTreeNode current = (DefaultMutableTreeNode) treeModel.getRoot();
    // The returned path always starts at the root, so a partial result holds at least the root
    // even when the first segment is missing.
    TreePath treePath = new TreePath(current);

    for (String part : parts) {
      DefaultMutableTreeNode child = getChildNodeByName(current, part);
      if (child != null) {
        treePath = treePath.pathByAddingChild(child);
        current = child;
      } else {
        // Child not found, return what we have so far if partial paths are allowed
        if (!allowPartial) {
          // Without allowPartial a single missing segment discards the whole path, matching
          // findNodeInTree's all-or-nothing behaviour.
          treePath = null;
        }
        break;
      }
    }

    return treePath;
  }

  /**
   * Gets a child node by its name from a tree node.
   * Matches nodes whose ProjectFileNode.getName() equals the given name.
   *
   * @param parent The parent node
   * @param name The name to find
   * @return The child node, or null if not found
   */
  public static DefaultMutableTreeNode getChildNodeByName(DefaultMutableTreeNode parent, String name) {
    // Linear scan in child order: if two children share a name, the first one wins.
    for (int i = 0; i < parent.getChildCount(); i++) {
      DefaultMutableTreeNode child = (DefaultMutableTreeNode) parent.getChildAt(i);
      // Children whose user object is not a ProjectFileNode are skipped rather than cast, so
      // placeholder nodes never match.
      if (child.getUserObject() instanceof ProjectFileNode) {
        ProjectFileNode fileNode = (ProjectFileNode) child.getUserObject();
        if (fileNode.getName().equals(name)) {
          return child;
        }
      }
    }
    return null;
  }

  /**
   * Installs right-click selection, a context menu rebuilt on every opening, and double-click
   * opening of files; forMainProjectView adds the open and refresh entries.
   */
  public static void customizeProjectTree( ProjectViewPanelController controller, JTree projectTree,
      boolean forMainProjectView, NewFolderCallBack onNewFolderSuccess) {
    projectTree.addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent e)
      {
         if (e.getButton() == MouseEvent.BUTTON3) {
          // Right click must select the item under the cursor if it's not already selected.
          // Right click doesn't seem to select automatically.
          int[] selectionRows = projectTree.getSelectionRows();
          int selRow = projectTree.getRowForLocation(e.getX(), e.getY());
          // A right click inside an existing multi-selection keeps it, so menu actions apply to
          // it; a click outside replaces it with the row under the cursor.
          if(projectTree.getSelectionCount() == 0 || !contains(selectionRows, selRow)
          ) {
            TreePath selPath = projectTree.getPathForLocation(e.getX(), e.getY());
            // A right click on empty space (row -1) leaves the selection as it was instead of
            // clearing it.
            if(selRow != -1){
              projectTree.setSelectionPath(selPath);
            }
          }
         }
      }

      private boolean contains(int[] selectionRows, int selRow) {
        return Arrays.stream(selectionRows).anyMatch(row -> row == selRow);
      }
    });

    PopupMenu projectPopupMenu = new PopupMenu();
    projectPopupMenu.addPopupMenuListener(new PopupMenuListener() {
      @Override
      public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
        // Only the lead selection decides the menu, even when several rows are selected.
        TreePath selectedPath = projectTree.getSelectionPath();
        String parentFolderPath = null;
        if (selectedPath != null) {
          DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) selectedPath.getLastPathComponent();
          if (selectedNode.getUserObject() instanceof ProjectFileNode) {
            ProjectFileNode selectedFileNode = (ProjectFileNode) selectedNode.getUserObject();

            if (selectedFileNode.isDirectory()) {
              // For a folder the new folder is created inside it.
              parentFolderPath = selectedFileNode.getPath();

              if(forMainProjectView) {
                projectPopupMenu.add(new AbstractAction(
                    MessagesProvider.getInstance().getMessage("open_project_in_content_fusion")) {
                  @Override
                  public void actionPerformed(ActionEvent e) {
                    controller.openCurrentProjectInBrowser();
                  }
                });
              }
            } else {
              if(forMainProjectView) {
                projectPopupMenu.add(new AbstractAction(
                    MessagesProvider.getInstance().getMessage("open_in_editor")) {
                  @Override
                  public void actionPerformed(ActionEvent e) {
                    controller.openFile(selectedFileNode);
                  }
                });
                projectPopupMenu.add(new AbstractAction(
                    MessagesProvider.getInstance().getMessage("open_in_content_fusion")) {
                  @Override
                  public void actionPerformed(ActionEvent e) {
                    controller.openFileInBrowser(selectedFileNode);
                  }
                });
              }

              // For a file the new folder goes in its parent: "docs/a.dita" gives "docs"; a
              // top-level "a.dita" gives null, the parent the "New folder" action passes for the
              // project top level.
              parentFolderPath = selectedFileNode.getPath();
              int index = parentFolderPath.lastIndexOf("/");
              if(index != -1) {
                parentFolderPath = parentFolderPath.substring(0, index);
              }else{
                parentFolderPath = null;
              }
            }
          }
        }

        // Captured as final because the anonymous action reads it after this method returns.
        final String finalPath = parentFolderPath;
        projectPopupMenu.add(new AbstractAction(MessagesProvider.getInstance().getMessage("new_folder")) {
          @Override
          public void actionPerformed(ActionEvent e) {
            String newFolderName = new InputDialog( MessagesProvider.getInstance().getMessage("new_folder"),
                MessagesProvider.getInstance().getMessage("create_new_folder_in_project"),
                "new_folder").showDialog();

            if(newFolderName != null) {
              // Only surrounding spaces are removed; an empty name is still passed on to
              // createNewFolder.
              newFolderName = newFolderName.trim();
              controller.createNewFolder(finalPath, newFolderName, onNewFolderSuccess);
            }
          }
        });

        if(forMainProjectView) {
          projectPopupMenu.addSeparator();
          projectPopupMenu.add(new AbstractAction(MessagesProvider.getInstance().getMessage("refresh_project")) {
            @Override
            public void actionPerformed(ActionEvent e) {
              controller.reconfigureView(true);
            }
          });
        }
      }

      @Override
      public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
        // Items are added each time the menu opens, so they must be removed on close, or entries
        // would pile up.
        projectPopupMenu.removeAll();
      }

      @Override
      public void popupMenuCanceled(PopupMenuEvent e) {
        // Cleared on cancel too, so the menu is empty on every path by which it is dismissed.
        projectPopupMenu.removeAll();
      }
    });
    projectTree.setComponentPopupMenu(projectPopupMenu);

    projectTree.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        // Relies on the first click of the pair having already selected the row; folders are left
        // to the tree's own expand handling.
        if (e.getClickCount() == 2) {
          TreePath selectedPath = projectTree.getSelectionPath();
          if (selectedPath != null) {
            DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) selectedPath.getLastPathComponent();
            if (selectedNode.getUserObject() instanceof ProjectFileNode) {
              ProjectFileNode selectedFileNode = (ProjectFileNode) selectedNode.getUserObject();
              if (!selectedFileNode.isDirectory()) {
                controller.openFile(selectedFileNode);
              }
            }
          }
        }
      }
    });
  }
}
