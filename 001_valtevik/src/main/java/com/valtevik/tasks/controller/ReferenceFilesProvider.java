package com.valtevik.tasks.controller;

import java.net.URL;
import java.util.Set;

/**
 * Provide the list of all review files referenced by task attachments. 
 */
public interface ReferenceFilesProvider {

	/**
	 * Returns new review files referenced by the task attachments.
	 * 
	 * @return The list of review files referenced by an attachment.
	 */
	Set<URL> getReferenceFiles();
}
