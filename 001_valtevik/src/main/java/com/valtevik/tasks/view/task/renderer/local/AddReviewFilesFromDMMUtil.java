package com.valtevik.tasks.view.task.renderer.local;

import com.valtevik.files.FusionUrlUtil;
import com.valtevik.tasks.ReviewContributeTasksPluginExtension;
import com.valtevik.tasks.view.task.renderer.resources.ReviewFilesList;
import com.valtevik.tasks.view.task.renderer.resources.TopicReferenceInfo;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.ecss.dita.DITAAccess;
import ro.sync.ecss.dita.HrefInfo;
import ro.sync.ecss.extensions.api.node.AttrValue;
import ro.sync.ecss.extensions.api.node.AuthorElement;
import ro.sync.ecss.extensions.api.node.AuthorNode;
import ro.sync.exml.workspace.api.editor.WSEditor;
import ro.sync.exml.workspace.api.editor.page.ditamap.WSDITAMapEditorPage;
import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;

/**
 * Helper class for constructing the list of URLs of the review files
 */
public class AddReviewFilesFromDMMUtil {
  /**
   * Logger for logging
   */
  private static final Logger log = LoggerFactory.getLogger(AddReviewFilesFromDMMUtil.class);
  /**
   * Class value of a map topic reference
   */
  private static final String MAP_TOPICREF_CLASS = " map/topicref";
  /**
   * Class attribute name
   */
  private static final String CLASS_ATTRIBUTE_NAME = "class";
  /**
   * Format attribute name
   */
  private static final String FORMAT_ATTRIBUTE_NAME = "format";
  /**
   * Processing role attribute name
   */
  private static final String PREOCESSING_ROLE_ATTRIBUTE_NAME = "processing-role";
  /**
   * DITA format
   */
  private static final String DITA_FORMAT = "dita";
  /**
   * DITA map format
   */
  private static final String DITAMAP_FORMAT = "ditamap";
  /**
   * Resource only processing role
   */
  private static final String RESOURCE_ONLY_PROCESSING_ROLE = "resource-only";
  

  /**
   * Verifies if it has any selected nodes that can be used as review files.
   * 
   * @return <code>true</code> if it has any selected nodes that can be used as review files.
   */
  public static boolean canAddSelectedNodesAsReviewFiles() {
    boolean add = false;
    // Deep traversal is used, so a selected parent with no href of its own still counts if any
    // descendant has one. Content Fusion workspace files are not part of this check.
    ReviewFilesList reviewFilesList =  getReviewFilesFromSelectedNodes(true);
    List<URL> reviewFiles = reviewFilesList.getReviewFiles();
    List<TopicReferenceInfo> ignoredReviewFiles = reviewFilesList.getIgnoredTopicReferences();
    // Ignored references count too, so a selection made only of resource-only or non-DITA
    // references still enables adding.
    if ((reviewFiles != null && !reviewFiles.isEmpty()) 
        || (ignoredReviewFiles != null && !ignoredReviewFiles.isEmpty())) {
      add = true;
    }
    return add;
  }
  
  /**
   * True if any of the selected nodes in current DM editor contain references,
   * or the selected node is the root element.
   */
  public static boolean hasSelectedNodesWithReferences() {
    // Returns false when no DITA map editor is open.
    final WSEditor ditaMapEditor = ReviewContributeTasksPluginExtension.getPluginWorkspaceAccess().getCurrentEditorAccess(StandalonePluginWorkspace.DITA_MAPS_EDITING_AREA);
    if (ditaMapEditor != null) {
      WSDITAMapEditorPage edPage = (WSDITAMapEditorPage) ditaMapEditor.getCurrentPage();
      if (edPage != null) {
        AuthorNode[] selectedNodes = edPage.getSelectedNodes(false);
        if (selectedNodes != null && selectedNodes.length > 0) {
          // Check if any selected has a reference.
          for (AuthorNode node : selectedNodes) {
            TopicReferenceInfo topicReferenceInfo = getHrefInformation(node);
            if (topicReferenceInfo != null && topicReferenceInfo.getReferenceURL() != null) {
              return true;
            }
          }
          
          // Check if the root element is selected.
          AuthorElement rootElement = edPage.getDocumentController().getAuthorDocumentNode()
              .getRootElement();
          
          // This is reached only when no selected node is a topic reference with a resolvable URL.
          for (AuthorNode node : selectedNodes) {
            if (node == rootElement) {
              return true;
            }
          }
          
        }
      }
    }
    
    return false;
  }
  
