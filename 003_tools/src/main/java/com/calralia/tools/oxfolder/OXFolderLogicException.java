package com.calralia.tools.oxfolder;

/**
 * A folder change that the folder tree does not allow (e.g. a move below itself, the delete of a standard folder).
 */
public class OXFolderLogicException extends Exception {

	/**
	 * The message names the refused folder.
	 */
	public OXFolderLogicException(String message) {
		super(message);
	}
}
