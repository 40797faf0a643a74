package com.valtevik.tasks.view.task.renderer.local;

import com.valtevik.tasks.controller.LocalTaskHandler;
import com.valtevik.tasks.view.task.renderer.TaskRendererPanel;
import com.valtevik.ui.UserInteractionHelper;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.util.URLUtil;

/**
 * Renderer for a local task.
 *
 */
public abstract class LocalTaskRendererPanel extends TaskRendererPanel {
	/**
	 * Logger.
	 */
	private static final Logger log = LoggerFactory.getLogger(LocalTaskRendererPanel.class);
	
	/**
	 * Invoked if the user wants to choose a new list of files for review manually.
	 * 
	 * @param handler Local task handler. 
	 */
	public static void chooseMoreReviewFiles(LocalTaskHandler handler) {
		// The start folder is the parent of the root map when that map resolves to a local file;
		// otherwise it stays null.
		File currentChooserDit = null;
		URL contextMap = handler.getRootMap();
		if (contextMap != null) {
			File f = URLUtil.getCanonicalFileFromFileUrl(contextMap);
			if (f != null) {
				currentChooserDit = f.getParentFile();
			}
		}
		//Invoke the file chooser.
		File[] selectedFiles = UserInteractionHelper.chooseFiles(null, null, currentChooserDit);
		

		try {
			// A null selection means the chooser was cancelled, and then nothing is added.
			if (selectedFiles != null) {
				List<URL> reviewFiles = new ArrayList<>();
				//Add the files to the task.
				for (File file : selectedFiles) {
					// One malformed file aborts the whole batch, because the catch is outside the
					// loop and nothing gets added.
					reviewFiles.add(URLUtil.correct(file));
				}
				// Passes null for ignored topic references and false for the last flag.
				handler.addReviewFiles(reviewFiles, null, false);
			}
		} catch (MalformedURLException e1) {
			log.error(e1.getMessage(), e1);
		}
		
	}
	
	@Override
	public void setActions(List<Action> actions) {
		// Nothing to do
	}

	@Override
	public void removeActions() {
		// Nothing to do
	}

}
