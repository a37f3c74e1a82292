/*
 * Builds a small tree of FolderNode objects and checks the HTML rows that Folder renders for it.
 * getFolders2 gives one cell per row of images and text. getFolders gives a table of 1% cells, one
 * per level, followed by a text cell. putFolders and putFolders2 must write the same text to a
 * stream, read back as UTF-8, including for a node without text.
 */
package com.calralia.tools.html;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class FolderTest {

	/**
	 * The clone takes the six image names from the root, so every node draws with mc, mo, me, ec,
	 * eo and ee.
	 */
	private static FolderNode node(FolderNode images, String text, boolean folder) {
		FolderNode node = images.cloneWithImages();
		if (folder)
			node.setFolder();
		node.setSortText(text);
		node.setEntryText(text);
		return node;
	}

	@Test
	public void rendersTheTreeSorted() throws Exception {
		FolderNode root = new FolderNode();
		root.setFolder();
		root.setMiddleFolderImageClosed("mc");
		root.setMiddleFolderImageOpen("mo");
		root.setMiddleEntryImage("me");
		root.setEndFolderImageClosed("ec");
		root.setEndFolderImageOpen("eo");
		root.setEndEntryImage("ee");
		FolderNode b = node(root, "b", true);
		b.setHREF("open?b");
		b.addSubFolder(node(root, "b2", false));
		FolderNode b1 = node(root, "b1", true);
		b1.addSubFolder(node(root, "b1x", false));
		b.addSubFolder(b1);
		root.addSubFolder(b);
		// "a" is added after "b" so that setSorted can be seen to reorder the level.
		root.addSubFolder(node(root, "a", true));
		root.addSubFolder(node(root, "c", false));

		Folder folder = new Folder();
		folder.setRoot(root);
		folder.setSorted(true);
		folder.setLineImage("line");
		folder.setEmptyImage("empty");
		folder.setRootImage("root");
		folder.setRootText("All");
		// each level sorted; "a" a folder without children (closed), "b" with (open); the last child of
		// a level drawn with the End images, the levels below a middle child with the line
		assertEquals("<tr><td valign=\"bottom\"><img src=\"root\" align=\"absmiddle\">All</td></tr>\n"
			+ "<tr><td><img src=\"mc\" border=\"0\" align=\"absmiddle\">a</td></tr>\n"
			+ "<tr><td><a href=\"open?b\"><img src=\"mo\" border=\"0\" align=\"absmiddle\"></a>b</td></tr>\n"
			+ "<tr><td><img src=\"line\" align=\"absmiddle\"><img src=\"mo\" border=\"0\" align=\"absmiddle\">b1</td></tr>\n"
			+ "<tr><td><img src=\"line\" align=\"absmiddle\"><img src=\"line\" align=\"absmiddle\"><img src=\"ee\" border=\"0\" align=\"absmiddle\">b1x</td></tr>\n"
			+ "<tr><td><img src=\"line\" align=\"absmiddle\"><img src=\"ee\" border=\"0\" align=\"absmiddle\">b2</td></tr>\n"
			+ "<tr><td><img src=\"ee\" border=\"0\" align=\"absmiddle\">c</td></tr>\n", folder.getFolders2());
		// Every row spans four columns. The root uses one image cell plus colspan 3, and b1x at
		// depth three uses three image cells plus colspan 1.
		assertTrue(folder.getFolders().startsWith("<tr><td width=\"1%\" valign=\"bottom\"><img src=\"root\" align=\"absmiddle\"></td><td colspan=\"3\">All</td></tr>\n"));
		assertTrue(folder.getFolders().contains("<tr><td width=\"1%\"><img src=\"line\" align=\"absmiddle\"></td><td width=\"1%\"><img src=\"line\" align=\"absmiddle\"></td>"
			+ "<td width=\"1%\"><img src=\"ee\" border=\"0\" align=\"absmiddle\"></td><td colspan=\"1\" align=\"left\">b1x</td></tr>\n"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		folder.putFolders(out);
		assertEquals(folder.getFolders(), out.toString("UTF-8"));
		out = new ByteArrayOutputStream();
		folder.putFolders2(out);
		assertEquals(folder.getFolders2(), out.toString("UTF-8"));
	}

	@Test
	public void writesANodeWithoutTextAsTheStringDoes() throws Exception {
		FolderNode root = new FolderNode();
		root.setFolder();
		root.addSubFolder(new FolderNode());
		Folder folder = new Folder();
		folder.setRoot(root);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		folder.putFolders(out);
		assertEquals(folder.getFolders(), out.toString("UTF-8"));
		out = new ByteArrayOutputStream();
		folder.putFolders2(out);
		assertEquals(folder.getFolders2(), out.toString("UTF-8"));
	}
}
