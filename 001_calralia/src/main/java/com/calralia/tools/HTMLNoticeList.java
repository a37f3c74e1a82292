/*
 * Renders a paged, sortable list of notes tied to one sid value (vkn) and visible to one user, by
 * filling a template whose tags are resolved through replace. putNoticePage parses the template,
 * and each tag it meets calls back into replace with the nasObject. Paging and sorting values come
 * from request parameters and are read lazily and cached in fields, with -1 or null meaning not
 * yet read. A single scrollable result set in rs is shared: the hnlliste tag advances it row by
 * row while the row templates are parsed, and the per-row tags read columns from whatever row it
 * is on. isLinked is a standalone check for whether any note exists for a given sid.
 */
package com.calralia.tools;

import com.calralia.thread.nasObject;
import com.calralia.tools.date.FormatDate;
import com.calralia.tools.file.TagFillerAdapter;
import com.calralia.tools.file.TemplateParser;
import com.calralia.tools.html.HTMLTools;
import com.calralia.tools.tag.TagConvert;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;

/**
 * The Class HTMLNoticeList.
 */
public class HTMLNoticeList extends TagFillerAdapter {

    /**
     * The Constant maxEntries.
     */
    private static final int maxEntries = 100;
    
    /**
     * User Name.
     */
    private String user;
    
    /**
     * The vkn.
     */
    private String vkn;
    
    /**
     * Error string.
     */
    private String error = null;
    
    /**
     * Result set.
     */
    private ResultSet rs;
    
    /**
     * Number of entries.
     */
    private int rows = -1;
    
    /**
     * Entries per site.
     */
    private int numEntries = -1;
    
    /**
     * Entries to be skipped.
     */
    private int skipEntries = -1;
    
    /**
     * The string to sort after.
     */
    private String sort = null;
    
    /**
     * HTML String of the buttons.
     */
    private String htmlbuttons = null;
    
    /**
     * HTML String of the errors.
     */
    private String htmlerrors = null;
    
    /**
     * Template Parser object.
     */
    private TemplateParser tp = null;

    /**
     * Adds the additional buttons.
     * 
     * @param html
     *            the html string
     */
    public void addAdditionalButtons(final String html) {
        this.htmlbuttons = html;
    }

    /**
     * Gets the error.
     * 
     * @return the error
     */
    public String getError() {
        return this.error;
    }

