package com.calralia.tools.sql;

import com.calralia.thread.nasObject;
import com.calralia.tools.RightsHandle;
import com.calralia.tools.conf.GlobalConfig;
import com.calralia.tools.html.HTMLTools;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Provide extra functionality when working with
 * <code>java.sql.ResultSet</code>s.
 * @see <code>java.sql.ResultSet</code>
 */
public class NasResultSet {
    /**
     * Database connection used
     */
    private Connection dataBaseConnection;

    /**
     * Returns a Resultset for a statement or a group of statements.
     * @param sqlQuery SQL Query string.
     */
    public ResultSet getResultSet(String sqlQuery) throws java.sql.SQLException {
        // Scroll-insensitive so that absolute() and last() work on the result.
        return this.dataBaseConnection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY).executeQuery(sqlQuery);
    }

    /**
     * Returns a <code>ResultSet</code> for a statement or a group of
     * statements.
     * @param sqlQuery SQL Query string.
     * @param maxCount maximum number of elements in the returned
     * <code>java.sql.ResultSet</code> if maxCount > 0.
     */
    public ResultSet getResultSet(String sqlQuery, int maxCount) throws java.sql.SQLException {
        // A maxCount of 0 or less means no row limit.
        if(maxCount <= 0) return this.dataBaseConnection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY).executeQuery(sqlQuery);
        else {
            Statement st = this.dataBaseConnection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            st.setMaxRows(maxCount);
            return st.executeQuery(sqlQuery);
        }
    }

    /**
     * Returns a <code>ResultSet</code> for a statement or a group of
     * statements.
     * @param sqlQuery SQL Query string.
     * @param firstResult Start at this position of the result set.
     * @param resultLength Length of the result set.
     */
    public ResultSet getResultSet(String sqlQuery, int firstResult, int resultLength) throws java.sql.SQLException {
        // firstResult is 1-based. Example: firstResult 11, resultLength 10 gives firstResult 10
        // and a limit of 20 rows; the cursor sits on row 10, so next() yields rows 11 to 20.
        ResultSet rs = null;
        // Position the cursor on the row before the first wanted one.
        firstResult--;
        // Values of 1 or below leave the cursor before the first row.
        if(firstResult < 0) firstResult = 0;
        int resultNumber = resultLength + firstResult;
        // Catch illegal parameters
        if(firstResult >= resultNumber) return this.dataBaseConnection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY).executeQuery(sqlQuery);
        else {
            Statement st = this.dataBaseConnection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            st.setMaxRows(resultNumber);
            rs = st.executeQuery(sqlQuery);
            if(firstResult > 0) rs.absolute(firstResult);
            return rs;
        }
    }

    /**
     * Creates a string index for DBResultSets, that displays:<br>
     * |&lt;&lt;&nbsp;&nbsp; 1 | 2 | 3 | 4 &nbsp;&nbsp;&gt;&gt;|<br>
     * All actual results will have a URL attached, that contains the
     * position within the resultset.
     * @param numberOfResults The entire number of results.
     * @param maxRows The max count of results for this resultset.
     * @param url The URL to be attached to the site parts.
     * @param site The site variable
     * @param target The target window pf the links.
     * @param lang The language string.
     * @param resultSetName Name of the current resultset
     * @param delimeter For example: "&nbsp;|&nbsp;".
     * @param maxOnSite The maximum of objects to display on a page.
     * @param act The current position within the resultset.
     * @param leftImg The image URL
     * @param rightImg The image ULR
     */
    public String getHTMLIndexString(int numberOfResults, int maxRows, String url, String site, String target, String lang, String resultSetName, String delimeter, int maxOnSite, int act, String leftImg, String rightImg) {
        // Shifted act marks the end of the current page. Example: maxOnSite 10, act 20 gives 30,
        // and page 3 is shown in bold.
        StringBuffer sb = new StringBuffer();
        int previous;
        act += maxOnSite;
        // maxRows caps the count only when it is positive and smaller.
        if(maxRows < numberOfResults && maxRows > 0) numberOfResults = maxRows;
        if(target.trim().length() != 0) target = new StringBuffer(" target=\"").append(target).append('"').toString();
        // Same as the unshifted act >= maxOnSite, which holds on any page after the first; the
        // previous link then carries the unshifted act.
        if((act - maxOnSite) >= maxOnSite) {
            sb.append(new StringBuffer("<a href=\"").append(url).append("&SITE=").append(site).append("&NAS_PREV=").append(resultSetName).append("&SPO_ResultSet_Counter").append(resultSetName).append(lang).append('/').append(site).append('=').toString());
            previous = act - maxOnSite;
            if(previous < 0) previous = 0;
            sb.append(new StringBuffer().append(previous).append('"').append(target).append('>').toString());
        }
        sb.append(new StringBuffer("<img src=\"").append(leftImg).append("\" border=\"0\" align=\"absmiddle\">").toString());
        if((act - maxOnSite) >= maxOnSite) sb.append("</a>");
        sb.append("&nbsp;&nbsp;");
        // Pages shown run from 5 below to 5 above the value for act, clipped to 1 and to the value
        // for numberOfResults.
        for(int i = Math.max(1, HTMLTools.getTotalSites(act, maxOnSite) - 5); i <= Math.min(HTMLTools.getTotalSites(numberOfResults, maxOnSite), HTMLTools.getTotalSites(act, maxOnSite) + 5); i++) {
            // Page links carry i*maxOnSite, the shifted value of that page.
            if(act == (maxOnSite * i)) sb.append("<b>");
            else sb.append(new StringBuffer("<a href=\"").append(url).append("&SITE=").append(site).append("&NAS_PREV=").append(resultSetName).append("&SPO_ResultSet_Counter").append(resultSetName).append(lang).append('/').append(site).append('=').append((i*maxOnSite)).append('"').append(target).append('>').toString());
            sb.append(i);
            if(act == (maxOnSite * i)) sb.append("</b>");
                else sb.append("</a>");
            sb.append(delimeter);
        }
        // Drops the delimiter written after the last page number.
        sb.delete(sb.length() - (delimeter.length()), sb.length());
        sb.append("&nbsp;&nbsp;");
        // Does the next site exist?
        if(act < numberOfResults) {
            sb.append(new StringBuffer("<a href=\"").append(url).append("&SITE=").append(site).append("&NAS_PREV=").append(resultSetName).append("&SPO_ResultSet_Counter").append(resultSetName).append(lang).append('/').append(site).append('=').toString());
            previous = act + maxOnSite;
            sb.append(new StringBuffer().append(previous).append('"').append(target).append('>').toString());
        }
        sb.append(new StringBuffer("<img src=\"").append(rightImg).append("\" border=\"0\" align=\"absmiddle\">").toString());
        if(act < numberOfResults) sb.append("</a>");
        return sb.toString();
    }

    /**
     * Get string array of the site position of the cursor, where the first element
     * is the actual, and the second element of the array shows the total quantity of
     * sites avaiable for that resultset.
     * @param numberOfResults Number of entire results of a ResultSet.
     * @param maxRows Number of results that can be added to the maximum.
     * @param maxOnSite Maxium of objects on a site.
     * @param act The current position of the resultset pointing to a site.
     */
    public String[] getSitePosition(int numberOfResults, int maxRows, int maxOnSite, int act) {
        String[] retVal = new String[2];
        // Here any nonzero maxRows below the total caps it.
        if(maxRows != 0 && maxRows < numberOfResults) numberOfResults = maxRows;
        int siteNumber = 1;
        retVal[0] = String.valueOf(siteNumber);
        retVal[1] = String.valueOf(siteNumber);
        // Does it make sense to cut the resultset?
        if(numberOfResults >  maxOnSite) {
            for(int offset = 0; offset < numberOfResults; offset += maxOnSite) {
                int end = offset + maxOnSite;
                if(act == offset) retVal[0] = String.valueOf(siteNumber);
                siteNumber++;
            }
            retVal[1] = String.valueOf(siteNumber - 1);
            return retVal;
        } else return retVal;
    }

    /**
     * Get the total number of entries in a <code>ResultSet</code>.
     * @param sqlQuery SQL Query string.
     */
    public int getResultSetCount(String sqlQuery) throws java.sql.SQLException {
        Statement st = this.dataBaseConnection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        ResultSet rs = (st.executeQuery(sqlQuery));
        int retval = 0;
        // On an empty result last() finds no row and getRow() gives 0.
        rs.last();
        retval = rs.getRow();
        rs.close();
        st.close();
        return retval;
    }

    /**
     * Get the total number of entries in a <code>ResultSet</code>.
     * @param rs A ResultSet.
     */
    public int getResultSetCount(ResultSet rs) throws java.sql.SQLException {
        int retval = 0;
        int oldPosition = rs.getRow();
        rs.last();
        retval = rs.getRow();
        rs.absolute(oldPosition);
        return retval;
    }

    /**
     * Check if the user is allowed to edit this object.
     * @param uniqueID the objects unique ID
     * @param table database table name
     * @param userName User name of the logged in and identified user.
     * @param groups Groups the user is a member in (syntax for usage in IN()
     * statement).
     */
    public boolean isUserAllowedToEdit(String uniqueID, String table, String userName, String groups) throws SQLException {
        // table and groups go into the SQL text as given; groups must already be a comma-separated
        // IN list. Rows with no user or group right allow anyone to edit.
        String sqlQuery = new StringBuffer("select oid from ").append(table).append(" where (((user_right like ?) AND (object_id = ?)) OR ((group_right IN (").append(groups).append(")) AND (object_id = ?)) OR ((object_id = ?) AND ((user_right IS NULL) AND (group_right IS NULL))))").toString();
        PreparedStatement st = this.dataBaseConnection.prepareStatement(sqlQuery);
        // Matched with LIKE, so % and _ in userName act as wildcards.
        st.setString(1, userName);
        st.setString(2, uniqueID);
        // All three object_id placeholders take the same ID.
        st.setString(3, uniqueID);
        st.setString(4, uniqueID);
        ResultSet rs = st.executeQuery();
        boolean retVal = false;
        if(rs.next()) retVal = true;
        rs.close();
        st.close();
        return retVal;
    }

    /**
     * Check if the user is allowed to visit this site.
     * @param uniqueID the objects unique ID
     * @param baseTable database table name of the object table
     * @param rightTable database table name of rights associations
     * @param no the nasObject
     * @return a nasObject
     */
    public nasObject canUserVisitSite(String uniqueID, String baseTable, String rightTable, nasObject no) {
        // Both a denial and a failed check send the user to the language's logout site and end the
        // session; the same object is returned either way.
        try {
            if(RightsHandle.hasAccess(no.con, baseTable, rightTable, uniqueID, (String) no.global.get("NAS_USER"), (String) no.global.get("memberingroups")))
                return no;
            else {
                no.site = new StringBuffer().append(no.getLanguage()).append("/logout").toString();
                no.user.put("NAS_END_SESSION", "true");
            }
        } catch(SQLException sqle) {
            System.out.println(new StringBuffer("!SQL-ERR! NasResultSet/canUserVisitSite -> Error while checking rights in site check--> ").append(sqle).toString());
            // a failed check is no permission
            no.site = new StringBuffer().append(no.getLanguage()).append("/logout").toString();
            no.user.put("NAS_END_SESSION", "true");
        } // try
        return no;
    }

    /**
     * Check if the user is member of a group.
     * @param uniqueID the objects unique ID
     * @param table database table name
     * @param userName User name of the logged in and identified user.
     */
    public boolean isUserMember(String uniqueID, String table, String userName) throws SQLException {
        String sqlQuery = new StringBuffer("SELECT member_uid FROM ").append(table).append(" WHERE ((member_uid LIKE ?) AND (object_id = ?))").toString();
        PreparedStatement st = this.dataBaseConnection.prepareStatement(sqlQuery);
        st.setString(1, userName);
        st.setString(2, uniqueID);
        ResultSet rs = st.executeQuery();
        boolean retVal = false;
        if(rs.next()) retVal = true;
        rs.close();
        st.close();
        return retVal;
    }

    /**
     * Check if the user is owner of an object.
     * @param uniqueID the objects unique ID
     * @param table database table name
     * @param userName User name of the logged in and identified user.
     */
    public boolean isUserObjectOwner(String uniqueID, String table, String userName) throws SQLException{
        String sqlQuery = new StringBuffer("SELECT user_right FROM ").append(table).append(" WHERE ((user_right LIKE ?) AND (object_id = ?))").toString();
        PreparedStatement st = this.dataBaseConnection.prepareStatement(sqlQuery);
        st.setString(1, userName);
        st.setString(2, uniqueID);
        ResultSet rs = st.executeQuery();
        boolean retVal = false;
        if(rs.next()) retVal = true;
        rs.close();
        st.close();
        return retVal;
    }

    /**
     * Get the next value of a multi database sequence table.
     */
    public String getNextSequenceNumber(String sequence) throws SQLException {
        // The query text comes from GlobalConfig; null is returned when it yields no row.
        Statement st = this.dataBaseConnection.createStatement();
        ResultSet rs = st.executeQuery(GlobalConfig.getSequenceString(sequence));
        String retVal = null;
        if(rs.next()) retVal = rs.getString(1);
        rs.close();
        st.close();
        return retVal;
    }

    /**
     * The connection is used as given; nothing in this class closes it.
     */
    public NasResultSet(Connection dataBaseConnection) {
        this.dataBaseConnection = dataBaseConnection;
    }
}
