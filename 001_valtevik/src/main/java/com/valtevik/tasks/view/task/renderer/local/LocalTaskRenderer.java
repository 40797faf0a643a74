/*
 * Shows a local task by keeping one child panel chosen from the task's state: empty, uploading, in
 * progress, or otherwise a preview. update replaces that panel only when the state calls for a
 * different panel type, then passes the task to whichever panel is current. Focus, file
 * highlighting, background, selection, the updating flag and resize handling are forwarded to that
 * panel, and some apply only to the in-progress panel.
 */
package com.valtevik.tasks.view.task.renderer.local;

import com.valtevik.connection.ServerFeatureDetector;
import com.valtevik.tasks.view.TasksOperationsHandler;
import com.valtevik.tasks.view.task.LocalTask;
import com.valtevik.tasks.view.task.Task;
import com.valtevik.tasks.view.task.renderer.TaskRendererPanel;
import com.valtevik.tasks.view.task.renderer.local.panels.InProgressTaskPanel;
import com.valtevik.tasks.view.task.renderer.local.panels.PreviewTaskPanel;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.net.URL;
import java.util.List;

import javax.swing.Action;

/**
 * Local Task Renderer.
 *
 */
public class LocalTaskRenderer extends TaskRendererPanel {
	
	/**
	 * Tasks Operations handler.
	 */
	private TasksOperationsHandler handler;
	
	/**
	 * Content panel.
	 */
	private TaskRendererPanel contentPanel;
	
	/**
	 * Server Feature Detector
	 */
	private ServerFeatureDetector serverFeatureDetector;
	
	/**
	 * Constructor.
	 * 
	 * @param handler task handler
	 * @param serverFeatureDetector server features
	 */
	public LocalTaskRenderer(TasksOperationsHandler handler, ServerFeatureDetector serverFeatureDetector) {
		this.handler = handler;
		this.serverFeatureDetector = serverFeatureDetector;
		setOpaque(false);
		setLayout(new GridBagLayout());
	}
	
	/**
	 * Check if the content must be changed.
	 * 
	 * @param localTask local task
	 * @return <code>true</code> if content must be changed.
	 */
	private boolean contentMustBeChanged(LocalTask localTask) {
		// The checks run in the same order as the panel choice in update, so the first matching
		// state wins; a task that is both empty and uploading counts as empty. Both chains must
		// change together or the panels would be rebuilt on every update.
		boolean addPanel = false;
		if (localTask.isEmpty()) {
			// While contentPanel is still null every instanceof is false, so the first update
			// always builds a panel.
			addPanel = !(contentPanel instanceof EmptyLocalTaskPanel);
		} else if (localTask.isUploading()) {
			addPanel = !(contentPanel instanceof UploadingTaskPanel);
		} else if (localTask.isInProgress()) {
			addPanel = !(contentPanel instanceof InProgressTaskPanel);
		} else {
			addPanel = !(contentPanel instanceof PreviewTaskPanel);
		}
		return addPanel;
	}
	
	@Override
	public void update(Task task) {
		LocalTask localTask = (LocalTask) task;
		
		boolean addPanel = contentMustBeChanged(localTask);
	    if (addPanel) {
	    	// Clearing first leaves exactly one child in grid cell 0,0.
	    	removeAll();
	    	GridBagConstraints mainConstr = new GridBagConstraints();
	        mainConstr.gridx = 0;
	        mainConstr.gridy = 0;
	        mainConstr.gridwidth = 1;
	        mainConstr.gridheight = 1;
	        mainConstr.weightx = 1.0;
	        mainConstr.weighty = 1.0;
	        // With both weights at 1.0 and fill BOTH, the single panel stretches over the whole
	        // renderer.
	        mainConstr.fill = GridBagConstraints.BOTH;
	        mainConstr.anchor = GridBagConstraints.CENTER;
	        mainConstr.insets = new Insets(0, 0, 0, 0);
	       
	        if (localTask.isEmpty()) {
				contentPanel = new EmptyLocalTaskPanel(handler);
			} else if (localTask.isUploading()) {
				contentPanel = new UploadingTaskPanel(handler);
			} else if (localTask.isInProgress()) {
				contentPanel = new InProgressTaskPanel(handler, serverFeatureDetector);
			} else {
				contentPanel = new PreviewTaskPanel(handler);
			}
	        add(contentPanel, mainConstr);
	    }
	    
		// This runs on every update, even when the panel is reused, so a kept panel still receives
		// the new task data.
		contentPanel.update(localTask);
		revalidate();
		doLayout();
		repaint();
	}
	
	@Override
	public void requestFocus() {
		if (contentPanel instanceof InProgressTaskPanel) {
			((InProgressTaskPanel) contentPanel).requestFocusInTitleIfEmpty();
		} else {
			super.requestFocus();
		}
	}
	
	/**
	 * Set the given review files as selected.
	 * 
	 * @param reviewFiles The review files. We compare only their URL.
	 */
	public void highlightReviewFiles(List<URL> reviewFiles) {
		if (contentPanel instanceof InProgressTaskPanel) {
			((InProgressTaskPanel) contentPanel).selectReviewFiles(reviewFiles);
		} else {
			// Other panels have no file list to select in, so the renderer takes focus instead.
			super.requestFocus();
		}
	}
	
	@Override
	public void setBackground(Color bg) {
		// Before the first update there is no panel, and only the renderer's own background is
		// set.
		if (contentPanel != null) {
			contentPanel.setBackground(bg);
		}
		super.setBackground(bg);
	}
	
	@Override
	public void setActions(List<Action> actions) {
		// Nothing to do
	}

	@Override
	public void removeActions() {
		// Nothing to do
	}
	
	@Override
	public void setSelected(boolean isSelected) {
		if (contentPanel != null) {
			contentPanel.setSelected(isSelected);
		}
	}
	
	/**
	 * @return <code>true</code> if it is updating a task.
	 */
	public boolean isUpdating() {
		boolean updating = false;
		// Any other panel, or no panel yet, reports false.
		if (contentPanel instanceof InProgressTaskPanel) {
			updating = ((InProgressTaskPanel) contentPanel).isUpdating();
		}
		return updating;
	}

	/**
	 * Component resized. Update local task title.
	 */
	public void componentResized() {
		// The title is saved only when the in-progress panel is showing and a handler was
		// supplied.
		if (contentPanel instanceof InProgressTaskPanel && handler != null) {
			((InProgressTaskPanel) contentPanel).saveTaskTitle(handler);
		}
	}
}