    /**
     * Gets the data.
     * 
     * @param no
     *            the nas-object no
     * 
     * @return the data
     */
    public boolean getData(final nasObject no) {
        boolean retbol = false;
        // Rows are kept when group_right is 'a', or when it is 's' and user_right matches this
        // user. The ORDER BY text is always one of the fixed clauses from getSQLSort, never the
        // raw request value.
        final String sql = "select intfield01, created_from, field01, field02, creating_date from prg_notes "
                + "where sid like ?"
                + " and (group_right like 'a' or "
                + "(group_right like 's' and user_right like ?"
                + ")) "
                + getSQLSort(no);
        try {
            // A scroll-insensitive cursor is needed because getNumOfNotices calls rs.last() to
            // count the rows.
            final PreparedStatement stmt = no.con.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            stmt.setString(1, this.vkn);
            stmt.setString(2, this.user);
            // Caps every query, and so the counted total, at 100 rows; with 10 per page, at most
            // 10 pages can exist.
            stmt.setMaxRows(maxEntries);
            this.rs = stmt.executeQuery();

            // Reached only when the query ran, so a true result means rs holds a fresh cursor
            // before the first row.
            retbol = true;
        } catch (final SQLException se) {
            System.out
                    .println("Error while reading notice entries from database.");
            System.out.println(se.getMessage());
            // Stores the text no.getCode returns for this code so callers can show it through
            // getError.
            this.error = no.getCode("hnh001");
        }
        return retbol;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#finalize()
     */
    @Override
    protected void finalize() {
        try {
            // The statement is taken from the result set before closing it, because it cannot be
            // fetched afterwards.
            final Statement stmt = this.rs.getStatement();
            this.rs.close();
            stmt.close();
        } catch (final SQLException se) {
            System.out.println("HTMLLinkSite: Error while closing resultset.");
        }
    }

    /**
     * Gets the sQL sort.
     * 
     * @param no
     *            the nas object no
     * 
     * @return the sQL sort
     */
    private String getSQLSort(final nasObject no) {
        // An unknown or missing criterion falls back to this clause; "createdasc" maps to the
        // upper-case variant below instead.
        String retval = "order by created_from asc";
        final String crit = getSorting(no);
        if (crit.equals("titleasc")) {
            retval = "order by upper(field01) asc";
        } else if (crit.equals("titledesc")) {
            retval = "order by upper(field01) desc";
        } else if (crit.equals("createdasc")) {
            retval = "order by upper(created_from) asc";
        } else if (crit.equals("createddesc")) {
            retval = "order by upper(created_from) desc";
        } else if (crit.equals("beschrasc")) {
            retval = "order by upper(field02) asc";
        } else if (crit.equals("beschrdesc")) {
            retval = "order by upper(field02) desc";
        } else if (crit.equals("dateasc")) {
            retval = "order by creating_date asc";
        } else if (crit.equals("datedesc")) {
            retval = "order by creating_date desc";
        }
        return retval;
    }

    /**
     * Gets the sorting.
     * 
     * @param no
     *            the nasObject no
     * 
     * @return the sorting
     */
    private String getSorting(final nasObject no) {
        // The criterion is read once and cached, so every query and the hnlsort tag in one page
        // use the same value.
        if (this.sort != null) {
            return this.sort;
        }

        // Without an hnlsort parameter the list sorts by creator, ascending.
        if (no.user.containsKey("hnlsort")) {
            this.sort = (String) no.user.get("hnlsort");
        } else {
            this.sort = "createdasc";
        }
        return this.sort;
    }

    /**
     * Gets the num of notices.
     * 
     * @param no
     *            the nasObject no
     * 
     * @return the num of notices
     */
    public int getNumOfNotices(final nasObject no) {
        // The count is cached after the first call; -1 means not yet counted.
        if (this.rows != -1) {
            return this.rows;
        }

        // If the query fails, rows becomes 0 and rs stays null, so the block below is skipped.
        if (this.rs == null) {
            if (!getData(no)) {
                this.rows = 0;
            }
        }

        if (this.rs != null) {
            try {
                // Jumping to the last row gives the count as its row number; for example 37
                // matching notes put the cursor on row 37.
                this.rs.last();
                this.rows = this.rs.getRow();
                // Closing the statement also closes this result set, so the query is run again to
                // give rs a fresh cursor before the first row for the listing.
                this.rs.getStatement().close();
                getData(no);
            } catch (final SQLException se) {
                System.out
                        .println("Error while determining number of notice entries.");
                System.out.println(se.getMessage());
                this.rows = 0;
                this.error = no.getCode("hnl001");
            }
        }
        return this.rows;
    }

    /**
     * Gets the act site.
     * 
     * @param no
     *            the nasObject no
     * 
     * @return the act site
     */
    private int getActSite(final nasObject no) {
        // The current page is derived from the corrected skip count and the page size.
        return HTMLTools.getActSite(getSkipEntries(no), getEntriesOnSite(no));
    }

    /**
     * Gets the skip entries.
     * 
     * @param no
     *            the nasObject no
     * 
     * @return the skip entries
     */
    private int getSkipEntries(final nasObject no) {
        if (this.skipEntries != -1) {
            return this.skipEntries;
        }

        if (no.user.containsKey("hnlskipentries")) {
            try {
                this.skipEntries = Integer
                        .parseInt((String) no.user.get("hnlskipentries"));
            } catch (final NumberFormatException nfe) {
                System.out
                        .println("Error while parsing value of hnlskipentries.");
                System.out.println(nfe.getMessage());
                this.error = no.getCode("hnl002");
                // A parse failure leaves the field at -1, so it always falls back to 0 here.
                if (this.skipEntries == -1) {
                    this.skipEntries = 0;
                }
            }
        } else {
            // Without the parameter the list starts at the first entry.
            this.skipEntries = 0;
        }

        // Korrektheit des Wertes überprüfen...
        this.skipEntries = HTMLTools.correctSkipEntries(this.skipEntries,
                getEntriesOnSite(no), getNumOfNotices(no));

        // By now the value has been passed through HTMLTools.correctSkipEntries together with the
        // page size and the total count; getNumOfNotices may have run the query for the first time
        // on the way.
        return this.skipEntries;
    }

    /**
     * Gets the total sites.
     * 
     * @param no
     *            the nasObject no
     * 
     * @return the total sites
     */
    private int getTotalSites(final nasObject no) {
        // Both the count and the page size are cached after their first lookup, so repeated tags
        // cost no further queries.
        return HTMLTools.getTotalSites(getNumOfNotices(no),
                getEntriesOnSite(no));
    }

    /**
     * Gets the entries on site.
     * 
     * @param no
     *            the nasObject no
     * 
     * @return the entries on site
     */
    private int getEntriesOnSite(final nasObject no) {
        if (this.numEntries != -1) {
            return this.numEntries;
        }

        // A missing or non-numeric parameter gives a default page size of 10.
        if (no.user.containsKey("hnlentriesonsite")) {
            try {
                this.numEntries = Integer.parseInt((String) no.user
                        .get("hnlentriesonsite"));
            } catch (final NumberFormatException nfe) {
                System.out
                        .println("Error while parsing value of hnlentriesonsite.");
                System.out.println(nfe.getMessage());
                if (this.numEntries == -1) {
                    // As with the skip count, a failed parse leaves -1, so the default always
                    // applies.
                    this.numEntries = 10;
                }
            }
        } else {
            this.numEntries = 10;
        }

        return this.numEntries;
    }

    /**
     * Shows the errors.
     * 
     * @param html
     *            the html String errors
     */
    public void showErrors(final String html) {
        this.htmlerrors = html;
    }

    /**
     * Put notice page.
     * 
     * @param f
     *            the file
     * @param no
     *            the nasObject no
     */
    public void putNoticePage(final nasObject no, final File f) {
        try {
            // The template is read and written as UTF-8, and output goes straight to no.out.
            this.tp = new TemplateParser("UTF-8", "UTF-8", f, no.out);
            // Repeat blocks must be read before parsing, because the hnlliste tag fetches them by
            // name during the parse.
            this.tp.readRepeats();
            // Parsing calls replace for each tag, passing no as the data object.
            this.tp.parse(this, no);
            this.tp.close();
        } catch (final IOException ie) {
            System.out.println("Error while reading notice template!");
            System.out.println(ie.getMessage());
        }
    }

    /**
     * {@inheritDoc}
     * 
     * @see
     * com.calralia.tools.file.TagFillerAdapter#replace(java.lang.String,
     *      java.lang.Object)
     */
    public String replace(final String tag, final Object data) {
        // Every call casts data to nasObject; putNoticePage always passes one.
        final nasObject no = (nasObject) data;
        final StringBuffer sb = new StringBuffer();

        if (tag.equals("hnlactsite")) {
            sb.append(String.valueOf(getActSite(no)));
        } else if (tag.equals("hnltotsites")) {
            sb.append(String.valueOf(getTotalSites(no)));
        } else if (tag.equals("hnladdbuttons")) {
            if (this.htmlbuttons != null) {
                sb.append(this.htmlbuttons);
            }
        } else if (tag.equals("hnlerrors")) {
            if (this.htmlerrors != null) {
                sb.append(this.htmlerrors);
            }
        } else if (tag.equals("hnllistlink")) {
            // Builds the page navigation that writes new skip values into the "hnlskipentries"
            // field of the first form.
            sb.append(HTMLTools.getHTMLIndexString("forms[0]",
                    "hnlskipentries", nasObject.imgDir + "preview.png",
                    nasObject.imgDir + "next.png", "|",
                    getSkipEntries(no), getEntriesOnSite(no),
                    getNumOfNotices(no)));
        } else if (tag.equals("hnlnewurl")) {
            // The vkn and SITE values are passed through removeSpecialTags before they go into the
            // link; the session id is written as it is.
            sb.append(no.getUrl());
            sb.append("?sessionID=");
            sb.append(no.user.get("NAS_ID"));
            sb.append("&NAS_ID=");
            sb.append(no.user.get("NAS_ID"));
            sb.append("&SITE=notice/notice_newedit&vkn=");
            sb.append(TagConvert.removeSpecialTags(String.valueOf(no.user.get("vkn"))));
            sb.append("&BACKSITE=");
            sb.append(TagConvert.removeSpecialTags(String.valueOf(no.user.get("SITE"))));
        } else if (tag.equals("hnlnumnotices")) {
            sb.append(String.valueOf(getNumOfNotices(no)));
        } else if (tag.startsWith("hnlentriesonsite")) {
            try {
                // The row selection is built from the cached page size, labelled with the
                // "entries" code text.
                sb.append(HTMLTools.getRowSelection(getEntriesOnSite(no),
                        no.getCode("entries")));
            } catch (final NumberFormatException nfe) {
                System.out.println("Error while parsing hnlentriesonsite.");
                System.out.println(nfe.getMessage());
            }
        } else if (tag.equals("hnlsort")) {
            sb.append(TagConvert.removeSpecialTags(String.valueOf(getSorting(no))));
        } else if (tag.equals("hnlskipentries")) {
            sb.append(String.valueOf(getSkipEntries(no)));
        } else if (tag.equals("hnlliste")) {
            try {
                // Calling getSkipEntries first also sets numEntries and loads rs, which the lines
                // below read directly.
                int count = getSkipEntries(no);

                // Überspringen, die übersprungen werden sollen
                while ((count > 0) && this.rs.next()) {
                    count--;
                }

                // Ausgeben, was ausgegeben werden soll
                count = this.numEntries;
                // row toggles between 1 and 2 so entries alternate between the two repeat
                // templates, for striped rows.
                int row = 1;

                // With skip 20 and page size 10, the loop above consumed rows 1 to 20 and this one
                // shows rows 21 to 30, or fewer if the result ends first.
                while (this.rs.next() && (count > 0)) {
                    if (row == 1) {
                        // Parsing a repeat block calls replace again, so the row tags below read
                        // columns from the row rs is on now.
                        Iterator it = this.tp.getRepeat("hnllistrow1").iterator();
                        while (it.hasNext()) {
                            try {
                                this.tp.parse(this, (String) it.next(), no);
                            } catch (final IOException ie) {
                                System.out.println("Error while reading notice template!");
                                System.out.println(ie.getMessage());
                            }
                        }
                        // Switches to the second template for the next row.
                        row = 2;
                    } else if (row == 2) {
                        Iterator it = this.tp.getRepeat("hnllistrow2").iterator();
                        while (it.hasNext()) {
                            try {
                                this.tp.parse(this, (String) it.next(), no);
                            } catch (final IOException ie) {
                                System.out.println("Error while reading notice template!");
                                System.out.println(ie.getMessage());
                            }
                        }
                        row = 1;
                    }
                    count--;
                }
            } catch (final SQLException se) {
                System.out.println("Error while outputting notes.");
                System.out.println(se.getMessage());
            }
        } else if (tag.equals("hnlersteller")) {
            try {
                // Column 2 is created_from, the note's creator.
                sb.append(TagConvert.removeSpecialTags(this.rs.getString(2)));
            } catch (final SQLException se) {
                System.out.println("Error while outputting creator of note.");
                System.out.println(se.getMessage());
            }
        } else if (tag.equals("hnlerstelltam")) {
            try {
                final FormatDate fd = new FormatDate(no.getLanguage()
                        .toLowerCase(), no.getLanguage().toUpperCase());

                // Column 5 is creating_date, formatted for the language taken from the request,
                // lower-cased and upper-cased for the two FormatDate arguments.
                sb.append(fd.formatDateFromPostgres(this.rs.getTimestamp(5),
                        false));
            } catch (final SQLException se) {
                System.out
                        .println("Error while outputting creation date of note.");
                System.out.println(se.getMessage());
            }
        } else if (tag.equals("hnltitel")) {
            try {
                sb.append(TagConvert.removeSpecialTags(this.rs.getString(3)));
            } catch (final SQLException se) {
                System.out.println("Error while outputting title of note.");
                System.out.println(se.getMessage());
            }
        } else if (tag.equals("hnlbeschreibung")) {
            try {
                String beschreibung = this.rs.getString(4);
                // Long descriptions are cut to 37 characters plus "...", so the shown text never
                // exceeds 40 characters; a 41-character text becomes 37 + 3.
                if (beschreibung.length() > 40) {
                    beschreibung = beschreibung.substring(0, 37) + "...";
                }
                sb.append(TagConvert.removeSpecialTags(beschreibung));
            } catch (final SQLException se) {
                System.out
                        .println("Error while outputting description of note.");
                System.out.println(se.getMessage());
            }
        } else if (tag.equals("hnlediturl")) {
            try {
                sb.append(no.getUrl());
                sb.append("?sessionID=");
                sb.append(no.user.get("NAS_ID"));
                sb.append("&NAS_ID=");
                sb.append(no.user.get("NAS_ID"));
                sb.append("&SITE=notice/notice_show&vkn=");
                sb.append(TagConvert.removeSpecialTags(String.valueOf(no.user.get("vkn"))));
                sb.append("&BACKSITE=");
                sb.append(TagConvert.removeSpecialTags(String.valueOf(no.user.get("SITE"))));
                sb.append("&noticevkn=");
                // Column 1, intfield01, identifies the note the edit link opens.
                sb.append(this.rs.getInt(1));
            } catch (final SQLException se) {
                System.out
                        .println("Error while outputting intfield01 of note.");
                System.out.println(se.getMessage());
            }
        } else {
            // Unknown tag: output its name in brackets.
            sb.append("[" + tag + "]");
        }

        // Tags whose branch appends nothing, or fails, give an empty string.
        return sb.toString();
    }

    /**
     * Checks if is linked.
     * 
     * @param con
     *            the database connection to be used
     * @param vkn
     *            the vkn of the object created by the module needing this
     *            info if someone is linked
     * 
     * @return true, if is linked
     * 
     * @throws SQLException
     *             the sQL exception
     */
    public static boolean isLinked(final Connection con, final long vkn)
            throws SQLException {
        // Only existence is checked: the sid pattern is the vkn number written as a string.
        final PreparedStatement ps = con
                .prepareStatement("SELECT intfield01 FROM "
                        + "prg_notes WHERE sid like ?");
        ps.setString(1, String.valueOf(vkn));
        // At most one row is needed, since the answer only depends on whether one exists.
        ps.setMaxRows(1);
        final ResultSet rs = ps.executeQuery();

        // True when at least one note matches; the result set and statement are closed before
        // returning.
        final boolean retval = rs.next();

        rs.close();
        ps.close();

        return retval;
    }

    /**
     * Instantiates a new hTML notice list.
     * 
     * @param user
     *            the user
     * @param vkn
     *            the vkn
     */
    public HTMLNoticeList(final String user, final String vkn) {
        // Only the user and vkn are stored here; the query runs later, on the first call that
        // needs the result set.
        super();
        this.user = user;
        this.vkn = vkn;
    }

}
