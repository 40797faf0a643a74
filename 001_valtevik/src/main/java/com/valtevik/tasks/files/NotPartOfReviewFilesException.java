package com.valtevik.tasks.files;

/**
 * Exception for a file not belonging to the review files.
 * 
 *
 */
public class NotPartOfReviewFilesException extends Exception {
	
	private static final long serialVersionUID = -6930409698251316714L;
	
	/**
	 * Constructor. 
	 * 
	 * @param filePath The path of the file.
	 */
	public NotPartOfReviewFilesException(String filePath) {
		// The path is included so the message names the file that was not found.
		super("The file is not part of the review files: " + filePath);
	}

}
