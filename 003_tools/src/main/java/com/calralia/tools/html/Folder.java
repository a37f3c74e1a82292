/*
 * Renders a tree of FolderNode objects as HTML table rows: a header row for the root, then one row
 * per node in depth-first order, with each node followed by its whole subtree. It has two layouts.
 * getFolders and putFolders give every ancestor level its own narrow indent cell and shrink the
 * text cell's colspan with depth. getFolders2 and putFolders2 put the indent images inline inside
 * one cell. Each layout has a string builder and a stream writer that emit the same markup; the
 * stream side encodes every fragment as UTF-8 through write. Only tr rows are produced, with no
 * enclosing table tag, and the settings held in the fields are read each time a render runs.
 */
package com.calralia.tools.html;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public class Folder
{
    /**
     * Tree to render; while it is null every render method emits nothing and the string variants
     * return an empty string.
     */
    private FolderNode root;
    /**
     * When true, each node with children has sortSubFolder called just before getSubFolder is
     * read, in every render; the sizing helpers run before that and do not depend on child order.
     */
    private boolean sorted = false;
    /**
     * Attribute text placed after a space inside every tr tag and most shared td tags; null leaves
     * those tags bare. Layout one's text cell takes the node's own getTDAttributes instead of
     * tdAttributes.
     */
    private String trAttributes, tdAttributes;
    /**
     * lineImage fills an indent level whose ancestor still has a later sibling, emptyImage one
     * whose ancestor was the last child; either falls back to a non-breaking space when null.
     */
    private String lineImage, emptyImage, rootImage, rootText;
    /**
     * Raw cell markup for the header row; its size, together with the largest per-node end-cell
     * count, sets how many trailing cells every row gets.
     */
    private Vector<String> endTitleTDs = new Vector<String>();

    public void setRoot(FolderNode root)
    {
        this.root = root;
    }

    public void setSorted(boolean sorted)
    {
        this.sorted = sorted;
    }

    public void setTRAttributes(String attr)
    {
        this.trAttributes = attr;
    }

    public void setTDAttributes(String attr)
    {
        this.tdAttributes = attr;
    }

    public void setLineImage(String url)
    {
        this.lineImage = url;
    }

    public void setEmptyImage(String url)
    {
        emptyImage = url;
    }

    public void setRootImage(String url)
    {
        rootImage = url;
    }

    public void setRootText(String title)
    {
        rootText = title;
    }

    public void addTitleEndTD(String title)
    {
        // Kept in call order and later appended verbatim, each string counted as one cell when the
        // header is padded.
        endTitleTDs.add(title);
    }


    /**
     * max depth of tree
     */
    private final int maxDepth(final FolderNode temp)
    {
        // A node whose getSubFolder array is empty scores 0, and each level above adds 1; for
        // root, child, grandchild the grandchild gives 0, the child 1 and the root 2, which
        // becomes the header text colspan.
        int retint=0;
        FolderNode[] subfolders;
        subfolders = temp.getSubFolder();
        for (int i = 0 ; i < subfolders.length ; i++)
        {
            retint=Math.max(retint,1+maxDepth(subfolders[i]));
        }
        return retint;
    }


    /**
     * max endTDs of tree
     */
    private final int maxEndTDs(final FolderNode temp)
    {
        // Starts from this node's own count and keeps the largest found anywhere below it; counts
        // 1, 3 and 0 spread over the tree give 3.
        int retint=temp.getNumEndTDs();
        FolderNode[] subfolders;

        subfolders = temp.getSubFolder();
        for (int i = 0 ; i < subfolders.length ; i++)
        {
            retint=Math.max(retint,maxEndTDs(subfolders[i]));
        }
        return retint;
    }


    /**
     * Builds layout one as a string. Sizing comes first, then the header row, then each top-level
     * child with its subtree, with next set for every child except the last.
     */
    public String getFolders()
    {
        StringBuffer sb = new StringBuffer();
        FolderNode[] subfolders;
        boolean next;

        if (root == null)
            return sb.toString();

        // max is the colspan of the header text cell and of top-level rows; each deeper level
        // lowers it by one while adding one indent cell, so all rows span the same total columns.
        int max = maxDepth(root);
        // Every row is padded to endTDs trailing cells so columns line up; title cells 2 and a
        // node with 3 end cells give 3.
        int endTDs = Math.max(endTitleTDs.size(),maxEndTDs(root));

        sb.append("<tr");
        if (trAttributes != null)
        {
            sb.append(" ");
            sb.append(trAttributes);
        }
        sb.append("><td");
        if (tdAttributes != null)
        {
            sb.append(" ");
            sb.append(tdAttributes);
        }

        // This narrow 1% cell holds the root image and sits above the icon column of the top-level
        // rows.
        sb.append(" width=\"1%\" valign=\"bottom\">");
        if (rootImage != null)
        {
            sb.append("<img src=\"");
            sb.append(rootImage);
            sb.append("\" align=\"absmiddle\">");
        }
        sb.append("</td><td");

        if (tdAttributes != null)
        {
            sb.append(" ");
            sb.append(tdAttributes);
        }

        sb.append(" colspan=\"");
        sb.append(String.valueOf(max));
        sb.append("\">");
        if (rootText != null)
            sb.append(rootText);
        else
            sb.append("&nbsp;");
        sb.append("</td>");

        for (int i = 0 ; i < endTitleTDs.size() ; i++)
            sb.append(endTitleTDs.elementAt(i));

        // Pads the header to endTDs cells. With 2 title cells and endTDs 3 one blank cell follows;
        // when the title count already equals endTDs the loop runs zero times.
        for (int i = 0 ; i < endTDs-endTitleTDs.size() ; i++)
        {
            sb.append("<td");
            if (tdAttributes != null)
            {
                sb.append(" ");
                sb.append(tdAttributes);
            }
            sb.append(">&nbsp;</td>");
        }
        sb.append("</tr>\n");
        if (sorted)
            root.sortSubFolder();
        subfolders = root.getSubFolder();
        for (int i = 0 ; i < subfolders.length ; i++)
        {
            FolderNode node = subfolders[i];
            next = false;
            // next marks a later sibling; the last child gets false, which picks the end images
            // for it and the empty indent image for its descendants.
            if (i+1 < subfolders.length)
                next = true;

            sb.append(recFolderOutput(node,max,endTDs,"",next));
        }

        return sb.toString();
    }


    /**
     * Returns the row for one node followed by the rows of its subtree. anfang carries the indent
     * cells inherited from ancestors, colspan is what remains of the depth budget for the text
     * cell, and next says whether a later sibling follows.
     */
    private final String recFolderOutput(FolderNode folder, int colspan, int endTDs, String anfang, boolean next)
    {
        StringBuffer sb = new StringBuffer();
        FolderNode[] subfolders;

        sb.append("<tr");
        if (trAttributes != null)
        {
            sb.append(" ");
            sb.append(trAttributes);
        }

        sb.append(">");
        // Inherited indent cells come before the icon cell, moving the icon one column right per
        // level.
        sb.append(anfang);
        sb.append("<td");
        if (tdAttributes != null)
        {
            sb.append(" ");
            sb.append(tdAttributes);
        }

        sb.append(" width=\"1%\">");
        // The link wraps only the icon image; the entry text sits in the next cell outside it.
        if (folder.getHREF() != null)
        {
            sb.append("<a href=\"");
            sb.append(folder.getHREF());
            sb.append("\">");
        }
        // Plain entries pick the middle or end entry image by next. Folders also pick open when
        // hasSubFolder is true and closed otherwise, so a folder without children shows the closed
        // image. A null image leaves the cell with no image.
        if (!folder.isFolder())
        {
            if (next)
            {
                if (folder.getMiddleEntryImage() != null)
                {
                    sb.append("<img src=\"");
                    sb.append(folder.getMiddleEntryImage());
                    sb.append("\" border=\"0\" align=\"absmiddle\">");
                }
            }
            else {
                if (folder.getEndEntryImage() != null)
                {
                    sb.append("<img src=\"");
                    sb.append(folder.getEndEntryImage());
                    sb.append("\" border=\"0\" align=\"absmiddle\">");
                }
            }
        } else { // is a folder !
            if (next)
            {
                if (folder.hasSubFolder())
                {
                    if (folder.getMiddleFolderImageOpen() != null)
                    {
                        sb.append("<img src=\"");
                        sb.append(folder.getMiddleFolderImageOpen());
                        sb.append("\" border=\"0\" align=\"absmiddle\">");
                    }
                } else {
                    if (folder.getMiddleFolderImageClosed() != null)
                    {
                        sb.append("<img src=\"");
                        sb.append(folder.getMiddleFolderImageClosed());
                        sb.append("\" border=\"0\" align=\"absmiddle\">");
                    }
                }
            }
            else {
                if (folder.hasSubFolder())
                {
                    if (folder.getEndFolderImageOpen() != null)
                    {
                        sb.append("<img src=\"");
                        sb.append(folder.getEndFolderImageOpen());
                        sb.append("\" border=\"0\" align=\"absmiddle\">");
                    }
                } else {
                    if (folder.getEndFolderImageClosed() != null)
                    {
                        sb.append("<img src=\"");
                        sb.append(folder.getEndFolderImageClosed());
                        sb.append("\" border=\"0\" align=\"absmiddle\">");
                    }
                }
            }
        }

        if (folder.getHREF() != null)
        {
            sb.append("</a>");
        }

	// Worked colspan: with max 2, a top-level row has icon plus colspan 2, and its child has one
	// indent cell, icon, plus colspan 1, so both rows cover 3 columns before the end cells.
	sb.append("</td><td colspan=\"");
        sb.append(String.valueOf(colspan));
        sb.append("\" align=\"left\"");
        if (folder.getTDAttributes() != null)
        {
            sb.append(" ");
            sb.append(folder.getTDAttributes());
        }
        sb.append(">");
	// Entry text is appended as markup with no escaping, and a null text appears as the word null.
	sb.append(folder.getEntryText());
        sb.append("</td>");

        String[] endTD = folder.getEndTDs();
        for (int i = 0 ; i < endTD.length ; i++)
            sb.append(endTD[i]);

        // Padding uses the length of this node's array: fewer end cells than endTDs get blanks,
        // and as many or more get none.
        for (int i = 0 ; i < endTDs-endTD.length ; i++)
        {
            sb.append("<td");
            if (tdAttributes != null)
            {
                sb.append(" ");
                sb.append(tdAttributes);
            }
            sb.append(">&nbsp;</td>");
        }

        sb.append("</tr>\n");
        // Descendants are visited only when hasSubFolder is true, even though the sizing helpers
        // read getSubFolder on every node.
        if (folder.hasSubFolder())
        {

            // The children's prefix is the inherited one plus one indent cell for this node's
            // level, built once and shared by all of its children.
            StringBuffer anfangsb = new StringBuffer(anfang);
            anfangsb.append("<td");
            if (tdAttributes != null)
            {
                anfangsb.append(" ");
                anfangsb.append(tdAttributes);
            }
            anfangsb.append(" width=\"1%\">");

            // If this node has a later sibling its branch continues below, so the line image is
            // used; otherwise the empty image.
            if (next)
            {
                if (lineImage != null)
                {
                    anfangsb.append("<img src=\"");
                    anfangsb.append(lineImage);
                    anfangsb.append("\" align=\"absmiddle\">");
                }
                else
                    anfangsb.append("&nbsp;");
            } else {
                if (emptyImage != null)
                {
                    anfangsb.append("<img src=\"");
                    anfangsb.append(emptyImage);
                    anfangsb.append("\" align=\"absmiddle\">");
                } else {
                    anfangsb.append("&nbsp;");
                }
            }

            anfangsb.append("</td>");
            if (sorted)
                folder.sortSubFolder();
            subfolders = folder.getSubFolder();
            for (int i = 0 ; i < subfolders.length ; i++)
            {
                FolderNode node = subfolders[i];

                // The depth budget drops by one because the prefix gained one cell; max 3 gives
                // colspans 3, 2 and 1 down three levels.
                int subColspan = colspan-1;
                String prefix = anfangsb.toString();
                boolean hasNext = false;
                if (i+1 < subfolders.length)
                    hasNext = true;

                sb.append(recFolderOutput(node,subColspan,endTDs,prefix,hasNext));
            }
        }
        return sb.toString();
    }

    public void putFolders(OutputStream os) throws IOException
    {
        // same output as getFolders, written directly to the stream
        FolderNode[] subfolders;
        boolean next;

        // Nothing is written without a root. An IOException from the stream ends output partway,
        // leaving the rows already written in place.
        if (root == null)
	    return;
        int max = maxDepth(root);
        int endTDs = Math.max(endTitleTDs.size(),maxEndTDs(root));

        write(os,"<tr");
        if (trAttributes != null)
        {
            write(os," ");
            write(os,trAttributes);
        }
        write(os,"><td");
        if (tdAttributes != null)
        {
            write(os," ");
            write(os,tdAttributes);
        }

        write(os," width=\"1%\" valign=\"bottom\">");
        if (rootImage != null)
        {
            write(os,"<img src=\"");
            write(os,rootImage);
            write(os,"\" align=\"absmiddle\">");
        }
        write(os,"</td><td");

        if (tdAttributes != null)
        {
            write(os," ");
            write(os,tdAttributes);
        }

        write(os," colspan=\"");
        write(os,String.valueOf(max));
        write(os,"\">");
        if (rootText != null)
            write(os,rootText);
        else
            write(os,"&nbsp;");
        write(os,"</td>");

        for (int i = 0 ; i < endTitleTDs.size() ; i++)
            write(os,endTitleTDs.elementAt(i));

        for (int i = 0 ; i < endTDs-endTitleTDs.size() ; i++)
        {
            write(os,"<td");
            if (tdAttributes != null)
            {
                write(os," ");
                write(os,tdAttributes);
            }
            write(os,">&nbsp;</td>");
        }
        write(os,"</tr>\n");
        if (sorted)
            root.sortSubFolder();
        subfolders = root.getSubFolder();
        for (int i = 0 ; i < subfolders.length ; i++)
        {
            FolderNode node = subfolders[i];
            next = false;
            if (i+1 < subfolders.length)
                next = true;

            // Rows go straight to the stream in the same depth-first order as getFolders, so no
            // full-page string is held in memory.
            recFolderOutput(os,node,max,endTDs,"",next);
        }

        return;
    }


    /**
     * stream version of recFolderOutput
     */
    private final void recFolderOutput(OutputStream os,
                                       FolderNode folder,
                                       int colspan,
                                       int endTDs,
                                 String anfang,
                                 boolean next) throws IOException
    {
        // Mirrors the string recursion but writes each fragment at once. Only the children's
        // indent prefix is still built in a StringBuffer, because it is reused for every child and
        // passed down.
        FolderNode[] subfolders;
        write(os,"<tr");
        if (trAttributes != null)
        {
            write(os," ");
            write(os,trAttributes);
        }

        write(os,">");
        write(os,anfang);
        write(os,"<td");
        if (tdAttributes != null)
        {
            write(os," ");
            write(os,tdAttributes);
        }

        write(os," width=\"1%\">");
        if (folder.getHREF() != null)
        {
            write(os,"<a href=\"");
            write(os,folder.getHREF());
            write(os,"\">");
        }
        if (!folder.isFolder())
        {
            if (next)
            {
                if (folder.getMiddleEntryImage() != null)
                {
                    write(os,"<img src=\"");
                    write(os,folder.getMiddleEntryImage());
                    write(os,"\" border=\"0\" align=\"absmiddle\">");
                }
            }
            else {
                if (folder.getEndEntryImage() != null)
                {
                    write(os,"<img src=\"");
                    write(os,folder.getEndEntryImage());
                    write(os,"\" border=\"0\" align=\"absmiddle\">");
                }
            }
        } else { // is a folder !
            if (next)
            {
                if (folder.hasSubFolder())
                {
                    if (folder.getMiddleFolderImageOpen() != null)
                    {
                        write(os,"<img src=\"");
                        write(os,folder.getMiddleFolderImageOpen());
                        write(os,"\" border=\"0\" align=\"absmiddle\">");
                    }
                } else {
                    if (folder.getMiddleFolderImageClosed() != null)
                    {
                        write(os,"<img src=\"");
                        write(os,folder.getMiddleFolderImageClosed());
                        write(os,"\" border=\"0\" align=\"absmiddle\">");
                    }
                }
            }
            else {
                if (folder.hasSubFolder())
                {
                    if (folder.getEndFolderImageOpen() != null)
                    {
                        write(os,"<img src=\"");
                        write(os,folder.getEndFolderImageOpen());
                        write(os,"\" border=\"0\" align=\"absmiddle\">");
                    }
                } else {
                    if (folder.getEndFolderImageClosed() != null)
                    {
                        write(os,"<img src=\"");
                        write(os,folder.getEndFolderImageClosed());
                        write(os,"\" border=\"0\" align=\"absmiddle\">");
                    }
                }
            }
        }

        if (folder.getHREF() != null)
        {
            write(os,"</a>");
        }

	write(os,"</td><td colspan=\"");
        write(os,String.valueOf(colspan));
        write(os,"\" align=\"left\"");
        if (folder.getTDAttributes() != null)
        {
            write(os," ");
            write(os,folder.getTDAttributes());
        }
        write(os,">");
	// String.valueOf turns a null entry text into the word null, matching what StringBuffer.append
	// does in the string version.
	write(os,String.valueOf(folder.getEntryText()));
        write(os,"</td>");

        String[] endTD = folder.getEndTDs();
        for (int i = 0 ; i < endTD.length ; i++)
            write(os,endTD[i]);

        // Pads to endTDs exactly as the string version does; the loop runs zero times when the
        // node already has endTDs or more end cells.
        for (int i = 0 ; i < endTDs-endTD.length ; i++)
        {
            write(os,"<td");
            if (tdAttributes != null)
            {
                write(os," ");
                write(os,tdAttributes);
            }
            write(os,">&nbsp;</td>");
        }

        write(os,"</tr>\n");
        if (folder.hasSubFolder())
        {
            // Inherited prefix plus one narrow cell holding the line image, the empty image or a
            // blank, chosen by whether this node has a later sibling.
            StringBuffer sb = new StringBuffer(anfang);
            sb.append("<td");
            if (tdAttributes != null)
            {
                sb.append(" ");
                sb.append(tdAttributes);
            }
            sb.append(" width=\"1%\">");

            if (next)
            {
                if (lineImage != null)
                {
                    sb.append("<img src=\"");
                    sb.append(lineImage);
                    sb.append("\" align=\"absmiddle\">");
                }
                else
                    sb.append("&nbsp;");
            } else {
                if (emptyImage != null)
                {
                    sb.append("<img src=\"");
                    sb.append(emptyImage);
                    sb.append("\" align=\"absmiddle\">");
                } else {
                    sb.append("&nbsp;");
                }
            }

            sb.append("</td>");
            if (sorted)
                folder.sortSubFolder();
            subfolders = folder.getSubFolder();
            for (int i = 0 ; i < subfolders.length ; i++)
            {
                FolderNode node = subfolders[i];

                // Each level trades one unit of colspan for the new indent cell, keeping the row
                // width equal to the header's.
                int subColspan = colspan-1;
                String prefix = sb.toString();
                boolean hasNext = false;
                if (i+1 < subfolders.length)
                    hasNext = true;

                recFolderOutput(os,node,subColspan,endTDs,prefix,hasNext);
            }
        }
        return;
    }

    /**
     * Writes layout two, where the whole tree column is one cell per row.
     */
    public void putFolders2(OutputStream os) throws IOException
    {
        // same output as getFolders2, written directly to the stream
        FolderNode[] subfolders;
        boolean next;

        if (root == null)
	    return;
        // Layout two has no colspan, so no depth is computed; only the trailing cell count is
        // sized.
        int endTDs = Math.max(endTitleTDs.size(),maxEndTDs(root));

        write(os,"<tr");
        if (trAttributes != null)
        {
            write(os," ");
            write(os,trAttributes);
        }
        write(os,"><td");
        if (tdAttributes != null)
        {
            write(os," ");
            write(os,tdAttributes);
        }

        // Root image (or a blank) and root text share this one cell, which is the column every
        // node row later fills with prefix, icon and text.
        write(os," valign=\"bottom\">");

        if (rootImage != null) {
            write(os,"<img src=\"");
            write(os,rootImage);
            write(os,"\" align=\"absmiddle\">");
	}
        else {
            write(os,"&nbsp;");
        }

        if (rootText != null)
            write(os,rootText);
        else
            write(os,"&nbsp;");
        write(os,"</td>");

        for (int i = 0 ; i < endTitleTDs.size() ; i++)
            write(os,endTitleTDs.elementAt(i));

        for (int i = 0 ; i < endTDs-endTitleTDs.size() ; i++)
        {
            write(os,"<td");
            if (tdAttributes != null)
            {
                write(os," ");
                write(os,tdAttributes);
            }
            write(os,">&nbsp;</td>");
        }
        write(os,"</tr>\n");
        if (sorted)
            root.sortSubFolder();
        subfolders = root.getSubFolder();
        for (int i = 0 ; i < subfolders.length ; i++)
        {
            FolderNode node = subfolders[i];
            next = false;
            if (i+1 < subfolders.length)
                next = true;

            // Top-level children start with an empty prefix; next again separates the last child
            // from its earlier siblings.
            recFolderOutput2(os,node,endTDs,"",next);
        }

        return;
    }


    /**
     * stream version of recFolderOutput2
     */
    private final void recFolderOutput2(OutputStream os,
                                       FolderNode folder,
                                       int endTDs,
                                 String anfang,
                                 boolean next) throws IOException
    {
        // One cell holds the inherited prefix images, the optional linked icon and the entry text,
        // followed by the end cells. The node's own getTDAttributes is not read in this layout.
        FolderNode[] subfolders;
        write(os,"<tr");
        if (trAttributes != null)
        {
            write(os," ");
            write(os,trAttributes);
        }

        write(os,">");
	write(os,"<td");
        if (tdAttributes != null)
        {
            write(os," ");
            write(os,tdAttributes);
        }
        write(os,">");

        // The prefix is placed inside the cell, so indentation is a run of inline images rather
        // than separate columns.
        write(os,anfang);

        if (folder.getHREF() != null)
        {
            write(os,"<a href=\"");
            write(os,folder.getHREF());
            write(os,"\">");
        }
        if (!folder.isFolder())
        {
            if (next)
            {
                if (folder.getMiddleEntryImage() != null)
                {
                    write(os,"<img src=\"");
                    write(os,folder.getMiddleEntryImage());
                    write(os,"\" border=\"0\" align=\"absmiddle\">");
                }
            }
            else {
                if (folder.getEndEntryImage() != null)
                {
                    write(os,"<img src=\"");
                    write(os,folder.getEndEntryImage());
                    write(os,"\" border=\"0\" align=\"absmiddle\">");
                }
            }
        } else { // is a folder !
            if (next)
            {
                if (folder.hasSubFolder())
                {
                    if (folder.getMiddleFolderImageOpen() != null)
                    {
                        write(os,"<img src=\"");
                        write(os,folder.getMiddleFolderImageOpen());
                        write(os,"\" border=\"0\" align=\"absmiddle\">");
                    }
                } else {
                    if (folder.getMiddleFolderImageClosed() != null)
                    {
                        write(os,"<img src=\"");
                        write(os,folder.getMiddleFolderImageClosed());
                        write(os,"\" border=\"0\" align=\"absmiddle\">");
                    }
                }
            }
            else {
                if (folder.hasSubFolder())
                {
                    if (folder.getEndFolderImageOpen() != null)
                    {
                        write(os,"<img src=\"");
                        write(os,folder.getEndFolderImageOpen());
                        write(os,"\" border=\"0\" align=\"absmiddle\">");
                    }
                } else {
                    if (folder.getEndFolderImageClosed() != null)
                    {
                        write(os,"<img src=\"");
                        write(os,folder.getEndFolderImageClosed());
                        write(os,"\" border=\"0\" align=\"absmiddle\">");
                    }
                }
            }
        }

        if (folder.getHREF() != null)
        {
            write(os,"</a>");
        }


	// Text follows the closing link tag directly, so only the icon is clickable; a null text is
	// written as null.
	write(os,String.valueOf(folder.getEntryText()));

	write(os,"</td>");


        String[] endTD = folder.getEndTDs();
        for (int i = 0 ; i < endTD.length ; i++)
            write(os,endTD[i]);

        // Blank cells bring this row up to endTDs trailing cells; a row already at or above that
        // count gets none.
        for (int i = 0 ; i < endTDs-endTD.length ; i++)
        {
            write(os,"<td");
            if (tdAttributes != null)
            {
                write(os," ");
                write(os,tdAttributes);
            }
            write(os,">&nbsp;</td>");
        }

        write(os,"</tr>\n");
        if (folder.hasSubFolder())
        {
            // Children's prefix: one more inline image, the line image if this node has a later
            // sibling, otherwise the empty image; a blank space where that image is unset.
            StringBuffer sb = new StringBuffer(anfang);

            if (next)
            {
                if (lineImage != null)
                {
                    sb.append("<img src=\"").append(lineImage).append("\" align=\"absmiddle\">");
                }
                else
                    sb.append("&nbsp;");
            } else {
                if (emptyImage != null)
                {
                    sb.append("<img src=\"").append(emptyImage).append("\" align=\"absmiddle\">");
                }
                else
                    sb.append("&nbsp;");
            }


            if (sorted)
                folder.sortSubFolder();
            subfolders = folder.getSubFolder();
            // All children receive the same prefix; only hasNext differs, true for every child
            // except the last.
            for (int i = 0 ; i < subfolders.length ; i++)
            {
                FolderNode node = subfolders[i];

                String prefix = sb.toString();
                boolean hasNext = false;
                if (i+1 < subfolders.length)
                    hasNext = true;

                recFolderOutput2(os,node,endTDs,prefix,hasNext);
            }
        }
        return;
    }



    /**
     * Builds layout two as a string. It returns an empty string when no root is set, and otherwise
     * a header row followed by one row per node.
     */
    public String getFolders2()
    {
        StringBuffer sb = new StringBuffer();
        FolderNode[] subfolders;
        boolean next;

        if (root == null)
            return sb.toString();

        // Only the trailing cell count is needed here, since no cell uses a depth-based colspan.
        int endTDs = Math.max(endTitleTDs.size(),maxEndTDs(root));

        sb.append("<tr");
        if (trAttributes != null)
        {
            sb.append(" ");
            sb.append(trAttributes);
        }
        sb.append("><td");
        if (tdAttributes != null)
        {
            sb.append(" ");
            sb.append(tdAttributes);
        }

        // No width attribute here, unlike layout one, because the single cell holds the whole
        // indented tree column.
        sb.append(" valign=\"bottom\">");

        if (rootImage != null) {
	    sb.append("<img src=\"");
	    sb.append(rootImage);
	    sb.append("\" align=\"absmiddle\">");
	}
        else {
            sb.append("&nbsp;");
        }
       // Root text directly follows the root image in the same cell; a missing text becomes a
       // non-breaking space.
       if (rootText != null)
            sb.append(rootText);
        else
            sb.append("&nbsp;");
        sb.append("</td>");

        for (int i = 0 ; i < endTitleTDs.size() ; i++)
            sb.append(endTitleTDs.elementAt(i));

        for (int i = 0 ; i < endTDs-endTitleTDs.size() ; i++)
        {
            sb.append("<td");
            if (tdAttributes != null)
            {
                sb.append(" ");
                sb.append(tdAttributes);
            }
            sb.append(">&nbsp;</td>");
        }
        sb.append("</tr>\n");
        if (sorted)
            root.sortSubFolder();
        subfolders = root.getSubFolder();
        for (int i = 0 ; i < subfolders.length ; i++)
        {
            FolderNode node = subfolders[i];
            next = false;
            if (i+1 < subfolders.length)
                next = true;

            // Each top-level subtree is rendered to its own string and appended in child order.
            sb.append(recFolderOutput2(node,endTDs,"",next));
        }

        return sb.toString();
    }


    /**
     * Returns one layout-two row for this node followed by the rows of its subtree, with anfang
     * holding the inline indent images inherited from ancestors.
     */
    private final String recFolderOutput2(FolderNode folder,
                                 int endTDs,
                                 String anfang,
                                 boolean next)
    {
        StringBuffer sb = new StringBuffer();
        FolderNode[] subfolders;

        sb.append("<tr");
        if (trAttributes != null)
        {
            sb.append(" ");
            sb.append(trAttributes);
        }

        sb.append(">");
	sb.append("<td");
        if (tdAttributes != null)
        {
            sb.append(" ");
            sb.append(tdAttributes);
        }
        sb.append(">");

        // Ancestor indent images come first inside the cell, before the icon.
        sb.append(anfang);

        if (folder.getHREF() != null)
        {
            sb.append("<a href=\"");
            sb.append(folder.getHREF());
            sb.append("\">");
        }
        if (!folder.isFolder())
        {
            if (next)
            {
                if (folder.getMiddleEntryImage() != null)
                {
                    sb.append("<img src=\"");
                    sb.append(folder.getMiddleEntryImage());
                    sb.append("\" border=\"0\" align=\"absmiddle\">");
                }
            }
            else {
                if (folder.getEndEntryImage() != null)
                {
                    sb.append("<img src=\"");
                    sb.append(folder.getEndEntryImage());
                    sb.append("\" border=\"0\" align=\"absmiddle\">");
                }
            }
        } else { // is a folder !
            if (next)
            {
                if (folder.hasSubFolder())
                {
                    if (folder.getMiddleFolderImageOpen() != null)
                    {
                        sb.append("<img src=\"");
                        sb.append(folder.getMiddleFolderImageOpen());
                        sb.append("\" border=\"0\" align=\"absmiddle\">");
                    }
                } else {
                    if (folder.getMiddleFolderImageClosed() != null)
                    {
                        sb.append("<img src=\"");
                        sb.append(folder.getMiddleFolderImageClosed());
                        sb.append("\" border=\"0\" align=\"absmiddle\">");
                    }
                }
            }
            else {
                if (folder.hasSubFolder())
                {
                    if (folder.getEndFolderImageOpen() != null)
                    {
                        sb.append("<img src=\"");
                        sb.append(folder.getEndFolderImageOpen());
                        sb.append("\" border=\"0\" align=\"absmiddle\">");
                    }
                } else {
                    if (folder.getEndFolderImageClosed() != null)
                    {
                        sb.append("<img src=\"");
                        sb.append(folder.getEndFolderImageClosed());
                        sb.append("\" border=\"0\" align=\"absmiddle\">");
                    }
                }
            }
        }

        if (folder.getHREF() != null)
        {
            sb.append("</a>");
        }


	// Entry text is appended unescaped after the link closes; a null text becomes the word null.
	sb.append(folder.getEntryText());

        sb.append("</td>");

        String[] endTD = folder.getEndTDs();
        for (int i = 0 ; i < endTD.length ; i++)
            sb.append(endTD[i]);

        // Trailing blanks make up the difference between endTDs and this node's own end cells, if
        // any is left.
        for (int i = 0 ; i < endTDs-endTD.length ; i++)
        {
            sb.append("<td");
            if (tdAttributes != null)
            {
                sb.append(" ");
                sb.append(tdAttributes);
            }
            sb.append(">&nbsp;</td>");
        }

        sb.append("</tr>\n");
        if (folder.hasSubFolder())
        {
            // One image (a blank space where it is unset) per ancestor level accumulates in this
            // prefix. For example, a node three levels deep carries two indent images before its icon.
            StringBuffer anfangsb = new StringBuffer(anfang);

            if (next)
            {
                if (lineImage != null)
                {
                    anfangsb.append("<img src=\"").append(lineImage).append("\" align=\"absmiddle\">");
                }
                else
                    anfangsb.append("&nbsp;");
            } else {
                if (emptyImage != null)
                {
                    anfangsb.append("<img src=\"").append(emptyImage).append("\" align=\"absmiddle\">");
                }
                else
                    anfangsb.append("&nbsp;");
            }


            if (sorted)
                folder.sortSubFolder();
            subfolders = folder.getSubFolder();
            for (int i = 0 ; i < subfolders.length ; i++)
            {
                FolderNode node = subfolders[i];

                // The same accumulated prefix is given to every child, so siblings line up; only
                // the last child gets hasNext false.
                String prefix = anfangsb.toString();
                boolean hasNext = false;
                if (i+1 < subfolders.length)
                    hasNext = true;

                sb.append(recFolderOutput2(node,endTDs,prefix,hasNext));
            }
        }
        return sb.toString();
    }



private final void write(OutputStream os,String text) throws IOException
{
// Encodes each fragment explicitly as UTF-8 rather than the platform default, so both stream
// renderers give the same bytes on any machine; nothing is flushed or closed here.
os.write(text.getBytes("UTF-8"));
}
}
