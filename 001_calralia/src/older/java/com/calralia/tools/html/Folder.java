/*
 * Renders a tree of FolderNode objects as HTML table rows: one row for the root title, then one
 * row per node below it, in depth-first pre-order. There are two layouts. getFolders and
 * putFolders give each indentation level its own cell and shrink the text cell's colspan so every
 * row spans the same width. getFolders2 and putFolders2 put the indentation images, node image and
 * text into a single cell. Each layout has a String-building variant and one that writes UTF-8
 * bytes to an OutputStream, and the two variants follow the same steps. Only rows are produced;
 * the setters configure the shared attributes, images and title cells that every render reads.
 */
package com.calralia.tools.html;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public class Folder {
	/**
	 * Tree to render; while it is null, both getFolders methods return an empty string and both
	 * putFolders methods write nothing.
	 */
	private FolderNode root;
	/**
	 * When true, each parent's sortSubFolder is called just before its children are read, on every
	 * render, in all four output methods.
	 */
	private boolean sorted = false;
	/**
	 * Raw attribute text written into every tr tag after a single space; null leaves the tag with
	 * no attributes.
	 */
	private String trAttributes;
	/**
	 * Added to the title cells, to the image and indentation cells of the first layout, to the
	 * single node cell of the second layout and to every filler cell; the first layout's node text
	 * cell uses the node's own attributes instead.
	 */
	private String tdAttributes;
	/**
	 * Placed in an indentation position beneath a node that still has later siblings; when null,
	 * that position holds a non-breaking space.
	 */
	private String lineImage;
	/**
	 * Placed in an indentation position beneath the last child of a parent; when null, a
	 * non-breaking space is used.
	 */
	private String emptyImage;
	private String rootImage;
	private String rootText;
	/**
	 * Complete cell markup written verbatim after the root title cell, in insertion order; the raw
	 * Vector holds Objects, which are cast back to String on output.
	 */
	private Vector endTitleTDs = new Vector();

	public Folder() {
		super();
	}

	public void setRoot( FolderNode root) {
		this.root = root;
	}

	public void setSorted( boolean sorted) {
		this.sorted = sorted;
	}
	
	public void setTRAttributes( String trAttributes) {
		this.trAttributes = trAttributes;
	}

	public void setTDAttributes( String tdAttributes) {
		this.tdAttributes = tdAttributes;
	}
	
	public void setLineImage( String lineImage) {
		this.lineImage = lineImage;
	}
	
	public void setEmptyImage( String emptyImage) {
		this.emptyImage = emptyImage;
	}

	public void setRootImage( String rootImage) {
		this.rootImage = rootImage;
	}

	public void setRootText( String rootText) {
		this.rootText = rootText;
	}

	/**
	 * Expects a whole cell including its td tags; the number of these also sets a lower bound on
	 * the trailing cells every node row is padded to.
	 */
	public void addTitleEndTD( String td) {
		this.endTitleTDs.add( td);
	}
	
	/**
	 * Counts the edges on the longest downward path: a node without subfolders gives 0, and a root
	 * whose only child has one child gives 2. The first layout uses this as the root text colspan,
	 * so it must cover the prefix cells of the deepest row.
	 */
	private int maxDepth( FolderNode temp) {
		int retint = 0;
		FolderNode[] subfolders = temp.getSubFolder();
		for (int i = 0; i < subfolders.length; i++) {
			retint = Math.max( retint, 1 + maxDepth(subfolders[i]));
		}
		return retint;
	}

	/**
	 * Largest getNumEndTDs over this node and all its descendants, the root included; the
	 * recursion goes as deep as the tree.
	 */
	private int maxEndTDs( FolderNode temp) {
		int retint = temp.getNumEndTDs();
		FolderNode[] subfolders = temp.getSubFolder();
		for (int i = 0; i < subfolders.length; i++) {
			retint = Math.max( retint, maxEndTDs(subfolders[i]));
		}
		return retint;
	}

	/**
	 * Builds the first layout in memory. Each row spans 1 + maxDepth columns before its trailing
	 * cells. For root, A, B in a chain, maxDepth is 2. The root row has an image cell plus colspan
	 * 2, A's row has its image cell plus colspan 2, and B's row has one prefix cell, its image
	 * cell and colspan 1, which is three columns each.
	 */
	public String getFolders() {
		StringBuffer sb = new StringBuffer();

		if (this.root == null) {
			return sb.toString();
		}
		
		// max is both the root text colspan and the starting colspan handed to the depth-1 nodes.
		int max = maxDepth( this.root );
		// Every row is padded to this many trailing cells so the columns line up. With one title
		// end cell and a node that has three, it is 3, and the title row gets two filler cells.
		int endTDs = Math.max( this.endTitleTDs.size(), maxEndTDs( this.root ));
		// Oberste Ebene
		sb.append("<tr");
		if (this.trAttributes != null) {
			sb.append( " ");
			sb.append( this.trAttributes );
		}
		sb.append("><td");
		if (this.tdAttributes != null) {
			sb.append( " ");
			sb.append( this.tdAttributes);
		}
		sb.append( " width=\"1%\" valign=\"bottom\">");
		if ( this.rootImage != null) {
			sb.append( "<img src=\"");
			sb.append( this.rootImage );
			sb.append( "\" align=\"absmiddle\">");
		}
		sb.append("</td><td");
		if (this.tdAttributes != null) {
			sb.append( " ");
			sb.append( this.tdAttributes );
		}
		sb.append( " colspan=\"");
		sb.append( String.valueOf( max ));
		sb.append( "\">");
		if ( this.rootText != null) {
			sb.append(this.rootText);
		} else {
			sb.append("&nbsp;");
		}
		sb.append("</td>");
		for (int i = 0; i < this.endTitleTDs.size(); i++) {
			sb.append( (String)this.endTitleTDs.get( i ));
		}
		// The loop runs zero times when the title cells are the widest, since endTDs is never
		// below their count.
		for (int i = 0; i < endTDs - this.endTitleTDs.size(); i++) {
			sb.append( "<td");
			if (this.tdAttributes != null) {
				sb.append( " ");
				sb.append( this.tdAttributes );
			}
			sb.append( ">&nbsp;</td>");
		}
		sb.append("</tr>\n");
				
		// rekursiv
		if (this.sorted) {
			// Sorting happens before getSubFolder is read, so the children come back in sorted
			// order.
			this.root.sortSubFolder();
		}
		FolderNode[] subfolders = this.root.getSubFolder();
		// Only the last child gets next = false, which selects the end image and gives its
		// descendants the empty image in this indentation column.
		for (int i = 0; i < subfolders.length; i++) {
			sb.append( recFolderOutput( subfolders[i],
										max, 
										endTDs,
										"",
										(i + 1) < subfolders.length)
					 );
		}
		return sb.toString();
	}
		
	/**
	 * Emits one node's row and then, depth first, the rows for its subfolders, returning them all
	 * as one string. anfang carries the indentation cells already built for ancestors. colspan
	 * shrinks by one per level to keep the row width fixed. next tells whether a later sibling
	 * follows at this level.
	 */
	private String recFolderOutput( FolderNode folder, 
									int colspan, 
									int endTDs,
									String anfang,
									boolean next
								  ) {
		StringBuffer sb = new StringBuffer();
		sb.append("<tr");
		if (this.trAttributes != null) {
			sb.append( " ");
			sb.append( this.trAttributes );
		}
		sb.append(">");
		sb.append(anfang);
		sb.append( "<td");
		if (this.tdAttributes != null) {
			sb.append( " ");
			sb.append( this.tdAttributes );
		}
		sb.append(" width=\"1%\">");
		// Only the image sits inside the link; the entry text is written after the anchor closes,
		// in another cell.
		if (folder.getHREF() != null) {
			sb.append( "<a href=\"");
			sb.append( folder.getHREF() );
			sb.append( "\">");
		}
		// Entries pick the middle or end image by next. Folders also pick the open image when they
		// have subfolders and the closed one otherwise, so a folder with no children shows the
		// closed image. A null image leaves the cell with no content.
		if ( ! folder.isFolder() ) {
			if (next) {
				if (folder.getMiddleEntryImage() != null) {
					sb.append( "<img src=\"");
					sb.append( folder.getMiddleEntryImage() );
					sb.append( "\" border=\"0\" align=\"absmiddle\">");
				}
			} else {
				if (folder.getEndEntryImage() != null) {
					sb.append( "<img src=\"");
					sb.append( folder.getEndEntryImage() );
					sb.append( "\" border=\"0\" align=\"absmiddle\">");
				}
			}
		} else {
			if (next) {
				if ( folder.hasSubFolder() ) {
					if (folder.getMiddleFolderImageOpen() != null) {
						sb.append( "<img src=\"");
						sb.append( folder.getMiddleFolderImageOpen() );
						sb.append( "\" border=\"0\" align=\"absmiddle\">");
					}
				} else {
					if (folder.getMiddleFolderImageClosed() != null) {
						sb.append( "<img src=\"");
						sb.append( folder.getMiddleFolderImageClosed() );
						sb.append( "\" border=\"0\" align=\"absmiddle\">");
					}
				}
			} else {
				if ( folder.hasSubFolder() ) {
					if (folder.getEndFolderImageOpen() != null) {
						sb.append( "<img src=\"");
						sb.append( folder.getEndFolderImageOpen() );
						sb.append( "\" border=\"0\" align=\"absmiddle\">");
					}
				} else {
					if (folder.getEndFolderImageClosed() != null) {
						sb.append( "<img src=\"");
						sb.append( folder.getEndFolderImageClosed() );
						sb.append( "\" border=\"0\" align=\"absmiddle\">");
					}
				}
			}
		}
		if (folder.getHREF() != null) {
			sb.append( "</a>");
		}
		// This cell takes the node's own getTDAttributes rather than the shared tdAttributes.
		sb.append("</td><td colspan=\"");
		sb.append( String.valueOf( colspan ));
		sb.append( "\" align=\"left\"");
		if (folder.getTDAttributes() != null) {
			sb.append( " " );
			sb.append( folder.getTDAttributes() );
		}
		sb.append( ">");
		sb.append( folder.getEntryText() );
		sb.append("</td>");
		String[] endTD = folder.getEndTDs();
		for (int i = 0; i < endTD.length; i++) {
			sb.append( endTD[i]);
		}
		// Fills the row up to endTDs with non-breaking-space cells; nothing is added when the node
		// already supplies endTDs or more cells.
		for (int i = 0; i < endTDs - endTD.length; i++) {
			sb.append( "<td");
			if (this.tdAttributes != null) {
				sb.append( " ");
				sb.append( this.tdAttributes );
			}
			sb.append( ">&nbsp;</td>");
		}
		sb.append("</tr>\n");
		
		if ( folder.hasSubFolder() ) {
			// The children's prefix is this node's prefix plus one cell, so a node at depth d
			// carries d - 1 prefix cells. The new cell shows lineImage when this node has later
			// siblings and emptyImage when it is the last.
			StringBuffer anfangsb = new StringBuffer(anfang);
			anfangsb.append( "<td");
			if (this.tdAttributes != null) {
				anfangsb.append( " ");
				anfangsb.append( this.tdAttributes );
			}
			anfangsb.append( " width=\"1%\">");
			if (next) {
				if (this.lineImage != null) {
					anfangsb.append( "<img src=\"");
					anfangsb.append( this.lineImage );
					anfangsb.append( "\" align=\"absmiddle\">");
				} else {
					anfangsb.append("&nbsp;");
				}
			} else {
				if (this.emptyImage != null) {
					anfangsb.append( "<img src=\"");
					anfangsb.append( this.emptyImage );
					anfangsb.append( "\" align=\"absmiddle\">");
				} else {
					anfangsb.append("&nbsp;");
				}
			}
			anfangsb.append( "</td>" );

			if (this.sorted) {
				folder.sortSubFolder();
			}
			FolderNode[] subfolders = folder.getSubFolder();
			for (int i = 0; i < subfolders.length; i++) {
				// colspan - 1 offsets the extra prefix cell the children receive, keeping their
				// rows as wide as this one.
				sb.append( recFolderOutput( subfolders[i], 
											colspan - 1, 
											endTDs, 
											anfangsb.toString(),
											(i + 1) < subfolders.length)
						 );
			}
		}
		return sb.toString();
	}

	/**
	 * Streams the same first-layout rows as getFolders piece by piece through write; an
	 * IOException stops output partway, possibly inside a row.
	 */
	public void putFolders( OutputStream os ) throws IOException {
		if (this.root == null) {
			return;
		}
		
		int max = maxDepth( this.root );
		int endTDs = Math.max( this.endTitleTDs.size(), maxEndTDs( this.root ));
		// Oberste Ebene
		write( os, "<tr");
		if (this.trAttributes != null) {
			write( os, " ");
			write( os, this.trAttributes );
		}
		write( os, "><td");
		if (this.tdAttributes != null) {
			write( os, " ");
			write( os, this.tdAttributes);
		}
		write( os, " width=\"1%\" valign=\"bottom\">");
		if ( this.rootImage != null) {
			write( os, "<img src=\"");
			write( os, this.rootImage );
			write( os, "\" align=\"absmiddle\">");
		}
		write( os, "</td><td");
		if (this.tdAttributes != null) {
			write( os, " ");
			write( os, this.tdAttributes );
		}
		write( os, " colspan=\"");
		write( os, String.valueOf( max ));
		write( os, "\">");
		if ( this.rootText != null) {
			write( os, this.rootText);
		} else {
			write( os, "&nbsp;");
		}
		write( os, "</td>");
		for (int i = 0; i < this.endTitleTDs.size(); i++) {
			write( os, (String)this.endTitleTDs.get( i ));
		}
		for (int i = 0; i < endTDs - this.endTitleTDs.size(); i++) {
			write( os, "<td");
			if (this.tdAttributes != null) {
				write( os, " ");
				write( os, this.tdAttributes );
			}
			write( os, ">&nbsp;</td>");
		}
		write( os, "</tr>\n");
				
		// rekursiv
		if (this.sorted) {
			this.root.sortSubFolder();
		}
		FolderNode[] subfolders = this.root.getSubFolder();
		for (int i = 0; i < subfolders.length; i++) {
			recFolderOutput( os,
							subfolders[i],
							max,
							endTDs,
							"",
							(i + 1) < subfolders.length
						   );
		}
	}

	/**
	 * Stream counterpart of the String recFolderOutput, with the same parameters and cell order.
	 * Each piece is written directly, so no subtree is buffered.
	 */
	private void recFolderOutput( OutputStream os, 
									FolderNode folder, 
									int colspan, 
									int endTDs,
									String anfang,
									boolean next
								  ) throws IOException {

		write( os, "<tr");
		if (this.trAttributes != null) {
			write( os, " ");
			write( os, this.trAttributes );
		}
		write( os, ">");
		write( os, anfang);
		write( os, "<td");
		if (this.tdAttributes != null) {
			write( os, " ");
			write( os, this.tdAttributes );
		}
		write( os, " width=\"1%\">");
		if (folder.getHREF() != null) {
			write( os, "<a href=\"");
			write( os, folder.getHREF() );
			write( os, "\">");
		}
		if ( ! folder.isFolder() ) {
			if (next) {
				if (folder.getMiddleEntryImage() != null) {
					write( os, "<img src=\"");
					write( os, folder.getMiddleEntryImage() );
					write( os, "\" border=\"0\" align=\"absmiddle\">");
				}
			} else {
				if (folder.getEndEntryImage() != null) {
					write( os, "<img src=\"");
					write( os, folder.getEndEntryImage() );
					write( os, "\" border=\"0\" align=\"absmiddle\">");
				}
			}
		} else {
			if (next) {
				if ( folder.hasSubFolder() ) {
					if (folder.getMiddleFolderImageOpen() != null) {
						write( os, "<img src=\"");
						write( os, folder.getMiddleFolderImageOpen() );
						write( os, "\" border=\"0\" align=\"absmiddle\">");
					}
				} else {
					if (folder.getMiddleFolderImageClosed() != null) {
						write( os, "<img src=\"");
						write( os, folder.getMiddleFolderImageClosed() );
						write( os, "\" border=\"0\" align=\"absmiddle\">");
					}
				}
			} else {
				if ( folder.hasSubFolder() ) {
					if (folder.getEndFolderImageOpen() != null) {
						write( os, "<img src=\"");
						write( os, folder.getEndFolderImageOpen() );
						write( os, "\" border=\"0\" align=\"absmiddle\">");
					}
				} else {
					if (folder.getEndFolderImageClosed() != null) {
						write( os, "<img src=\"");
						write( os, folder.getEndFolderImageClosed() );
						write( os, "\" border=\"0\" align=\"absmiddle\">");
					}
				}
			}
		}
		if (folder.getHREF() != null) {
			write( os, "</a>");
		}
		write( os, "</td><td colspan=\"");
		write( os, String.valueOf( colspan ));
		write( os, "\" align=\"left\"");
		if (folder.getTDAttributes() != null) {
			write( os, " " );
			write( os, folder.getTDAttributes() );
		}
		write( os, ">");
		write( os, String.valueOf( folder.getEntryText() ));
		write( os, "</td>");
		String[] endTD = folder.getEndTDs();
		for (int i = 0; i < endTD.length; i++) {
			write( os, endTD[i]);
		}
		for (int i = 0; i < endTDs - endTD.length; i++) {
			write( os, "<td");
			if (this.tdAttributes != null) {
				write( os, " ");
				write( os, this.tdAttributes );
			}
			write( os, ">&nbsp;</td>");
		}
		write( os, "</tr>\n");
		
		// Rekursion
		if ( folder.hasSubFolder() ) {
			// The prefix is built in memory once per parent and passed as a String to every child.
			StringBuffer sb = new StringBuffer(anfang);
			sb.append( "<td");
			if (this.tdAttributes != null) {
				sb.append( " ");
				sb.append( this.tdAttributes );
			}
			sb.append( " width=\"1%\">");
			if (next) {
				if (this.lineImage != null) {
					sb.append( "<img src=\"");
					sb.append( this.lineImage );
					sb.append( "\" align=\"absmiddle\">");
				} else {
					sb.append("&nbsp;");
				}
			} else {
				if (this.emptyImage != null) {
					sb.append( "<img src=\"");
					sb.append( this.emptyImage );
					sb.append( "\" align=\"absmiddle\">");
				} else {
					sb.append("&nbsp;");
				}
			}
			sb.append( "</td>" );

			if (this.sorted) {
				folder.sortSubFolder();
			}
			FolderNode[] subfolders = folder.getSubFolder();
			for (int i = 0; i < subfolders.length; i++) {
				recFolderOutput( os, subfolders[i], 
								 colspan - 1, 
								 endTDs,
								 sb.toString(),
								 (i + 1) < subfolders.length
								 );
			}
		}
	}

	/**
	 * Second layout: there is no maxDepth or colspan, because indentation lives inside one cell
	 * per row; only the trailing cells are padded to endTDs, computed as in the first layout.
	 */
	public void putFolders2( OutputStream os ) throws IOException {

		if (this.root == null) {
			return;
		}
	
		int endTDs = Math.max( this.endTitleTDs.size(), maxEndTDs( this.root ));
		// Oberste Ebene
		write( os, "<tr");
		if (this.trAttributes != null) {
			write( os, " ");
			write( os, this.trAttributes );
		}
		write( os, "><td");
		if (this.tdAttributes != null) {
			write( os, " ");
			write( os, this.tdAttributes );
		}
		// The image and the text share this cell. A missing image or text becomes &nbsp;, unlike
		// the first layout, which leaves the image cell empty.
		write( os, " valign=\"bottom\">");
		if ( this.rootImage != null) {
			write( os, "<img src=\"");
			write( os, this.rootImage );
			write( os, "\" align=\"absmiddle\">");
		} else {
			write( os, "&nbsp;");
		}

		if ( this.rootText != null) {
			write( os, this.rootText);
		} else {
			write( os, "&nbsp;");
		}

		write( os, "</td>");
		for (int i = 0; i < this.endTitleTDs.size(); i++) {
			write( os, (String)this.endTitleTDs.get( i ));
		}
		for (int i = 0; i < endTDs - this.endTitleTDs.size(); i++) {
			write( os, "<td");
			if (this.tdAttributes != null) {
				write( os, " ");
				write( os, this.tdAttributes );
			}
			write( os, ">&nbsp;</td>");
		}
		write( os, "</tr>\n");
		
		// rekursiv
		if (this.sorted) {
			this.root.sortSubFolder();
		}
		FolderNode[] subfolders = this.root.getSubFolder();
		for (int i = 0; i < subfolders.length; i++) {
			recFolderOutput2( os,
							subfolders[i],
							endTDs,
							"",
							(i + 1) < subfolders.length
						   );
		}
	}
	
	/**
	 * Here anfang is a run of img tags or spaces written inside the node's cell, not separate
	 * cells, so every node row has one leading cell plus its trailing cells.
	 */
	private void recFolderOutput2( OutputStream os, 
									FolderNode folder, 
									int endTDs,
									String anfang,
									boolean next
								  ) throws IOException {
		write( os, "<tr");
		if (this.trAttributes != null) {
			write( os, " ");
			write( os, this.trAttributes );
		}
		write( os, ">");
		write( os, "<td");
		if (this.tdAttributes != null) {
			write( os, " ");
			write( os, this.tdAttributes );
		}
		write( os, ">");
                // The indentation comes first in the cell, so the node image follows one prefix
                // item for each ancestor between the node and the root's children.
                write( os, anfang);
		if (folder.getHREF() != null) {
			write( os, "<a href=\"");
			write( os, folder.getHREF() );
			write( os, "\">");
		}
                if ( ! folder.isFolder() ) {
			if (next) {
				if (folder.getMiddleEntryImage() != null) {
					write( os, "<img src=\"");
					write( os, folder.getMiddleEntryImage() );
					write( os, "\" border=\"0\" align=\"absmiddle\">");
				}
			} else {
				if (folder.getEndEntryImage() != null) {
					write( os, "<img src=\"");
					write( os, folder.getEndEntryImage() );
					write( os, "\" border=\"0\" align=\"absmiddle\">");
				}
			}
		} else {
			if (next) {
				if ( folder.hasSubFolder() ) {
					if (folder.getMiddleFolderImageOpen() != null) {
						write( os, "<img src=\"");
						write( os, folder.getMiddleFolderImageOpen() );
						write( os, "\" border=\"0\" align=\"absmiddle\">");
					}
				} else {
					if (folder.getMiddleFolderImageClosed() != null) {
						write( os, "<img src=\"");
						write( os, folder.getMiddleFolderImageClosed() );
						write( os, "\" border=\"0\" align=\"absmiddle\">");
					}
				}
			} else {
				if ( folder.hasSubFolder() ) {
					if (folder.getEndFolderImageOpen() != null) {
						write( os, "<img src=\"");
						write( os, folder.getEndFolderImageOpen() );
						write( os, "\" border=\"0\" align=\"absmiddle\">");
					}
				} else {
					if (folder.getEndFolderImageClosed() != null) {
						write( os, "<img src=\"");
						write( os, folder.getEndFolderImageClosed() );
						write( os, "\" border=\"0\" align=\"absmiddle\">");
					}
				}
			}
		}
		if (folder.getHREF() != null) {
			write( os, "</a>");
		}
		// The text follows the closing anchor directly in the same cell, with no separator.
		write( os, String.valueOf( folder.getEntryText() ));
		write( os, "</td>");
		String[] endTD = folder.getEndTDs();
		for (int i = 0; i < endTD.length; i++) {
			write( os, endTD[i]);
		}
		for (int i = 0; i < endTDs - endTD.length; i++) {
			write( os, "<td");
			if (this.tdAttributes != null) {
				write( os, " ");
				write( os, this.tdAttributes );
			}
			write( os, ">&nbsp;</td>");
		}
		write( os, "</tr>\n");
		
		// Rekursion
		if ( folder.hasSubFolder() ) {
			// Every descendant level adds one img tag to the prefix: the line image while siblings
			// follow this node, the empty image after the last one (a blank space where it is unset).
			StringBuffer sb = new StringBuffer(anfang);
			if (next) {
				if (this.lineImage != null) {
					sb.append( "<img src=\"").append( this.lineImage ).append( "\" align=\"absmiddle\">");
				} else {
					sb.append("&nbsp;");
				}
			} else {
				if (this.emptyImage != null) {
					sb.append( "<img src=\"").append( this.emptyImage ).append( "\" align=\"absmiddle\">");
				} else {
					sb.append("&nbsp;");
				}
			}

			if (this.sorted) {
				folder.sortSubFolder();
			}
			FolderNode[] subfolders = folder.getSubFolder();
			for (int i = 0; i < subfolders.length; i++) {
				recFolderOutput2( os, subfolders[i], 
								 endTDs,
								 sb.toString(),
								 (i + 1) < subfolders.length
								 );
			}
		}
	}

	/**
	 * In-memory counterpart of putFolders2; returns an empty string when no root is set.
	 */
	public String getFolders2() {
		StringBuffer sb = new StringBuffer();

		if (this.root == null) {
			return sb.toString();
		}
		
		int endTDs = Math.max( this.endTitleTDs.size(), maxEndTDs( this.root ));
		// Oberste Ebene
		sb.append("<tr");
		if (this.trAttributes != null) {
			sb.append( " ");
			sb.append( this.trAttributes );
		}
		sb.append("><td");
		if (this.tdAttributes != null) {
			sb.append( " ");
			sb.append( this.tdAttributes);
		}
		sb.append(" valign=\"bottom\">");
		if ( this.rootImage != null) {
			sb.append( "<img src=\"");
			sb.append( this.rootImage );
			sb.append( "\" align=\"absmiddle\">");
		} else {
			// A missing root image becomes a non-breaking space here, as in putFolders2.
			sb.append("&nbsp;");
		}
		if ( this.rootText != null) {
			sb.append(this.rootText);
		} else {
			sb.append("&nbsp;");
		}
		sb.append("</td>");
		for (int i = 0; i < this.endTitleTDs.size(); i++) {
			sb.append( (String)this.endTitleTDs.get( i ));
		}
		for (int i = 0; i < endTDs - this.endTitleTDs.size(); i++) {
			sb.append( "<td");
			if (this.tdAttributes != null) {
				sb.append( " ");
				sb.append( this.tdAttributes );
			}
			sb.append( ">&nbsp;</td>");
		}
		sb.append("</tr>\n");
				
		// rekursiv
		if (this.sorted) {
			this.root.sortSubFolder();
		}
		FolderNode[] subfolders = this.root.getSubFolder();
		for (int i = 0; i < subfolders.length; i++) {
			sb.append( recFolderOutput2( subfolders[i],
										endTDs,
										"",
										(i + 1) < subfolders.length)
					 );
		}
		return sb.toString();
	}

	/**
	 * String-building twin of the stream recFolderOutput2; each child's returned subtree is
	 * appended right after this node's row.
	 */
	private String recFolderOutput2( FolderNode folder, 
									int endTDs,
									String anfang,
									boolean next
								  ) {
		StringBuffer sb = new StringBuffer();
		sb.append("<tr");
		if (this.trAttributes != null) {
			sb.append( " ");
			sb.append( this.trAttributes );
		}
		sb.append(">");
		sb.append( "<td");
		if (this.tdAttributes != null) {
			sb.append( " ");
			sb.append( this.tdAttributes );
		}
		sb.append(">");
		sb.append(anfang);
		if (folder.getHREF() != null) {
			sb.append( "<a href=\"");
			sb.append( folder.getHREF() );
			sb.append( "\">");
		}
                if ( ! folder.isFolder() ) {
			if (next) {
				if (folder.getMiddleEntryImage() != null) {
					sb.append( "<img src=\"");
					sb.append( folder.getMiddleEntryImage() );
					sb.append( "\" border=\"0\" align=\"absmiddle\">");
				}
			} else {
				if (folder.getEndEntryImage() != null) {
					sb.append( "<img src=\"");
					sb.append( folder.getEndEntryImage() );
					sb.append( "\" border=\"0\" align=\"absmiddle\">");
				}
			}
		} else {
			if (next) {
				if ( folder.hasSubFolder() ) {
					if (folder.getMiddleFolderImageOpen() != null) {
						sb.append( "<img src=\"");
						sb.append( folder.getMiddleFolderImageOpen() );
						sb.append( "\" border=\"0\" align=\"absmiddle\">");
					}
				} else {
					if (folder.getMiddleFolderImageClosed() != null) {
						sb.append( "<img src=\"");
						sb.append( folder.getMiddleFolderImageClosed() );
						sb.append( "\" border=\"0\" align=\"absmiddle\">");
					}
				}
			} else {
				if ( folder.hasSubFolder() ) {
					if (folder.getEndFolderImageOpen() != null) {
						sb.append( "<img src=\"");
						sb.append( folder.getEndFolderImageOpen() );
						sb.append( "\" border=\"0\" align=\"absmiddle\">");
					}
				} else {
					if (folder.getEndFolderImageClosed() != null) {
						sb.append( "<img src=\"");
						sb.append( folder.getEndFolderImageClosed() );
						sb.append( "\" border=\"0\" align=\"absmiddle\">");
					}
				}
			}
		}
		if (folder.getHREF() != null) {
			sb.append( "</a>");
		}
		sb.append( folder.getEntryText() );
		sb.append("</td>");
		String[] endTD = folder.getEndTDs();
		for (int i = 0; i < endTD.length; i++) {
			sb.append( endTD[i]);
		}
		for (int i = 0; i < endTDs - endTD.length; i++) {
			sb.append( "<td");
			if (this.tdAttributes != null) {
				sb.append( " ");
				sb.append( this.tdAttributes );
			}
			sb.append( ">&nbsp;</td>");
		}
		sb.append("</tr>\n");
		
		if ( folder.hasSubFolder() ) {
			// The prefix grows by one img tag or non-breaking space for each level below this
			// node.
			StringBuffer anfangsb = new StringBuffer(anfang);
			if (next) {
				if (this.lineImage != null) {
					anfangsb.append( "<img src=\"").append( this.lineImage ).append( "\" align=\"absmiddle\">");
				} else {
					anfangsb.append("&nbsp;");
				}
			} else {
				if (this.emptyImage != null) {
					anfangsb.append( "<img src=\"").append( this.emptyImage ).append( "\" align=\"absmiddle\">");
				} else {
					anfangsb.append("&nbsp;");
				}
			}

			if (this.sorted) {
				folder.sortSubFolder();
			}
			FolderNode[] subfolders = folder.getSubFolder();
			for (int i = 0; i < subfolders.length; i++) {
				sb.append( recFolderOutput2( subfolders[i], 
											endTDs, 
											anfangsb.toString(),
											(i + 1) < subfolders.length)
						 );
			}
		}
		return sb.toString();
	}
	
	/**
	 * Encodes each piece as UTF-8 and writes it at once. The stream is neither flushed nor closed
	 * here, so both stay with the caller. A null text throws NullPointerException.
	 */
	private void write( OutputStream os, String text ) throws IOException {
		os.write( text.getBytes( "UTF-8" ));
	}
}
