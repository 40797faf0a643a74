package com.valtevik.tasks.view.task.renderer.local;

import com.valtevik.files.FusionUrlUtil;
import com.valtevik.tasks.ReviewContributeTasksPluginExtension;
import com.valtevik.tasks.view.task.renderer.resources.ReviewFilesList;
import com.valtevik.tasks.view.task.renderer.resources.TopicReferenceInfo;
import com.valtevik.ui.MessagesProvider;
import com.valtevik.ui.UserInteractionHelper;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.swing.tree.TreePath;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.util.URLUtil;
import ro.sync.ecss.extensions.api.node.AuthorNode;

/**
 * Drop target for a local task area. Accepts DITA Maps Manager tree drags and file or URL lists,
 * keeps plain files and project fusion URLs from being mixed, and passes accepted files to
 * addReviewInfo.
 */
public abstract class LocalTaskDropTargetListener implements DropTargetListener {
	/**
	 * Logger for logging.
	 */
	private static final Logger log = LoggerFactory.getLogger(LocalTaskDropTargetListener.class);

	/**
	 * Human readable data flavor name for the drags made from DITA Maps Manager.
	 */
	private static final String DITA_MAP_DATAFLAVOR_NAME = "DITAMapOutlinerTreePath";

	/**
	 * Flavor for a list of file URL strings.
	 */
	private static final DataFlavor FLAVOR_LIST_OF_STRINGS = new DataFlavor(java.util.List.class, "files-as-URLs");

	/**
	 * Linux flavor. Used for a list of URIs dragged into the Tree;
	 */
	private static final DataFlavor FLAVOR_LINUX_LIST_OF_URIs = new DataFlavor("text/uri-list;class=java.lang.String",
			null);
	/**
	 * Flavors supported by this target.
	 */
	private static final List<DataFlavor> SUPPORTED_FLAVORS = new ArrayList<DataFlavor>(3);

