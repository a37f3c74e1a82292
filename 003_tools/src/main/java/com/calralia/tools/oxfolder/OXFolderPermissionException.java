package com.calralia.tools.oxfolder;

/**
 * The user lacks the folder right for a folder change.
 */
public class OXFolderPermissionException extends Exception {

	/**
	 * The message names the folder whose right is lacking.
	 */
	public OXFolderPermissionException(String message) {
		super(message);
	}
}