  /**
   * Determines if there are any children nodes for the given parent nodes whose URLs can be 
   * retrieved. Also retrieves the children nodes of the given top-level nodes and checks 
   * to make sure they are not already included in the initial list of nodes.
   *
   * @param topicNodes The initial list of parent nodes to be checked for children.
   * @return {@code true} if there are child nodes with URLs that can be retrieved,
   *         otherwise {@code false}.
   */
  public static boolean canAddAlsoChildrenOfTopicNodes(List<AuthorNode> topicNodes) {
    boolean canAddAlsoChildren = false;
    // A null list yields false.
    if(topicNodes != null) {
      for (AuthorNode authorNode : topicNodes) {
        if(authorNode instanceof AuthorElement) {
          List<AuthorNode> contentNodes  = ((AuthorElement) authorNode).getContentNodes();
          if(contentNodes != null) {
            for (AuthorNode child : contentNodes) {
              //Make sure the child node wasn't already in the list.
              if(!topicNodes.contains(child)) {
                TopicReferenceInfo topicReferenceInfo = getHrefInformation(child);
                if(topicReferenceInfo != null) {
                  URL referenceURL = topicReferenceInfo.getReferenceURL();
                  if(referenceURL != null) {
                    canAddAlsoChildren = true;
                    // Stops at the first qualifying child; one is enough to answer the question.
                    return canAddAlsoChildren;
                  }
                }
              }
            }
          }
        }
      }
    }   
    return canAddAlsoChildren;
  }


  
  /**
   * Retrieves all URLs from the selected nodes in the current
   * DITA map editor. It checks each selected node to see if it is
   * the root element or a topic reference and then collects the corresponding URLs.
   *
   * @param deep If {@code true}, the method will look for URLs in the child nodes as well.
   * @return A list of URLs from the selected nodes in the DITA map editor.
   */
  public static List<URL> getAllURLsFromSelectedNodes(boolean deep) {
    List<URL> allURLs = new ArrayList<>();
    final WSEditor ditaMapEditor = ReviewContributeTasksPluginExtension.getPluginWorkspaceAccess().getCurrentEditorAccess(StandalonePluginWorkspace.DITA_MAPS_EDITING_AREA);
    if (ditaMapEditor != null) {
      WSDITAMapEditorPage edPage = (WSDITAMapEditorPage) ditaMapEditor.getCurrentPage();
      if (edPage != null) {
        AuthorNode[] selectedNodes = edPage.getSelectedNodes(false);
        
        AuthorElement rootElement = edPage.getDocumentController().getAuthorDocumentNode().getRootElement();
        
        if (selectedNodes != null) {
          for (AuthorNode node : selectedNodes) {
            // The root element has no href, so the map's own editor location stands in for it.
            // Only this URL is de-duplicated; reference URLs collected below may repeat.
            if (node == rootElement) {
              // If the node is the root element, get the editor's location URL
            URL editorLocation = ditaMapEditor.getEditorLocation();
              if (editorLocation != null && !allURLs.contains(editorLocation)) {
                allURLs.add(editorLocation);
              }
            } else {
              // Ifthe node is not the root element, get the URLs from the node
              getAllURLsFromNode(deep, allURLs, node);
            }
          }
        }
      }
    }
    return allURLs;
  }

  
  /**
   * Retrieves all URLs from the given top-level AuthorNode list.
   *
   * @param deep   If {@code true}, also looks for URLs in the child nodes.
   * @param topicNodes The starting list of AuthorNode instances.
   * @return A list of URLs found in the given top-level nodes.
   */
  public static List<URL> getAllURLsFromNodes(boolean deep, List<AuthorNode> topicNodes) {
    List<URL> allURLs = new ArrayList<>();
    // A null list yields an empty list, never null.
    if(topicNodes != null) {
      for (AuthorNode node : topicNodes) {
        getAllURLsFromNode(deep, allURLs, node);
      }
    }
    return allURLs;
  }

  
  /**
   * Retrieves URL from the provided AuthorNode.
   *
   * @param deep       If {@code true}, it will traverse the child nodes
   *                   of the given AuthorNode.
   * @param allURLs    A list to store the URLs found during the traversal.
   * @param authorNode The node from which to extract URLs.
   */
  private static void getAllURLsFromNode(boolean deep, List<URL> allURLs,
      AuthorNode authorNode) {
    TopicReferenceInfo topicReferenceInfo = getHrefInformation(authorNode);
    if (topicReferenceInfo != null) {
      URL referenceURL = topicReferenceInfo.getReferenceURL();
      if (referenceURL != null) {
        // Duplicates are kept; the same topic referenced twice yields two entries.
        allURLs.add(referenceURL);
      }
    }
    // Recursion runs over all content nodes, including non-topicref ones, so topicrefs nested
    // inside other elements are still found.
    if (deep && authorNode instanceof AuthorElement) {
      List<AuthorNode> contentNodes = ((AuthorElement) authorNode).getContentNodes();
      if (contentNodes != null) {
        for (AuthorNode contentNode : contentNodes) {
          //call recursive
          getAllURLsFromNode(deep, allURLs, contentNode);
        }
      }
    }
  }

  
  /**
   * Gets the href information in a DITA map.
   *
   * @param node The node representing the element to be analyzed.
   * @return The found reference information.
   */
  private static TopicReferenceInfo getHrefInformation(AuthorNode node) {
    TopicReferenceInfo topicReferenceInfo = null;
    if (node instanceof AuthorElement) {
      AttrValue classAttribute = ((AuthorElement) node).getAttribute(CLASS_ATTRIBUTE_NAME);
      if (classAttribute != null) {
        String classValue = classAttribute.getValue();
        // Check if the class of the element is "map/topicref"
        if (classValue != null && classValue.contains(MAP_TOPICREF_CLASS)) {
          // Obtain href information from the node
          HrefInfo hrefInformation = DITAAccess.getHrefInformation(node);
          if (hrefInformation != null) {
            // Extract the reference URL from the href information
            URL referenceURL = hrefInformation.getReferenceURL();
            // A TopicReferenceInfo is returned only when a reference URL was resolved, so callers
            // that get a non-null result always see a non-null URL.
            if (referenceURL != null) {
              // Create a TopicReferenceInfo object to store information about the topic reference
              topicReferenceInfo = new TopicReferenceInfo(referenceURL);

              // Check if format attribute is not dita or ditamap
              AttrValue format = ((AuthorElement) node).getAttribute(FORMAT_ATTRIBUTE_NAME);
              if (format != null) {
                String formatValue = format.getValue();
                // The comparison ignores case, so "DITA" or "DitaMap" count as DITA. When the
                // format attribute is missing, the non-DITA format is never set and the reference
                // is treated as DITA.
                if (!DITA_FORMAT.equalsIgnoreCase(formatValue) && !DITAMAP_FORMAT.equalsIgnoreCase(formatValue)) {
                  topicReferenceInfo.setNonDITAFormat(formatValue);
                }
              }
              // Check if role attribute is resource only
              AttrValue processingRole = ((AuthorElement) node).getAttribute(PREOCESSING_ROLE_ATTRIBUTE_NAME);

              // The resource-only flag is set whatever the format is, so a reference can be both
              // non-DITA and resource-only.
              topicReferenceInfo.setResourceOnly(processingRole != null && RESOURCE_ONLY_PROCESSING_ROLE.equalsIgnoreCase(processingRole.getValue()));
            }
          }
        }
      }
    }
    return topicReferenceInfo;
  }

