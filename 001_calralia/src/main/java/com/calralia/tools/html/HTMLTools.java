/*
 * Static helpers that turn row counts and a skip offset into HTML paging controls, plus an A–Z
 * letter bar and a rows-per-page option list. getTotalSites and getActSite map offsets to 1-based
 * page numbers. Both index builders use them to pick a window of up to numOfIndexes pages on each
 * side of the current one, emit previous and next image links, and join the page links with a
 * delimiter. getHTMLIndexString makes its links set a form field by javascript and submit the
 * form, while getHTMLUrlIndexString appends the offset to a URL. The public static fields are
 * shared settings read on every call, so changing them affects all later output.
 */
package com.calralia.tools.html;

import com.calralia.tools.conf.GlobalConfig;
import com.calralia.tools.tag.TagConvert;

public class HTMLTools {

    /**
     * Pages shown on each side of the current one; with 5, at most 11 page numbers appear. It is
     * public and mutable, so a change applies to every later call of both index builders.
     */
    public static int numOfIndexes = 5;

    // don't instantiate
    private HTMLTools() {
    }


    /**
     * Ceiling division for positive rows: 45 rows at 10 per page gives (44/10)+1 = 5. Zero rows
     * gives (-1/10)+1 = 1, since Java integer division truncates toward zero, so at least one page
     * is reported.
     */
    public static int getTotalSites(int numRows, int numEntriesOnPage) {
        if (numEntriesOnPage == 0) {
            return 1;
        } else {
            return ((numRows - 1) / numEntriesOnPage) + 1;
        }
    }

    /**
     * Gives the 1-based page holding the first shown row; offsets that are not on a page start
     * round down, so skip 25 at 10 per page is also page 3.
     */
    public static int getActSite(int skipEntries, int numEntriesOnPage) {
        if (numEntriesOnPage == 0) {
            return 1;
        }
        // Skip 20 with 10 per page gives page 3.
        return (skipEntries / numEntriesOnPage) + 1;
    }

    public static int correctSkipEntries(int skipEntries, int numEntriesOnPage, int numRows) {
        // Rounds to the nearest page start, then caps at the start of the last page. Example:
        // skip 17, 10 per page, 45 rows gives 20, capped to 40 only if above. Zero
        // numEntriesOnPage makes the cap divide by zero.
        float site = (float)skipEntries / (float)numEntriesOnPage;
        // Math.round rounds halves up: skip 15 at 10 per page gives 1.5, rounded to 2, so 20.
        int retint = Math.round(site) * numEntriesOnPage;
        // Start of the last page: 45 rows at 10 per page gives 40; zero rows gives 0.
        int max = ((numRows - 1) / numEntriesOnPage) * numEntriesOnPage;
        if (retint > max)
            retint = max;
        return retint;
    }

    public static String getHTMLIndexString(String formname, String skipname, String prevImage, String nextImage,
        String delimiter, int skipEntries, int numEntriesOnPage, int numRows) {
        StringBuffer sb = new StringBuffer();

        // These JavaScript expressions reach the form and its skip field through
        // document.<formname>, so formname must be the form's name and skipname a field inside it;
        // both go into the script text as given.
        String form = "document." + formname;
        String skipfield = "document." + formname + "." + skipname + ".value";

        if (skipEntries > 0) {
            sb.append("<a href=\"javascript:");
            sb.append(skipfield);
            sb.append("='");
            // Clamped at 0 so that skip 5 at 10 per page jumps back to 0, not -5.
            int previous = skipEntries - numEntriesOnPage;
            if (previous < 0) {
                previous = 0;
            }
            sb.append(previous);
            sb.append("';");
            sb.append(form);
            sb.append(".submit();\">");
        }

        sb.append("<img src=\"");
        sb.append(prevImage);
        sb.append("\" border=\"0\" align=\"middle\">");

        if (skipEntries > 0) {
            sb.append("</a>");
        }

        sb.append(" ");

        int start = sb.length();
        // Window example: skip 20, 10 per page, 200 rows gives current page 3, so i runs from
        // max(1, -2) = 1 to min(20, 8) = 8.
        for (int i = Math.max(1, getActSite(skipEntries, numEntriesOnPage) - numOfIndexes), n = Math.min(getTotalSites(
            numRows, numEntriesOnPage), getActSite(skipEntries, numEntriesOnPage) + numOfIndexes); i <= n; i++) {
            // The current page is bold and unlinked only when skipEntries sits exactly on its
            // start; an offset like 25 matches no page, so every number becomes a link.
            if (skipEntries == (numEntriesOnPage * (i - 1))) {
                sb.append("<b>");
            } else {
                sb.append("<a href=\"javascript:");
                sb.append(skipfield);
                sb.append("='");
                sb.append((i - 1) * numEntriesOnPage);
                sb.append("';");
                sb.append(form);
                sb.append(".submit();\">");
            }
            sb.append(i);
            if (skipEntries == (numEntriesOnPage * (i - 1))) {
                sb.append("</b>");
            } else {
                sb.append("</a>");
            }
            sb.append(" ");
            sb.append(delimiter);
            sb.append(" ");
        }

        // Removes the trailing " " + delimiter left by the last index entry; a single space from
        // before that delimiter stays. If the loop ran zero times, there is nothing to remove.
        if (sb.length() > start)
            sb.delete(sb.length() - 1 - delimiter.length(), sb.length());

        // Next is linked only while rows remain after this page: skip 40, 10 per page, 45 rows
        // gives 50 < 45, false, so the next image shows without a link.
        if ((skipEntries + numEntriesOnPage) < numRows) {
            sb.append("<a href=\"javascript:");
            sb.append(skipfield);
            sb.append("='");
            int next = skipEntries + numEntriesOnPage;
            sb.append(next);
            sb.append("';");
            sb.append(form);
            sb.append(".submit();\">");
        }

        sb.append("<img src=\"");
        sb.append(nextImage);
        sb.append("\" border=\"0\" align=\"middle\">");

        if ((skipEntries + numEntriesOnPage) < numRows) {
            sb.append("</a>");
        }

        return sb.toString();
    }

