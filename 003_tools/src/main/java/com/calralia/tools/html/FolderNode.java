package com.calralia.tools.html;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

/**
 * A node of the tree that Folder renders: a folder or (by default) an entry, with its text, link,
 * sort text, children and the images drawn before it. The Middle* images are for a node that has
 * a sibling after it, the End* images for the last child; a folder with children gets the *Open
 * image, one without the *Closed image. A null image draws none.
 */
public class FolderNode {

	/**
	 * A new node is an entry until setFolder is called.
	 */
	private boolean folder = false;

	private String middleFolderImageClosed, middleFolderImageOpen, middleEntryImage;

	private String endFolderImageClosed, endFolderImageOpen, endEntryImage;

	private String entryText, href, sortText, tdAttributes;

	/**
	 * Children keep the order they were added in until sortSubFolder.
	 */
	private Vector subFolders = new Vector();

	private Vector endTDs = new Vector();

	public FolderNode() {
	}

	public void setFolder() {
		folder = true;
	}

	public void setEntry() {
		folder = false;
	}

	public boolean isFolder() {
		return folder;
	}

	public void setMiddleFolderImageClosed(String url) {
		middleFolderImageClosed = url;
	}

	public String getMiddleFolderImageClosed() {
		return middleFolderImageClosed;
	}

	public void setMiddleFolderImageOpen(String url) {
		middleFolderImageOpen = url;
	}

	public String getMiddleFolderImageOpen() {
		return middleFolderImageOpen;
	}

	public void setMiddleEntryImage(String url) {
		middleEntryImage = url;
	}

	public String getMiddleEntryImage() {
		return middleEntryImage;
	}

	public void setEndFolderImageClosed(String url) {
		endFolderImageClosed = url;
	}

	public String getEndFolderImageClosed() {
		return endFolderImageClosed;
	}

	public void setEndFolderImageOpen(String url) {
		endFolderImageOpen = url;
	}

	public String getEndFolderImageOpen() {
		return endFolderImageOpen;
	}

	public void setEndEntryImage(String url) {
		endEntryImage = url;
	}

	public String getEndEntryImage() {
		return endEntryImage;
	}

	/**
	 * @return a new entry node with the six images of this one and nothing else of it
	 */
	public FolderNode cloneWithImages() {
		// The copy is an entry with no text, link, sort text or children. This lets new nodes
		// share this node's images.
		FolderNode retval = new FolderNode();
		retval.middleFolderImageClosed = middleFolderImageClosed;
		retval.middleFolderImageOpen = middleFolderImageOpen;
		retval.middleEntryImage = middleEntryImage;
		retval.endFolderImageClosed = endFolderImageClosed;
		retval.endFolderImageOpen = endFolderImageOpen;
		retval.endEntryImage = endEntryImage;
		return retval;
	}

	/** @param text HTML, written as it is */
	public void setEntryText(String text) {
		entryText = text;
	}

	public String getEntryText() {
		return entryText;
	}

	/** @param href the link of the node's image and text, null for none */
	public void setHREF(String href) {
		this.href = href;
	}

	public String getHREF() {
		return href;
	}

	public void setSortText(String text) {
		// Every child needs a sort text before its parent's sortSubFolder runs.
		sortText = text;
	}

	/**
	 * Sorts the children by their sort texts (String order).
	 */
	public void sortSubFolder() {
		Collections.sort(subFolders, new Comparator() {
			public int compare(Object a, Object b) {
				// A null sort text throws NullPointerException. compareTo goes by char codes, so
				// "Z" sorts before "a". Collections.sort is stable, so children with equal sort
				// texts keep their added order.
				return ((FolderNode) a).sortText.compareTo(((FolderNode) b).sortText);
			}
		});
	}

	public void addSubFolder(FolderNode node) {
		subFolders.add(node);
	}

	/**
	 * @return the children in their order, an empty array for none
	 */
	public FolderNode[] getSubFolder() {
		// A new array each call; changing it leaves the children unchanged.
		return (FolderNode[]) subFolders.toArray(new FolderNode[subFolders.size()]);
	}

	public boolean hasSubFolder() {
		return !subFolders.isEmpty();
	}

	/**
	 * @return the attributes of the node's text cell, null for none
	 */
	public String getTDAttributes() {
		return tdAttributes;
	}

	/**
	 * @return the cells written after the node's text cell
	 */
	public String[] getEndTDs() {
		// A new array each call, in the order the cells are held.
		return (String[]) endTDs.toArray(new String[endTDs.size()]);
	}

	public int getNumEndTDs() {
		return endTDs.size();
	}
}