	static {
		// Order matters only for acceptOrReject, which takes any match; drop tries these flavors
		// in this same order, so the java.io.File list wins over URI lists.
		SUPPORTED_FLAVORS.add(DataFlavor.javaFileListFlavor);
		SUPPORTED_FLAVORS.add(FLAVOR_LINUX_LIST_OF_URIs);
		SUPPORTED_FLAVORS.add(FLAVOR_LIST_OF_STRINGS);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * java.awt.dnd.DropTargetListener#dragEnter(java.awt.dnd.DropTargetDragEvent)
	 */
	@Override
	public void dragEnter(DropTargetDragEvent dtde) {
		paintDropRectangle(dtde);
	}

	/**
	 * Paint or remove the rectangle from the task area (which is displayed when an
	 * item is dragged over the panel).
	 * 
	 * @param paint True to paint the rectangle and false to remove it.
	 * @param dtde The drop target drag event (in case of a drag, is null otherwise).
	 */
	public abstract void setPaintDropRectangle(boolean paint, DropTargetDragEvent dtde);
	
	/**
	 * Accepts or rejects the drag.
	 * 
	 * @param dtde The drag event.
	 * @return <code>true</code> if the drag is accepted, <code>false</code> otherwise.
	 */
	private boolean acceptOrReject(DropTargetDragEvent dtde) {
		DataFlavor[] dataFlavors = dtde.getCurrentDataFlavors();
		boolean accept = false;
		if (dataFlavors != null) {
			for (int i = 0; i < dataFlavors.length; i++) {
				// The DITA Maps Manager flavor is matched by its presentable name, not by
				// equality, because its MIME type is not known here.
				if (DITA_MAP_DATAFLAVOR_NAME.equals(dataFlavors[i].getHumanPresentableName())
						|| SUPPORTED_FLAVORS.contains(dataFlavors[i])) {
					accept = true;
					break;
				}
			}

			if (accept) {
				// The drop action is accepted as offered, so copy and move are treated alike.
				dtde.acceptDrag(dtde.getDropAction());
			} else {
				// When no flavors are reported at all, neither acceptDrag nor rejectDrag is
				// called, and false is returned.
				dtde.rejectDrag();
			}
		}
		return accept;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * java.awt.dnd.DropTargetListener#dragOver(java.awt.dnd.DropTargetDragEvent)
	 */
	@Override
	public void dragOver(DropTargetDragEvent dtde) {
		paintDropRectangle(dtde);
	}

	/**
	 * Paint (or remove) the drop rectangle from this component.
	 * 
	 * @param dtde
	 *          Drop target drag event.
	 */
	private void paintDropRectangle(DropTargetDragEvent dtde) {
		// The rectangle tracks acceptance, so a rejected drag never shows a drop hint.
		setPaintDropRectangle(acceptOrReject(dtde), dtde);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.dnd.DropTargetListener#dropActionChanged(java.awt.dnd.
	 * DropTargetDragEvent)
	 */
	@Override
	public void dropActionChanged(DropTargetDragEvent dtde) {
		acceptOrReject(dtde);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.dnd.DropTargetListener#dragExit(java.awt.dnd.DropTargetEvent)
	 */
	@Override
	public void dragExit(DropTargetEvent dte) {
		// Passing a null event is the documented way of removing the rectangle.
		setPaintDropRectangle(false, null);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void drop(DropTargetDropEvent evt) {
		Transferable tr = evt.getTransferable();
		DataFlavor[] dataFlavors = evt.getCurrentDataFlavors();
		boolean consume = false;
		if (dataFlavors != null && dataFlavors.length > 0) {
			// Only the first flavor is checked for the DITA Maps Manager case; if that flavor is
			// listed later, the drop falls through to the file flavors.
			DataFlavor df = dataFlavors[0];

			if (DITA_MAP_DATAFLAVOR_NAME.equals(df.getHumanPresentableName())) {
				List<AuthorNode> selectedNodes = new ArrayList<>();
				TreePath[] sourcePaths = null;

				if (tr != null && tr.isDataFlavorSupported(df)) {
					try {
						// The cast assumes this flavor always carries a TreePath array; a
						// ClassCastException is caught and logged below.
						sourcePaths = (TreePath[]) tr.getTransferData(df);
						// The DITA Maps Manager lets you select multiple items and drag
						// them here, so the transfer data is an array of tree paths.
						if (sourcePaths != null) {
							for (TreePath treePath : sourcePaths) {
								Object lastPathComponent = treePath.getLastPathComponent();
								// Tree nodes that are not AuthorNode are skipped, so a selection
								// with none of them leaves the drop to the file flavors below.
								if (lastPathComponent instanceof AuthorNode) {
									selectedNodes.add((AuthorNode) lastPathComponent);
								}
							}

						}
					} catch (Exception e) {
						log.error(e.getMessage(), e);
					}
				}
				if (!selectedNodes.isEmpty()) {
					List<URL> allURLs = AddReviewFilesFromDMMUtil.getAllURLsFromNodes(false, selectedNodes);
					boolean hasCFWorkspaceFiles = false;
					boolean hasLocalFiles = false;
					boolean mixedFiles = false;
					
					// Null URLs count as neither kind, so a list of only nulls passes both checks.
					for (URL url : allURLs) {
						if (url != null && FusionUrlUtil.isProjectFusionProtocol(url.getProtocol())) {
							hasCFWorkspaceFiles = true;
						} else if (url != null && !FusionUrlUtil.isProjectFusionProtocol(url.getProtocol())) {
							hasLocalFiles = true;
						}
						
						// The loop stops as soon as both kinds are seen; the error is the same no
						// matter how many of each there are.
						if (hasCFWorkspaceFiles && hasLocalFiles) {
							mixedFiles = true;
							break;
						}
					}
					
					if (mixedFiles) {
						UserInteractionHelper.showErrorDialog(
								MessagesProvider.getInstance().getMessage("cannot_mix_cf_workspace_and_regular_files"),
								MessagesProvider.getInstance().getMessage("add_to_review_task"));
						// The return skips the steps below, so the source is told here that
						// nothing was dropped and the drop rectangle is removed.
						consume = true;
						evt.dropComplete(false);
						setPaintDropRectangle(false, null);
						return;
					}
					
					if (hasCFWorkspaceFiles) {
						ReviewContributeTasksPluginExtension.showCFWorkspaceFilesErrorDialog(allURLs, allURLs);
						consume = true;
						evt.dropComplete(false);
						setPaintDropRectangle(false, null);
						return;
					}
					
					
					// Just a single checkbox allows adding children topics for all selected
					// files. We can ask this only if can add also child topics.
					boolean deep = false;
					// The child topic question is skipped for a DITA context drop, and then deep
					// stays false.
					if (!isDropOverDITAContext() && AddReviewFilesFromDMMUtil.canAddAlsoChildrenOfTopicNodes(selectedNodes)) {
						deep = UserInteractionHelper.showConfirmDialog(
								MessagesProvider.getInstance().getMessage("do_you_want_to_add_child_topics"),
								MessagesProvider.getInstance().getMessage("add_to_review_task"));
					}

					ReviewFilesList reviewFilesList = AddReviewFilesFromDMMUtil.getReviewFilesFromSelectedNodes(deep,
							selectedNodes);
					if (reviewFilesList != null && !reviewFilesList.isEmpty()) {
						addReviewInfo(reviewFilesList.getReviewFiles(), reviewFilesList.getIgnoredTopicReferences());
					} else if (reviewFilesList != null && reviewFilesList.hasCfWorkspaceFiles()) {
						List<URL> cfFiles = reviewFilesList.getCfWorkspaceFiles();
						ReviewContributeTasksPluginExtension.showCFWorkspaceFilesErrorDialog(cfFiles, cfFiles);
					} else {
						UserInteractionHelper.showErrorDialog(
								MessagesProvider.getInstance().getMessage("no_file_detected_from_dmm_selection"),
								MessagesProvider.getInstance().getMessage("add_to_review_task"));
					}
					consume = true;
				}
			}
		}
		// When the DITA Maps Manager path handled the drop, consume is already true and the file
		// flavors are not tried.
		try {
			if (!consume) {
				// A list of java.io.File objects
				if (tr.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
					if (evt != null) {
						// acceptDrop must come before getTransferData, otherwise a drop transfer
						// may refuse to hand over its data.
						evt.acceptDrop(evt.getDropAction());
					}
					consume = true;
					Object transferData = tr.getTransferData(DataFlavor.javaFileListFlavor);
					if (transferData instanceof java.util.List) {
						java.util.List<File> fileList = (java.util.List<File>) transferData;
						List<URL> dropped = new ArrayList<>();
						if (fileList != null) {
							for (int i = 0; i < fileList.size(); i++) {
								// A list holding a non-File element fails at this cast with a
								// ClassCastException, which is not caught here.
								dropped.add(URLUtil.correct(fileList.get(i)));
							}
						}
						createReviewTask(dropped);
					}

				} else if (tr.isDataFlavorSupported(FLAVOR_LINUX_LIST_OF_URIs)) {
					// In this case the URI list is separated by \n (not white space)
					log.info("Dropping as Linux URI list...");
					if (evt != null) {
						evt.acceptDrop(evt.getDropAction());
					}
					consume = true;
					Object transferData = tr.getTransferData(FLAVOR_LINUX_LIST_OF_URIs);
					if (transferData instanceof String) {
						List<String> urlStringList = getURLStringsFromStringOfURLs((String) transferData);
						List<URL> dropped = URLUtil.getURLListFromStringList(urlStringList);
						createReviewTask(dropped);
					}

				} else if (tr.isDataFlavorSupported(FLAVOR_LIST_OF_STRINGS)) {
					if (evt != null) {
						evt.acceptDrop(evt.getDropAction());
					}
					consume = true;
					// An unchecked cast: elements that are not strings only fail later, inside
					// URLUtil.
					java.util.List<String> fileURLsList = (java.util.List<String>) tr.getTransferData(FLAVOR_LIST_OF_STRINGS);
					if (fileURLsList != null) {
						List<URL> dropped = URLUtil.getURLListFromStringList(fileURLsList);
						createReviewTask(dropped);
					}
				}
			}
		} catch (java.io.IOException io) {
			log.error("Drop rejected, because: ", io);
			consume = false;
			evt.dropComplete(false);
		} catch (UnsupportedFlavorException ufe) {
			log.error("Drop rejected, because: ", ufe);
			consume = false;
			evt.dropComplete(false);
		}

		// The drop is reported as successful once a flavor was accepted and its data read; a read
		// that threw was reported as failed above.
		if (consume) {
			// tell the source the transfer is finished
			evt.dropComplete(true);
		}
		// The drop rectangle is always cleared at the end, whatever the outcome.
		setPaintDropRectangle(false, null);
	}

	/**
	 * Create a review task out of a list of dropped files. 
	 * 
	 * @param dropped The dropped files.
	 */
	private void createReviewTask(List<URL> dropped) {
		// This repeats the mix check from the DITA Maps Manager branch for direct file drops.
		boolean hasCFWorkspaceFiles = false;
		boolean hasLocalFiles = false;
		boolean mixedFiles = false;
		
		for (URL url : dropped) {
			if (url != null && FusionUrlUtil.isProjectFusionProtocol(url.getProtocol())) {
				hasCFWorkspaceFiles = true;
			} else if (url != null && !FusionUrlUtil.isProjectFusionProtocol(url.getProtocol())) {
				hasLocalFiles = true;
			}
			
			if (hasCFWorkspaceFiles && hasLocalFiles) {
				mixedFiles = true;
				break;
			}
		}
		
		if (mixedFiles) {
			UserInteractionHelper.showErrorDialog(
					MessagesProvider.getInstance().getMessage("cannot_mix_cf_workspace_and_regular_files"),
					MessagesProvider.getInstance().getMessage("add_to_review_task"));
			return;
		}
		
		if (hasCFWorkspaceFiles) {
			ReviewContributeTasksPluginExtension.showCFWorkspaceFilesErrorDialog(dropped, dropped);
			return;
		}
		
		// Null is passed for ignored topic references because plain file drops carry no map
		// references.
		addReviewInfo(dropped, null);
	}

	/**
	 * @return <code>true</code> if the drop event occurs over a DITA context within the DITA context editor.
	 */
	public abstract boolean isDropOverDITAContext();

	/**
	 * Check if the drag event is over a DITA context.
	 * 
	 * @param evt The drag event.
	 * 
	 * @return <code>true</code> if it is a DITA context drop.
	 */
	protected boolean isDITAContextDropEvent(DropTargetDragEvent evt) {
		// Helper for subclasses: a drag is a DITA context drop only when exactly one item is
		// dragged and its extension is ditamap or ditaval. Any read failure yields false.
		boolean isDITAContextDropEvent = false;

		Transferable tr = evt.getTransferable();

		try {

			if (tr.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {

				// On some platforms the data is read during the drag itself, before any drop is
				// accepted.
				List fileList = (List) tr.getTransferData(DataFlavor.javaFileListFlavor);
				if (fileList != null && fileList.size() == 1) {
					File file = (File) fileList.get(0);
					if (file != null) {
						isDITAContextDropEvent = isDITAContextFile(URLUtil.correct(file));
					}
				}
			} else if (tr.isDataFlavorSupported(FLAVOR_LINUX_LIST_OF_URIs)) {
				Object transferData = tr.getTransferData(FLAVOR_LINUX_LIST_OF_URIs);
				if (transferData instanceof String) {
					List urlStringList = getURLStringsFromStringOfURLs((String) transferData);
					if (urlStringList != null && urlStringList.size() == 1) {
						List<URL> urlListFromStringList = URLUtil.getURLListFromStringList(urlStringList);
						if (urlListFromStringList != null && urlListFromStringList.size() == 1) {
							URL url = urlListFromStringList.get(0);
							isDITAContextDropEvent = isDITAContextFile(url);
						}
					}
				}
			} else if (tr.isDataFlavorSupported(FLAVOR_LIST_OF_STRINGS)) {

				List stringsList = (List) tr.getTransferData(FLAVOR_LIST_OF_STRINGS);
				if (stringsList != null) {
					List<URL> urlsList = URLUtil.getURLListFromStringList(stringsList);
					if (urlsList != null && urlsList.size() == 1) {
						URL url = urlsList.get(0);
						isDITAContextDropEvent = isDITAContextFile(url);
					}
				}
			}
		} catch (IOException e) {
			// we ignore
		} catch (UnsupportedFlavorException e) {
			// we ignore
		}

		return isDITAContextDropEvent;

	}
	
	/**
	 * @param fileURL
	 *            Checks if the file URL references a context file or not.
	 * @return true if a context file.
	 */
	private boolean isDITAContextFile(URL fileURL) {
		boolean ditaContextFile = false;
		if (fileURL != null) {
			String extension = URLUtil.getExtension(fileURL.getFile());
			// Only lowercase extensions match, so "MAP.DITAMAP" is not treated as a context file.
			ditaContextFile = "ditamap".equals(extension) || "ditaval".equals(extension);
		}
		return ditaContextFile;
	}

	/**
	 * Adds the given review information to the task. 
	 * 
	 * @param reviewFiles The review files to add.
	 * @param ignoredTopicReferences The topic references that shouldn't be resolved.
	 */
	public abstract void addReviewInfo(List<URL> reviewFiles, List<TopicReferenceInfo> ignoredTopicReferences);

	
	/**
	 * Get a list of URL strings from a string containing URLs separated by '\n' (new line).
	 * 
	 * @param fileURLsString  string containing URLs representing the actual files,
	 *                        separated by '\n' (new line).
	 * @return    the list of URL strings.
	 */
	public static List<String> getURLStringsFromStringOfURLs(String fileURLsString) {
		// A list containing file URL strings representing the
		// actual files.
		LinkedList<String> toReturn = null;

		// Returns null for null input, not an empty list.
		if (fileURLsString != null) {
			// Trim the string
			fileURLsString = fileURLsString.trim();
			// Split at '\n' (new line)
			String[] fileURLStrings = fileURLsString.split("\\n");
			// split never returns null or an empty array here, so an empty input gives an empty
			// list.
			if (fileURLStrings != null && fileURLStrings.length > 0) {
				// Valid list
				toReturn = new LinkedList<String>();
				for (String fileURLString : fileURLStrings) {
					// Fix string
					fileURLString = fileURLString.trim();
					// Add if not blank line
					if (fileURLString.length() > 0) {
						toReturn.add(fileURLString);
					}

				}
			}
		}
		return toReturn;
	}

}