    public static String getHTMLUrlIndexString(String url, String hrefClass, String skipname, String prevImage,
        String nextImage, String delimiter, int skipEntries, int numEntriesOnPage, int numRows) {
        StringBuffer sb = new StringBuffer();
        // A null prevImage drops the whole previous block, including its trailing space; a null
        // nextImage likewise drops the next block.
        if (prevImage != null) {
            if (skipEntries > 0) {
                // The offset is added as "&" + skipname + "=", so url must already carry a query
                // part for the result to be a valid address.
                sb.append("<a href=\"" + url);
                sb.append("&" + skipname + "=");
                int previous = skipEntries - numEntriesOnPage;
                if (previous < 0) {
                    previous = 0;
                }
                sb.append(previous);
                sb.append("\"");
                if (hrefClass != null)
                    sb.append(" class=\"" + hrefClass + "\"");
                sb.append(">");
            }

            sb.append("<img src=\"");
            sb.append(prevImage);
            sb.append("\" border=\"0\" align=\"middle\">");

            if (skipEntries > 0) {
                sb.append("</a>");
            }

            sb.append(" ");
        }
        int start = sb.length();
        for (int i = Math.max(1, getActSite(skipEntries, numEntriesOnPage) - numOfIndexes), n = Math.min(getTotalSites(
            numRows, numEntriesOnPage), getActSite(skipEntries, numEntriesOnPage) + numOfIndexes); i <= n; i++) {
            if (skipEntries == (numEntriesOnPage * (i - 1))) {
                sb.append("<b>");
            } else {
                sb.append("<a href=\"" + url + "&" + skipname + "=");
                sb.append((i - 1) * numEntriesOnPage);
                sb.append("\"");
                if (hrefClass != null)
                    sb.append(" class=\"" + hrefClass + "\"");
                sb.append(">");

            }
            sb.append(i);
            if (skipEntries == (numEntriesOnPage * (i - 1))) {
                sb.append("</b>");
            } else {
                sb.append("</a>");
            }
            // Unlike getHTMLIndexString, the delimiter is wrapped in bold here.
            sb.append(" <b>");
            sb.append(delimiter);
            sb.append("</b> ");
        }

        // Removes the trailing " <b>" + delimiter + "</b> " (8 fixed characters plus the
        // delimiter) from the last entry. With no loop entries there is nothing to remove.
        if (sb.length() > start)
            sb.delete(sb.length() - 8 - delimiter.length(), sb.length());
        if (nextImage != null) {
            // The numEntriesOnPage > 0 check matters: with a zero page size, skip + 0 < numRows
            // would be true and next would equal the current offset.
            if ((numEntriesOnPage > 0) && ((skipEntries + numEntriesOnPage) < numRows)) {

                sb.append("<a href=\"" + url);
                sb.append("&" + skipname + "=");
                int next = skipEntries + numEntriesOnPage;
                sb.append(next);
                sb.append("\"");
                if (hrefClass != null)
                    sb.append(" class=\"" + hrefClass + "\"");
                sb.append(">");
            }

            sb.append("<img src=\"");
            sb.append(nextImage);
            sb.append("\" border=\"0\" align=\"middle\">");

            if ((numEntriesOnPage > 0) && ((skipEntries + numEntriesOnPage) < numRows)) {
                sb.append("</a>");
            }
        }

        return sb.toString();
    }