  /**
   * Retrieves review files from the URLs of selected nodes in the current
   * DITA map editor. It checks each selected node to see if it is
   * the root element or a topic reference. If it is the root element, 
   * the method adds the editor's location URL to the list of review files. 
   * If the node is not the root element, it extracts the href information 
   * and gets the reference URL. The method separates files based on whether 
   * they are part of a project fusion protocol, or if they are ignored topic references.
   *
   * @param deep If {@code true}, the method will look for URLs in the child nodes as well.
   * @return A {@link ReviewFilesList} containing lists of review files, 
   *          ignored topic references, and project fusion files.
   */
  public static ReviewFilesList getReviewFilesFromSelectedNodes(boolean deep) {
    List<URL> reviewFiles = new ArrayList<>();
    List<TopicReferenceInfo> ignoredReferences = new ArrayList<>();
    List<URL> cfWorkspaceFiles = new ArrayList<>();
    final WSEditor ditaMapEditor = ReviewContributeTasksPluginExtension.getPluginWorkspaceAccess()
            .getCurrentEditorAccess(StandalonePluginWorkspace.DITA_MAPS_EDITING_AREA);
    if(ditaMapEditor != null) {
      WSDITAMapEditorPage edPage = (WSDITAMapEditorPage)ditaMapEditor.getCurrentPage();
      AuthorNode[] selectedNodes = edPage.getSelectedNodes(false);
      if(selectedNodes != null) {
        //Get all reviewFiles and ignoredReferences for selected nodes
        ReviewFilesList reviewFilesFromSelectedNodes = getReviewFilesFromSelectedNodes(deep, Arrays.asList(selectedNodes));
        //Add all review files
        reviewFiles.addAll(reviewFilesFromSelectedNodes.getReviewFiles());
        //Add all ignore references
        ignoredReferences.addAll(reviewFilesFromSelectedNodes.getIgnoredTopicReferences());
        //Add all CF WS Files
        if(reviewFilesFromSelectedNodes.getCfWorkspaceFiles() != null) {
          cfWorkspaceFiles.addAll(reviewFilesFromSelectedNodes.getCfWorkspaceFiles());
        }
      }
    }
    
    // Always returns a list object with three non-null lists. They are empty when no map editor is
    // open or nothing is selected.
    return new ReviewFilesList(reviewFiles, ignoredReferences, cfWorkspaceFiles);
  }