    /**
     * The text for the inside of a '...' string of a script that stands in a double-quoted HTML
     * attribute, e.g. href="javascript:...value='text';": \ and ' escaped for the script, then
     * &amp; &lt; &gt; &quot; as entities for the attribute; "" for null.
     */
    public static String escapeScriptString(String text) {
        // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
        // not doubled again: a'b becomes a\'b, while a\b becomes a\\b.
        return TagConvert.removeSpecialTags(text == null ? null : text.replace("\\", "\\\\").replace("'", "\\'"));
    }

    /**
     * CSS classes for getHTMLABCString cells: start for the "all" cell, middle for A to Y, end for
     * Z. They are public and mutable, so a change is shared by every later call.
     */
    public static String tdclassstart = "td-address-box-green-start";

    public static String tdclassmid = "td-address-box-green-middle";

    public static String tdclassend = "td-address-box-green-end";

    /**
     * Class put on every link in the letter bar, the "all" link included.
     */
    public static String hrefclass = "address-box-green-link";


    public static String getHTMLABCString(String href, String allhref, String allname) {
        StringBuffer sb = new StringBuffer();

        sb.append("<table border=\"0\" width=\"100%\" cellpadding=\"5\" cellspacing=\"0\">\n");

        // One double-width column for the "all" link, then 26 equal columns, one per letter.
        sb.append("<colgroup>\n");
        sb.append("<col width=\"2*\">\n");
        for (char zeichen = 'A'; zeichen <= 'Z'; zeichen++) {
            sb.append("<col width=\"1*\">\n");
        }

        sb.append("</colgroup>\n");
        sb.append("<tr>\n");

        sb.append("<td class=\"");
        sb.append(tdclassstart);
        sb.append("\" align=\"center\">\n");

        sb.append("<a class=\"");
        sb.append(hrefclass);
        sb.append("\" target=\"_self\" href=\"");
        sb.append(allhref);
        sb.append("\">");
        sb.append(allname);
        sb.append("</a>\n");
        sb.append("</td>\n");

        // href must contain the 5-character placeholder [ABC]; without it indexOf returns -1 and
        // substring(0, -1) throws StringIndexOutOfBoundsException.
        int abcpos = href.indexOf("[ABC]");

        for (char zeichen = 'A'; zeichen <= 'Z'; zeichen++) {
            sb.append("<td class=\"");
            if (zeichen != 'Z') {
                sb.append(tdclassmid);
            } else {
                sb.append(tdclassend);
            }
            sb.append("\" align=\"center\">\n");

            sb.append("<a class=\"");
            sb.append(hrefclass);
            sb.append("\" target=\"_self\" href=\"");
            // Only the first [ABC] is replaced: "list?l=[ABC]" yields "list?l=A" for A, and abcpos
            // + 5 skips past the placeholder.
            sb.append(href.substring(0, abcpos));
            sb.append(zeichen);
            sb.append(href.substring(abcpos + 5));
            sb.append("\">");
            sb.append(zeichen);
            sb.append("</a>\n");
            sb.append("</td>\n");
        }

        sb.append("</tr>\n");
        sb.append("</table>\n");

        return sb.toString();
    }

    public static String getRowSelection(int selectedRows, String entryName) {

        int[] rows = { 10, 15, 20, 25, 50, 75, 100, 150 };
        try {
            // Config may replace the default sizes; any exception, such as a ClassCastException
            // when the value is not an int array, leaves the defaults in place.
            rows = (int[])GlobalConfig.getObjects("maxRowSelection");
        } catch(Exception e) {}

        // Returns only option elements; the caller supplies the enclosing select.
        StringBuffer retVal = new StringBuffer();
        for (int a = 0; a < rows.length; a++) {
            retVal.append("<option value=\"");
            retVal.append(rows[a]);
            retVal.append("\"");
            // If selectedRows matches no entry, no option is marked selected.
            if (rows[a] == selectedRows) {
                retVal.append(" selected");
            }
            retVal.append(">");
            retVal.append(rows[a]);
            retVal.append(" ");
            retVal.append(entryName);
            retVal.append("</option>");
        }
        return retVal.toString();
    }
}