  /**
   * Retrieves review files from a list of given top-level AuthorNode instances.
   * It processes each top level node to collect review files, ignored topic references,
   * and files specific to the Content Fusion Workspace.
   * 
   * @param deep   If {@code true}, it will recursively traverse the child nodes of the given top-level nodes.
   * @param topicNodes The starting list of AuthorNode instances.
   * @return A {@link ReviewFilesList} containing lists of review files,
   *          ignored topic references, and Content Fusion Workspace files.
   */
  public static ReviewFilesList getReviewFilesFromSelectedNodes(boolean deep, List<AuthorNode> topicNodes) {
    List<TopicReferenceInfo> ignoredTopicReferences = new ArrayList<>();
    List<URL> reviewFiles = new ArrayList<>();
    List<URL> cfWorkspaceFiles = new ArrayList<>();
    // A null node list gives a ReviewFilesList with three empty lists.
    if (topicNodes != null) {
      for (AuthorNode authorNode : topicNodes) {
        getReviewFilesFromNode(deep, reviewFiles, ignoredTopicReferences, cfWorkspaceFiles,
            authorNode);
      }
    }
    return new ReviewFilesList(reviewFiles, ignoredTopicReferences, cfWorkspaceFiles);
  }


  /**
   * Computes review files for the given AuthorNode and its child nodes.
   * It processes each note, categorizing it into regular review files,
   * ignored topic references, or files specific to the Content Fusion Workspace.
   *
   * @param deep If {@code true}, it will traverse the nodes content for the given AuthorNode.
   * @param reviewFiles A list to store the regular review files found during the traversal.
   * @param ignoredTopicReferences A list to store the ignored topic references found.
   * @param cfWorkspaceFiles A list to store the files specific to the Content Fusion Workspace.
   * @param authorNode The node from which to compute review files.
   */
  private static void getReviewFilesFromNode(boolean deep, List<URL> reviewFiles,
      List<TopicReferenceInfo> ignoredTopicReferences, List<URL> cfWorkspaceFiles,
      AuthorNode authorNode) {
    // The node itself is classified before its children, so parents precede their descendants in
    // the resulting lists.
    computeReviewFilesForNode(reviewFiles, ignoredTopicReferences, cfWorkspaceFiles,
        authorNode);
    //Go recursive and call computeReviewFilesForNode foreach child node
    if (deep && authorNode instanceof AuthorElement) {
      List<AuthorNode> contentNodes = ((AuthorElement) authorNode).getContentNodes();
      if (contentNodes != null) {
        for (AuthorNode contentNode : contentNodes) {
          getReviewFilesFromNode(deep, reviewFiles, ignoredTopicReferences,
              cfWorkspaceFiles, contentNode);
        }
      }
    }
  }


  /**
   * Computes review files for the given AuthorNode.
   * It processes the node to identify and categorize it into regular review files,
   * ignored topic references, or files specific to the Content Fusion Workspace.
   *
   * @param reviewFiles A list to store the regular review files found during the traversal.
   * @param ignoredTopicReferences A list to store the ignored topic references found.
   * @param cfWorkspaceFiles A list to store the files specific to the Content Fusion Workspace.
   * @param authorNode The node from which to compute review files.
   */
  private static void computeReviewFilesForNode(List<URL> reviewFiles,
      List<TopicReferenceInfo> ignoredTopicReferences, List<URL> cfWorkspaceFiles,
      AuthorNode authorNode) {
    TopicReferenceInfo topicReferenceInfo = getHrefInformation(authorNode);
    if (topicReferenceInfo != null) {
      URL referenceURL = topicReferenceInfo.getReferenceURL();
      if (referenceURL != null) {
        // The Content Fusion check comes before the ignored check, so a Content Fusion reference
        // is always collected as a workspace file, even if it is resource-only or non-DITA.
        if (FusionUrlUtil.isProjectFusionProtocol(referenceURL.getProtocol())) {
          // Reference is a Content Fusion Workspace reference
          if (log.isDebugEnabled()) {
            log.debug("Collecting Content Fusion Workspace file: " + referenceURL);
          }

          // Only cfWorkspaceFiles may be null; in that case Content Fusion references are dropped.
          // The reviewFiles and ignoredTopicReferences lists must be non-null.
          if (cfWorkspaceFiles != null) {
            cfWorkspaceFiles.add(referenceURL);
          }
        } else {
          // Reference found in the map
          
          if (topicReferenceInfo.isIgnored()) {
            // If the reference is a non-DITA or resource-only reference, add to the ignored list
            ignoredTopicReferences.add(topicReferenceInfo);
          } else {
            // No duplicate check here: a file referenced several times in the map is added once
            // per reference.
            reviewFiles.add(referenceURL);
          }
        }
      } else {
        if (log.isDebugEnabled()) {
          log.debug("Cannot determine the reference URL for: " + topicReferenceInfo.getHrefValue());
        }
      }
    } else {
      // A node without topicref href information adds something only when it is the map's root
      // element. Then the map file itself is the review file. Other elements add nothing here,
      // though their children are still visited when deep traversal is on.
      final WSEditor ditaMapEditor = ReviewContributeTasksPluginExtension.getPluginWorkspaceAccess().getCurrentEditorAccess(StandalonePluginWorkspace.DITA_MAPS_EDITING_AREA);
      if (ditaMapEditor != null) {
        WSDITAMapEditorPage edPage = (WSDITAMapEditorPage) ditaMapEditor.getCurrentPage();
        
        AuthorElement rootElement = edPage.getDocumentController()
            .getAuthorDocumentNode().getRootElement();
        // This is an identity comparison with the live root element, so only that exact node
        // matches.
        if (authorNode == rootElement) {
          // If the node is the root element, get the editor's location URL
          URL editorLocation = ditaMapEditor.getEditorLocation();
          if (editorLocation != null) {
            if (FusionUrlUtil.isProjectFusionProtocol(
                editorLocation.getProtocol())) {
              // Content Fusion Workspace file
              if (log.isDebugEnabled()) {
                log.debug("Collecting Content Fusion Workspace file: " + editorLocation);
              }

              if (cfWorkspaceFiles != null) {
                cfWorkspaceFiles.add(editorLocation);
              }
            } else {
              // Local file found in the DITA map
              reviewFiles.add(editorLocation);
            }
          }
        }
      }
    }
  }

}
