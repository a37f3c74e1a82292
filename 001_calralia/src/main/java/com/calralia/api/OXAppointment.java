/*
 * Maps calendar appointments between a key/value data map and the prg_dates tables, using the
 * generic row-and-field handling of OXCalendar. Reading starts with a query builder (createQuery,
 * createExtendedQuery or load). It sets the SQL and resolves a folder and its merged permissions
 * into oxfolderobject, oxfm and oclp. next() then turns the current result row into data entries,
 * adding recurrence exceptions, participants, resources and the alarm. save(), delete() and
 * saveConfirm() check the folder permissions and pass the work to CalendarEdit, CalendarDelete,
 * DeleteObjects and HTMLConfirmation; saveConfirm() needs a prior successful load() or save().
 */
package com.calralia.api;

import com.calralia.groupware.CalendarBase;
import com.calralia.groupware.CalendarDataObject;
import com.calralia.groupware.CalendarDelete;
import com.calralia.groupware.CalendarESearch;
import com.calralia.groupware.CalendarEdit;
import com.calralia.groupware.CalendarSql;
import com.calralia.groupware.ComfireConflictException;
import com.calralia.groupware.ComfireMandatoryException;
import com.calralia.groupware.DeleteObjects;
import com.calralia.groupware.InitWorker;
import com.calralia.groupware.ldap.Factory;
import com.calralia.groupware.ldap.ResourcesHandle;
import com.calralia.groupware.ldap.UserGroupHandle;
import com.calralia.server.ComfireConfig;
import com.calralia.server.ComfireLogger;
import com.calralia.server.OCLPermission;
import com.calralia.thread.nasObject;
import com.calralia.tools.HTMLConfirmation;
import com.calralia.tools.MailHandle;
import com.calralia.tools.OXFolderTools;
import com.calralia.tools.conf.GlobalConfig;
import com.calralia.tools.html.Participants;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Instances keep query, folder and permission state in fields between calls, so a query builder,
 * the row reads and the checks that follow it share one instance; reset() returns it to a plain
 * SELECT over prg_dates.
 */
public class OXAppointment extends OXCalendar {

    /**
     * Data keys. The two exception keys hold a comma-separated string in the row and are replaced
     * by Date arrays in next().
     */
    public final static String DELETE_EXCEPTIONS = "deleteexceptions";
    public final static String CHANGE_EXCEPTIONS = "changexceptions";
    public final static String FULL_TIME = "full_time";
    public final static String LOCATION = "location";
    public final static String SHOWN_AS = "shown_as";

    /**
     * Shown-as states. save() accepts only 1 through 4 and stores each as the text data followed
     * by the digit, so FREE is stored as data4.
     */
    public final static int RESERVED = 1;
    public final static int TEMPORARY = 2;
    public final static int ABSENT = 3;
    public final static int FREE = 4;

    /**
     * Placeholder folder id that load, save, delete and the query builders replace with the user's
     * standard calendar folder.
     */
    public final static int DEFAULTFOLDER = -1;

    /**
     * Selectors for getResources: RESOURCE reads the user_right column, RESOURCEGROUP the
     * group_right column.
     */
    protected final static int RESOURCE = 0;
    protected final static int RESOURCEGROUP = 1;

    /**
     * Base table of the default SELECT; getResources picks its resource table from this name.
     */
    protected final static String tablename = "prg_dates";

    /**
     * In this class only reset() touches these three flags.
     */
    protected boolean canread = false;
    protected boolean canwrite = false;
    protected boolean candelete = false;

    /**
     * Condition builder for the since-based queries; a new one is created on every type 1
     * createQuery.
     */
    protected CalendarSql csql = null;

    /**
     * Comma-joined column list built in the constructor; every SELECT of this class names these
     * columns in this order.
     */
    protected String sqlfields = null;

    /**
     * oxfolderobject is the pooled folder map and oxfm the folder object taken from it; both are
     * set together with oclp whenever a folder is resolved, and reset() nulls them.
     */
    protected Map oxfolderobject = null;
    protected Map oxfm = null;

    /**
     * Resource names of the current appointment; null until the first addParticipantResource, and
     * set back to null at the start of each row in next().
     */
    protected HashSet resources = null;

    /**
     * When true, next() looks up the folder and permissions of each row itself, because the
     * extended query without a folder fixes no single folder.
     */
    protected boolean getoclp = false;

    /**
     * Group membership text from the session's global map, passed to every permission merge and
     * public-folder condition.
     */
    protected String memberingroups = null;

    /**
     * Appointment editor used for inserts, updates, loading stored values and converting between
     * recurrence positions and dates.
     */
    protected CalendarEdit ce = null;

    /**
     * GMT timestamp text of the last since value, written by setSince.
     */
    private String since_string = null;

    /**
     * Last query set by the setDeleteQuery or setSimpleQuery variants.
     */
    private SearchQuery oxsearch = null;

    /**
     * The constructor throws OXPermissionException when the session lacks calendar rights, so no
     * instance exists without them.
     */
    public static OXAppointment createOXAppointment(Object internalobject) throws OXPermissionException {
        return new OXAppointment(internalobject);
    }

    /**
     * Reads the group memberships before reset(), so later permission merges have them.
     */
    protected void init() {
        memberingroups = (String) no.global.get("memberingroups");

        reset();
    }

    /**
     * Builds a type 1 query over the deleted-appointment tables for the user's standard calendar
     * folder, listing rows changed since the given time.
     */
    public void setDeleteQuery(Date since) throws Exception, OXPermissionException {
        oxsearch = new SearchQuery(true);
        oxsearch.set("since", since);
        oxsearch.set("type", "1");

        createQuery(oxsearch);
    }

    /**
     * Same query over deleted appointments, but for folder_id; createQuery resolves DEFAULTFOLDER.
     */
    public void setDeleteQuery(Date since, int folder_id) throws Exception, OXPermissionException {
        oxsearch = new SearchQuery(true);
        oxsearch.set("since", since);
        oxsearch.set("folder_id", new Integer(folder_id));
        oxsearch.set("type", "1");

        createQuery(oxsearch);
    }

    /**
     * Type 1 query for new and changed appointments since the given time, using the standard
     * calendar folder's permissions.
     */
    public void setSimpleQuery(Date since) throws Exception, OXConflictException, OXPermissionException {
        oxsearch = new SearchQuery();
        oxsearch.set("since", since);
        oxsearch.set("type", "1");

        createQuery(oxsearch);
    }

    /**
     * Sets the date while the calendar is in GMT and switches back to the default zone before
     * formatting with the database date-time pattern followed by :ss; the text goes to
     * since_string.
     */
    private void setSince(Date ds) throws Exception {
        CalendarBase cs = new CalendarBase();
        cs.setTimeZone("GMT");
        cs.setCalendar(ds);
        cs.setDefaultTimeZone();

        since_string = cs.getFormatedValue(GlobalConfig.getDateTimePattern("DATABASE") + ":ss");
    }

    /**
     * Type 1 query limited to folder_id, which may be DEFAULTFOLDER.
     */
    public void setSimpleQuery(Date since, int folder_id) throws Exception, OXConflictException, OXPermissionException {
        oxsearch = new SearchQuery();
        oxsearch.set("since", since);
        oxsearch.setFolderID(folder_id);
        oxsearch.set("type", "1");

        createQuery(oxsearch);
    }

    /**
     * Chooses the SQL from the query's type. 0, also used when no type is set, delegates to
     * createExtendedQuery; 1 builds a since-based condition through CalendarSql; any other value
     * keeps the SQL from earlier calls. For a delete query the SELECT and the member table switch
     * to the del_dates tables before the branch runs, so createExtendedQuery gets that table too.
     */
    public void createQuery(SearchQuery oxsearch) throws Exception, OXConflictException {

        int type = 0;

        String membertable = "prg_dates_members";

        SQL_Simple_Select = "SELECT " + sqlfields + " FROM prg_dates ";

        if (oxsearch.get("type") != null) {
            // The setters store the type as text, e.g. "1", which is parsed here; a non-numeric
            // value throws NumberFormatException.
            type = Integer.parseInt(oxsearch.get("type").toString());
        }

        // Must come after the default SELECT above, which it replaces.
        if (oxsearch.isDeleteQuery()) {
            SQL_Simple_Select = "SELECT " + sqlfields + " FROM del_dates ";

            membertable = "del_dates_members";
        }

        if (type == 0) {
            createExtendedQuery(oxsearch);

        } else if (type == 1) {

            // Both since-based branches use this entry for setSince and csql.setSince, so a type 1
            // query needs a since value.
            Date since = (Date) oxsearch.get("since");

            if (oxsearch.get("folder_id") == null) {
                csql = new CalendarSql();

                csql.setSubSelectTableName(membertable);

                setSince(since);
                csql.setSince(since.getTime());

                csql.setUser(no.getPUID());

                // Without a folder, the standard calendar folder only supplies the permissions in
                // oclp; the condition itself is built for the user alone.
                int folder_id = Integer.parseInt(OXFolderTools.getCalendarStandardFolder(no.getUser(), no.con));

                // -99 is the value the lookup gives when the user has no standard calendar folder,
                // as the message states.
                if (folder_id == -99) {
                    throw new OXConflictException("no default folder found");
                }

                oxfolderobject = InitWorker.oxfolderpool.requestOXFolderObject(no.global, "" + folder_id, no.con);

                oxfm = OXFolderTools.getOxFolderObjectFromMap(oxfolderobject);
                oclp = OXFolderTools.getMergedPermissionsFromMap(oxfolderobject, user, memberingroups, no.con);

                if (oxfm == null) {
                    throw new OXConflictException("folder not found");
                }

                SQL_Simple_Where = csql.getNEWCHANGEDAppointmentsWHERE().toString();
                setSQL(SQL_Simple_Select + " " + SQL_Simple_Where + " " + SQL_Simple_Order);

                // The folder is fixed for the whole result, so next() needs no per-row permission
                // lookup.
                getoclp = false;
            } else {
                // The entry must be an Integer, the form setFolderID stores.
                int folder_id = ((Integer) oxsearch.get("folder_id")).intValue();

                StringBuffer folderswhere = new StringBuffer();

                csql = new CalendarSql();

                csql.setSubSelectTableName(membertable);

                setSince(since);
                csql.setSince(since.getTime());

                csql.setUser(no.getPUID());

                if (folder_id == DEFAULTFOLDER) {
                    folder_id = Integer.parseInt(OXFolderTools.getCalendarStandardFolder(no.getUser(), no.con));

                    if (folder_id == -99) {
                        throw new OXConflictException("no default folder found");
                    }
                }

                // The resolved folder supplies oclp for the whole result.
                oxfolderobject = InitWorker.oxfolderpool.requestOXFolderObject(no.global, "" + folder_id, no.con);
                oxfm = OXFolderTools.getOxFolderObjectFromMap(oxfolderobject);
                oclp = OXFolderTools.getMergedPermissionsFromMap(oxfolderobject, user, memberingroups, no.con);

                if (oxfm == null) {
                    throw new OXConflictException("folder not found");
                }

                // The folder kind picks the condition: public folders by readability for the
                // user's groups, private folders by owner or sharing; any other kind clears the
                // SQL and fails.
                if (OXFolderTools.isFolderPublic(oxfm)) {
                    csql.setFolder("" + folder_id, memberingroups);

                    SQL_Simple_Where = csql.getReadablePublicFolderAppointmentsWHERE().toString();

                    setSQL(SQL_Simple_Select + " " + SQL_Simple_Where + " " + SQL_Simple_Order);

                } else if (OXFolderTools.isFolderPrivate(oxfm)) {
                    // A SHARE_USER sees another user's private folder, so the condition is built
                    // for the folder owner instead of the session user.
                    if (oclp.getRole() == OXFolder.Permission.SHARE_USER) {
                        // map the folder owner to the user whose appointments are listed
                        String new_owner = OXFolderTools.getOwner(oxfm);
                        csql.setUser(mapOwnerToPUID(new_owner));

                        // setFolder gets the requested folder id with the groups, so the condition
                        // covers that folder.
                        csql.setFolder("" + folder_id, memberingroups);
                        SQL_Simple_Where = csql.getNEWCHANGEDSharedAppointmentsWHERE().toString();

                        setSQL(SQL_Simple_Select + " " + SQL_Simple_Where + " " + SQL_Simple_Order);

                    } else {
                        csql.setFolder("" + folder_id, memberingroups);
                        SQL_Simple_Where = csql.getNEWCHANGEDPrivateSpecificFolderAppointmentsWHERE().toString();

                        setSQL(SQL_Simple_Select + " " + SQL_Simple_Where + " " + SQL_Simple_Order);
                    }
                } else {
                    // The SQL is cleared before throwing, so no earlier statement stays set on
                    // this instance.
                    setSQL(null);
                    throw new OXConflictException("unknown folder");
                }

                getoclp = false;
            }
        } else {
            oxsearch = null;
        }
    }

    /**
     * Builds a search over pattern, subfolders, folder, date range, participants and resources by
     * filling a key map. CalendarESearch turns that map into the WHERE text. The LDAP handles
     * opened for participant lookups are closed in finally whether or not the build succeeds.
     */
    protected void createExtendedQuery(SearchQuery oxsearch) throws Exception {

        UserGroupHandle ugh = null;
        ResourcesHandle rh = null;

        try {

            CalendarDataObject cdo = new CalendarDataObject();
            CalendarBase cb = new CalendarBase();

            ugh = Factory.newUserGroupHandle(no.getLDAP());
            rh = Factory.newResourcesHandle(no.getLDAP());

            // pc is built over cdo's member map and resolves names through the two LDAP handles;
            // that member map is merged into extmap after the names are added.
            Participants pc = new Participants(cdo.getMembers(), no, ugh, rh);

            HashMap extmap = new HashMap();

            if (oxsearch.getSearchPattern() != null) {
                extmap.put("search-pattern", oxsearch.getSearchPattern());
            }

            if (oxsearch.getSubfolderSearch()) {
                extmap.put("search-subfolders", "yes");
            } else {
                extmap.put("search-subfolders", "no");
            }

            // Without a folder, the search runs over a fixed selected-folder value, and getoclp
            // makes next() fetch permissions per row.
            if (oxsearch.get("folder_id") == null) {
                extmap.put("selected-folder", "00000001");

                getoclp = true;
            } else {
                int folder_id = ((Integer) oxsearch.get("folder_id")).intValue();

                if (folder_id == DEFAULTFOLDER) {
                    folder_id = Integer.parseInt(OXFolderTools.getCalendarStandardFolder(no.getUser(), no.con));
                }

                extmap.put("selected-folder", "" + folder_id);

                oxfolderobject = InitWorker.oxfolderpool.requestOXFolderObject(no.global, "" + folder_id, no.con);
                oxfm = OXFolderTools.getOxFolderObjectFromMap(oxfolderobject);
                oclp = OXFolderTools.getMergedPermissionsFromMap(oxfolderobject, user, memberingroups, no.con);
            }

            // Range bounds use the database date pattern, not the date-time pattern used for since
            // values.
            if (oxsearch.get("start_date") != null) {
                cb.setCalendar((Date) oxsearch.get("start_date"));
                extmap.put("search-begin", cb.getFormatedValue(GlobalConfig.getDatePattern("DATABASE")));
            }

            if (oxsearch.get("end_date") != null) {
                cb.setCalendar((Date) oxsearch.get("end_date"));
                extmap.put("search-end", cb.getFormatedValue(GlobalConfig.getDatePattern("DATABASE")));
            }

            Iterator it = oxsearch.getParticipants();

            while (it.hasNext()) {
                pc.addParticipant(it.next().toString());
            }

            it = oxsearch.getResources();

            while (it.hasNext()) {
                pc.addResource(it.next().toString());
            }

            // Merging after both loops makes the added participants and resources part of the
            // search keys.
            extmap.putAll(cdo.getMembers());

            CalendarESearch esearch = new CalendarESearch();

            esearch.init(no);

            // createSQL's condition is prefixed with WHERE and wrapped in the stored SELECT and
            // ORDER BY parts.
            SQL_Simple_Where = " WHERE " + esearch.createSQL(extmap, true);
            setSQL(SQL_Simple_Select + " " + SQL_Simple_Where + " " + SQL_Simple_Order);
        } finally {
            if (ugh != null) {
                ugh.close();
            }

            if (rh != null) {
                rh.close();
            }
        }
    }

    /**
     * Resolves a uid to its PUID through a fresh LDAP handle. Any failure is printed and yields an
     * empty string instead of an exception.
     */
    private String mapOwnerToPUID(String uid) {
        try {
            UserGroupHandle ugh = Factory.newUserGroupHandle(no.getLDAP());
            Participants p = new Participants(new HashMap(), no, ugh, null);
            String puid = p.getPUIDWithUID(uid);
            ugh.close();
            return puid;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Loads one appointment by object_id. It confirms the appointment is in the given folder, or
     * finds its folder, then sets a SELECT on intfield01, resolves that folder's permissions and
     * fetches the row. Without object_id it throws OXMandatoryFieldException.
     */
    public void load() throws Exception, OXConflictException, OXPermissionException {
        int object_id = 0;
        int folder_id = 0;

        if (data.get("object_id") != null) {
            try {
                object_id = ((Integer) data.get("object_id")).intValue();
            } catch (NumberFormatException nfexc) {
                throw new OXConflictException("object_id is not an integer");
            }

            if (data.get("folder_id") != null) {
                if (!(data.get("folder_id") instanceof Integer)) {
                    throw new OXConflictException("folder_id is not an integer");
                }

                folder_id = ((Integer) data.get("folder_id")).intValue();

                if (folder_id == DEFAULTFOLDER) {
                    folder_id = Integer.parseInt(OXFolderTools.getCalendarStandardFolder(no.getUser(), no.con));

                    if (folder_id == -99) {
                        throw new OXConflictException("no default calendar folder");
                    }
                }

                // The folder, the default one too, must hold the object (as its folder or a
                // member's); its permissions are the ones applied.
                if (!OXFolderTools.existsObjectInCalendarFolder("" + object_id, "" + folder_id, con)) {
                    throw new OXConflictException("object not found");
                }
            } else { // keine fid angegeben
                // Without a folder id the folder is looked up from the appointment; -1 means no
                // folder holds it for this user.
                folder_id = OXFolderTools.getFolderFromAppointmentID("" + object_id, user, con);

                if (folder_id == -1) {
                    throw new OXConflictException("object not found");
                }
            }

            // intfield01 is the column the constructor pairs with object_id.
            setSQL(SQL_Simple_Select + " WHERE intfield01 = " + object_id);

            oxfolderobject = InitWorker.oxfolderpool.requestOXFolderObject(no.global, "" + folder_id, no.con);
            oxfm = OXFolderTools.getOxFolderObjectFromMap(oxfolderobject);
            oclp = OXFolderTools.getMergedPermissionsFromMap(oxfolderobject, user, memberingroups, no.con);
            // The folder fields are set before the row is fetched, because next(), which turns the
            // row into data, reads oclp and oxfm when it collects participants.
            getNext();

            get("object_id");

            // isload marks the instance as holding a stored appointment, which saveConfirm
            // requires.
            isload = true;

            getoclp = false;
        } else {
            throw new OXMandatoryFieldException("missing field: object_id");
        }
    }

    /**
     * Converts the current row into data entries by position: column i+1 belongs to
     * returnnames[i], the same order as sqlfields. It then adds recurrence details, exception
     * dates, participants, resources and the alarm. getdata makes the conversion run once per row
     * until it is cleared.
     */
    protected void next() throws OXConflictException, Exception {
        if (getdata) {
            return;
        }

        if (!executed) {
            getNext();
        }

        int folder_id = 0;
        int object_id = 0;
        int recurrence_id = 0;
        int recurrence_pos = 0;

        // Reached without a row only when the statement was not marked executed and no load
        // happened.
        if (!(executed) && !(isload)) {
            throw new OXConflictException("object not loaded");
        }

        // Participant and resource sets start empty for every row, so the participants flag below
        // covers this row only.
        users = null;
        resources = null;

        for (int i = 0; i < returnnames.length; i++) {
            if (returnnames[i].equals("object_id")) {
                object_id = rs.getInt(i + 1);
                data.put(returnnames[i], new Integer(object_id));
            } else if (returnnames[i].equals(SHOWN_AS)) {
                // A value of data3, for example, yields 3 (ABSENT); a null column leaves shown_as
                // unset, so getShownAs returns 0.
                if (rs.getString(i + 1) != null) {
                    // stored as "data" followed by the status digit
                    int shown_as = Integer.parseInt((rs.getString(i + 1).substring(4, 5)));
                    data.put(SHOWN_AS, new Integer(shown_as));
                }
            } else if (returnnames[i].equals("attachment_flag")) {
                // Any non-zero value counts as having attachments.
                if (rs.getInt(i + 1) == 0) {
                    data.put("attachment_flag", new Boolean(false));
                } else {
                    data.put("attachment_flag", new Boolean(true));
                }
            } else if (returnnames[i].equals("creation_time")) {
                data.put(returnnames[i], rs.getTimestamp(i + 1));
            } else if (returnnames[i].equals("last_modified")) {
                data.put(returnnames[i], rs.getTimestamp(i + 1));
            } else if (returnnames[i].equals("start_date")) {
                data.put(returnnames[i], rs.getTimestamp(i + 1));
            } else if (returnnames[i].equals("end_date")) {
                data.put(returnnames[i], rs.getTimestamp(i + 1));
            } else if (returnnames[i].equals("folder_id")) {
                folder_id = rs.getInt(i + 1);
                data.put(returnnames[i], new Integer(folder_id));
            } else if (returnnames[i].equals("recurrence_position")) {
                recurrence_pos = rs.getInt(i + 1);
                data.put(returnnames[i], new Integer(recurrence_pos));
            } else if (returnnames[i].equals("recurrence_id")) {
                recurrence_id = rs.getInt(i + 1);
                data.put(returnnames[i], new Integer(recurrence_id));
            } else if (returnnames[i].equals(FULL_TIME)) {
                // Only presence matters: any non-null value means full-time, null means not.
                if (rs.getString(i + 1) == null) {
                    data.put(FULL_TIME, new Boolean(false));
                } else {
                    data.put(FULL_TIME, new Boolean(true));
                }
            } else if (returnnames[i].equals("private")) {
                // This is the group_right column: s marks a private appointment, any other text a
                // normal one, and null leaves the key unset.
                if (rs.getString(i + 1) != null) {
                    if (rs.getString(i + 1).equals("s")) {
                        data.put("private", new Boolean(true));
                    } else {
                        data.put("private", new Boolean(false));
                    }
                }
            } else {
                data.put(returnnames[i], rs.getObject(i + 1));
            }
        }

        // A row with a recurrence id and position 0 is the series itself and gets its recurrence
        // pattern; single appointments and individual occurrences report recurrence_type 0.
        if (recurrence_id > 0 && recurrence_pos == 0) {
            data = getRecurringInformation(data);
        } else {
            data.put("recurrence_type", new Integer(0));
        }

        try {
            // Each exception list is a comma-separated string of tokens, and ce converts each
            // token to epoch milliseconds; two tokens, for instance, give a Date array of length
            // two. The array replaces the string, and the exception getters cast it to Date[].
            if (data.get(CHANGE_EXCEPTIONS) != null) {

                StringTokenizer st = new StringTokenizer(data.get(CHANGE_EXCEPTIONS).toString(), ",");

                Date[] exc = new Date[st.countTokens()];

                int idx = 0;

                while (st.hasMoreTokens()) {
                    long l = Long.parseLong(ce.getDateFromSequencePosition(no, "" + object_id, st.nextToken(), true));

                    Date d = new Date(l);

                    exc[idx] = d;
                    idx++;
                }

                data.put(CHANGE_EXCEPTIONS, exc);
            }

            if (data.get(DELETE_EXCEPTIONS) != null) {

                StringTokenizer st = new StringTokenizer(data.get(DELETE_EXCEPTIONS).toString(), ",");

                Date[] exc = new Date[st.countTokens()];

                int idx = 0;

                while (st.hasMoreTokens()) {
                    long l = Long.parseLong(ce.getDateFromSequencePosition(no, "" + object_id, st.nextToken(), true));

                    Date d = new Date(l);

                    exc[idx] = d;
                    idx++;
                }

                data.put(DELETE_EXCEPTIONS, exc);
            }

        } catch (ComfireConflictException ccexc) {
            throw new OXConflictException(ccexc.getMessage());
        } catch (ComfireMandatoryException cmexc) {
            throw new OXConflictException(cmexc.getMessage());
        }

        // In the extended search without a folder each row may come from another folder, so its
        // folder and permissions are looked up here.
        if (getoclp) {
            folder_id = OXFolderTools.getFolderFromAppointmentID("" + object_id, user, con);
            oxfolderobject = InitWorker.oxfolderpool.requestOXFolderObject(no.global, "" + folder_id, no.con);
            oxfm = OXFolderTools.getOxFolderObjectFromMap(oxfolderobject);
            oclp = OXFolderTools.getMergedPermissionsFromMap(oxfolderobject, user, memberingroups, no.con);
        }

        // Members come from prg_dates_members, and resources from the user_right column of the
        // resource table.
        getParticipants(no, "prg_dates_members", "" + object_id);
        getResources(no, "prg_dates", "" + object_id, RESOURCE);

        // The alarm is the current user's notification value, 0 when none is stored.
        data.put("alarm", new Integer(getAlarm("" + object_id)));

        // participants is true when this row has at least one user or at least one resource.
        if (!(users == null && resources == null)) {
            data.put("participants", new Boolean(true));
        } else {
            data.put("participants", new Boolean(false));
        }

        // Set last, so a failure above leaves getdata false and the next call converts the row
        // again.
        getdata = true;
    }

    /**
     * Returns the Date array that next() builds from the stored list.
     */
    public Date[] getRecurrenceChangeExceptions() {
        return (Date[]) get(CHANGE_EXCEPTIONS);
    }

    public Date[] getRecurrenceDeleteExceptions() {
        return (Date[]) get(DELETE_EXCEPTIONS);
    }

    /**
     * Returns 0 for not set, outside the 1 to 4 range of the constants.
     */
    public int getShownAs() {
        if (isNull(SHOWN_AS)) {
            return 0;
        }

        return ((Integer) get(SHOWN_AS)).intValue();
    }

    /**
     * No range check here; save() rejects values outside RESERVED to FREE.
     */
    public void setShownAs(int shown_as) {
        set(SHOWN_AS, new Integer(shown_as));
    }

    /**
     * Returns false when the key is not set.
     */
    public boolean isFullTime() {
        if (isNull(FULL_TIME)) {
            return false;
        }

        return ((Boolean) get(FULL_TIME)).booleanValue();
    }

    public void setFullTime(boolean fulltime) {
        set(FULL_TIME, new Boolean(fulltime));
    }

    public String getLocation() {
        return (String) get(LOCATION);
    }

    public void setLocation(String location) {
        set(LOCATION, location);
    }

    /**
     * The search query is an inner class, so it is tied to this appointment instance.
     */
    public OXSearchQuery getSearchQuery() {
        return new SearchQuery();
    }

    /**
     * Returns an empty iterator instead of null when no resource has been added.
     */
    public Iterator getParticipantResources() {
        if (resources == null) {
            return (new HashSet()).iterator();
        }

        return resources.iterator();
    }

    /**
     * Names are kept in a set, so adding a name twice stores it once.
     */
    public void addParticipantResource(String name) {
        if (resources == null) {
            resources = new HashSet();
        }

        resources.add(name);
    }

    public void removeParticipantResource(String name) {
        if (resources != null) {
            resources.remove(name);
        }
    }

    /**
     * Inserts when data has no object_id and updates otherwise. It resolves the target folder,
     * decides whether an update is a move, and checks every modified field against the writable
     * fields. It then turns a recurrence date or position into the stored occurrence to edit and
     * copies data into a CalendarDataObject under the mapped column keys. Last, after the folder
     * permission checks, it calls ce.insertAppointment or ce.updateAppointment. start_date,
     * end_date and title are required, in that order.
     */
    public void save() throws OXConflictException, OXMandatoryFieldException, OXPermissionException, Exception {
        int object_id = 0;
        int folder_id = DEFAULTFOLDER;

        String action = "insert";
        // This local user shadows the field. owner stays the current user for inserts and becomes
        // the stored creator for updates.
        String user = null;
        String owner = null;
        String name = null;
        String value = null;
        String tmp = null;

        CalendarDataObject cdo = null;

        UserGroupHandle ugh = null;
        ResourcesHandle rh = null;

        Participants pc = null;

        boolean writeright = false;
        boolean readright = false;

        Iterator it = null;

        boolean move = false;

        String sequenceid = null;

        String sequence_position = null;
        String sequence_date_position = null;

        PreparedStatement pst = null;
        ResultSet rs = null;

        // Remembers the connection's auto-commit mode; the finally block rolls back and restores
        // auto-commit only when it was on at the start.
        boolean isac = true;

        try {
            isac = con.getAutoCommit();
            user = no.getUser();
            owner = user;
            cdo = new CalendarDataObject();
            // The two LDAP handles are closed in finally.
            ugh = Factory.newUserGroupHandle(no.getLDAP());
            rh = Factory.newResourcesHandle(no.getLDAP());
            pc = new Participants(cdo.getMembers(), no, ugh, rh);

            ce.cleanUser(no);

            if (data.get("object_id") != null) {
                if (!(data.get("object_id") instanceof Integer)) {
                    throw new OXConflictException("object_id is not an integer");
                } else {
                    object_id = ((Integer) data.get("object_id")).intValue();

                    action = "update";

                    // Loads the stored values into cdo, so an update starts from the existing
                    // appointment, including its creator.
                    ce.fillValuesForUpdate(no, cdo, "" + object_id);
                    owner = cdo.getData("rs1.prg_dates.created_from").toString();
                }
            }

            if (data.get("folder_id") != null) {
                if (!(data.get("folder_id") instanceof Integer)) {
                    throw new OXConflictException("folder_id is not an integer");
                } else {
                    folder_id = ((Integer) data.get("folder_id")).intValue();

                    if (folder_id == DEFAULTFOLDER) {
                        folder_id = Integer.parseInt(OXFolderTools.getCalendarStandardFolder(user, con));

                        if (folder_id == -99) {
                            throw new OXConflictException("no default calendar folder");
                        }
                    }

                    // If the object is not already in the given folder, the save is treated as a
                    // move. The create permission of the target folder is then checked instead of
                    // the edit permission there. For an insert, object_id is 0 and this flag is not
                    // consulted.
                    if (!OXFolderTools.existsObjectInCalendarFolder("" + object_id, "" + folder_id, con)) {
                        // neuer ordner
                        move = true;
                    }

                    // A move of a stored appointment also needs the right to change it in the
                    // folder it is in now, as an edit in place there would.
                    if (move && action.equals("update")) {
                        // writeright is computed only on this path, so it stays false for an
                        // insert or an update in place, where it is not read.
                        OCLPermission source = OXFolderTools.getMergedPermissionsFromMap(InitWorker.oxfolderpool.requestOXFolderObject(no.global, "" + OXFolderTools.getFolderFromAppointmentID("" + object_id, user, con), no.con), user, memberingroups, no.con);
                        writeright = source.canWriteAllObjects() || (source.canWriteOwnObjects() && owner.equals(user));
                    }

                    oxfolderobject = InitWorker.oxfolderpool.requestOXFolderObject(no.global, "" + folder_id, no.con);
                    oxfm = OXFolderTools.getOxFolderObjectFromMap(oxfolderobject);

                    // Only calendar folders are accepted as targets.
                    if (!OXFolderTools.isFolderCalendar(oxfm)) {
                        throw new OXConflictException("wrong folder type");
                    }
                }
            } else { // keine fid angegeben
                // An update may omit folder_id; its current folder is then found from the object
                // id.
                if (action.equals("insert")) {
                    throw new OXConflictException("missing field: folder_id");
                } else {
                    try {
                        folder_id = OXFolderTools.getFolderFromAppointmentID("" + object_id, user, con);

                        if (folder_id == -1) {
                            throw new OXConflictException("object not found");
                        }

                        oxfolderobject = InitWorker.oxfolderpool.requestOXFolderObject(no.global, "" + folder_id, no.con);
                        oxfm = OXFolderTools.getOxFolderObjectFromMap(oxfolderobject);
                    } catch (NumberFormatException nfexc) {
                        throw new OXConflictException("folder_id is not an integer");
                    }
                }
            }

            setFolderID(folder_id);

            oclp = OXFolderTools.getMergedPermissionsFromMap(oxfolderobject, user, memberingroups, no.con);

            int index = 0;

            // Each modified field must be writable; object_id and folder_id are always allowed.
            // All rejected names are collected before failing, so changing creation_time and
            // private gives no permission to write fields: creation_time,private.
            ArrayList writefields = getWriteableFields();
            boolean ok = false;

            StringBuffer sb_forbidden = new StringBuffer();

            it = modifiedfields.iterator();

            while (it.hasNext()) {
                name = it.next().toString();
                ok = false;

                // The loop does not stop on a match, but ok only ever turns true, so scanning on
                // changes nothing.
                for (index = 0; index < writefields.size(); index++) {
                    if (writefields.get(index).toString().equals(name)) {
                        ok = true;
                    } else if (name.equals("object_id")) {
                        ok = true;
                    } else if (name.equals("folder_id")) {
                        ok = true;
                    }
                }

                if (!(ok)) {
                    if (sb_forbidden.toString().length() > 0) {
                        sb_forbidden.append(",");
                    }

                    sb_forbidden.append(name);
                }
            }

            if (sb_forbidden.toString().length() > 0) {
                throw new OXPermissionException("no permission to write fields: " + sb_forbidden.toString());
            }

            if (action.equals("update")) {
                // intfield02 is the recurrence_id column; sequenceid stays null when no row
                // matches or the column is null.
                String sql = "SELECT intfield02 FROM prg_dates WHERE intfield01 = " + object_id;
                PreparedStatement ps_tmp = con.prepareStatement(sql);
                ResultSet rs_tmp = ps_tmp.executeQuery();

                if (rs_tmp.next()) {
                    sequenceid = rs_tmp.getString(1);
                }

                rs_tmp.close();
                ps_tmp.close();

                // A recurrence_date_position in epoch milliseconds is reduced to its GMT day as
                // yyyy-MM-dd text. ce turns that day into an occurrence position, which replaces
                // the date entry as recurrence_position.
                if (data.containsKey("recurrence_date_position") && sequenceid != null) {
                    tmp = data.get("recurrence_date_position").toString();

                    Date de = new Date();
                    de.setTime(new Long(tmp).longValue());

                    CalendarBase cs = new CalendarBase();
                    cs.setTimeZone("GMT");
                    cs.setCalendar(de);
                    cs.setDefaultTimeZone();

                    // Called here with false and a day text, whereas next() passes a stored token
                    // with true and gets epoch milliseconds back.
                    sequence_position = ce.getDateFromSequencePosition(no, "" + object_id, cs.getFormatedValue("yyyy-MM-dd"), false);

                    data.remove("recurrence_date_position");

                    data.put("recurrence_position", sequence_position);

                    tmp = null;
                }

                // Looks for a stored row of the same series at that position, intfield05 being the
                // position column. If one exists, it becomes the object to update and its values
                // are loaded into cdo; otherwise the position goes to cdo as recpos.
                if (data.containsKey("recurrence_position") && sequenceid != null) {
                    sequence_position = data.get("recurrence_position").toString();

                    sql = "SELECT intfield01 FROM prg_dates WHERE intfield02 = ? AND intfield05 = ?";
                    ps_tmp = con.prepareStatement(sql);
                    ps_tmp.setInt(1, Integer.parseInt(sequenceid));
                    ps_tmp.setInt(2, Integer.parseInt(sequence_position));
                    rs_tmp = ps_tmp.executeQuery();

                    if (rs_tmp.next()) {
                        // object_id is put back into data with the found row's id once the save
                        // succeeds.
                        data.remove("object_id");

                        object_id = rs_tmp.getInt(1);
                        ce.fillValuesForUpdate(no, cdo, "" + object_id);
                    } else {
                        cdo.updateData("recpos", sequence_position);
                    }

                    ps_tmp.close();
                    rs_tmp.close();
                }

                // A series row edited without a position is marked with spu a, both in cdo and in
                // the session's user map.
                if (sequenceid != null && sequence_position == null) {
                    cdo.updateData("spu", "a");
                    no.user.put("spu", "a");
                }

                if (sequence_position != null && sequence_position.equals("0")) {
                    throw new OXConflictException("unknown conflict");
                }
            }

            if (sequenceid != null && sequence_position == null) {
                cdo.updateData("spu", "a");
                no.user.put("spu", "a");
            }

            if (sequence_position != null && sequence_position.equals("0")) {
                throw new OXConflictException("unknown conflict");
            }

            // The required fields nest: start_date, then end_date, then title, and the first one
            // missing names the OXMandatoryFieldException. Dates go to cdo as epoch milliseconds
            // text.
            if (data.get("start_date") != null) {
                if (!(data.get("start_date") instanceof Date)) {
                    throw new OXConflictException("start_date is not a java.util.Date");
                } else {
                    cdo.updateData("startDate", "" + ((Date) data.get("start_date")).getTime());

                    if (data.get("end_date") != null) {
                        if (!(data.get("end_date") instanceof Date)) {
                            throw new OXConflictException("end_date is not a java.util.Date");
                        } else {
                            cdo.updateData("endDate", "" + ((Date) data.get("end_date")).getTime());

                            // The alarm is stored under mresponse as its decimal text.
                            if (data.get("alarm") != null) {
                                if (!(data.get("alarm") instanceof Integer)) {
                                    throw new OXConflictException("alarm is not an integer");
                                } else {
                                    cdo.updateData("mresponse", data.get("alarm").toString());
                                }
                            }

                            if (data.get("notify_participants") != null) {
                                if (!(data.get("notify_participants") instanceof Boolean)) {
                                    throw new OXConflictException("notify_participants is not a java.lang.Boolean");
                                } else {
                                    // Only true sets a value; false leaves any mailtomembers value
                                    // already in cdo as it is.
                                    if (((Boolean) data.get("notify_participants")).booleanValue()) {
                                        cdo.updateData("mailtomembers", "yes");
                                    }
                                }
                            }

                            if (data.get("full_time") != null) {
                                if (!(data.get("full_time") instanceof Boolean)) {
                                    throw new OXConflictException("full_time is not a java.lang.Boolean");
                                } else {
                                    // Only true sets gtz; false leaves cdo as it is.
                                    if ((((Boolean) (data.get("full_time"))).booleanValue())) {
                                        cdo.updateData("gtz", "yes");
                                    }
                                }
                            }

                            if (data.get(SHOWN_AS) != null) {
                                if (!(data.get(SHOWN_AS) instanceof Integer)) {
                                    throw new OXConflictException("shown_as is not an integer");
                                } else {
                                    int type = ((Integer) data.get(SHOWN_AS)).intValue();

                                    // Checked against RESERVED and FREE; 3, for example, is stored
                                    // as data3 in the mapped shown_as column, the form next()
                                    // reads back.
                                    if ((type < RESERVED) || (type > FREE)) {
                                        throw new OXConflictException("shown_as is not between 1 and 4");
                                    } else {
                                        cdo.updateData("rs1.prg_dates." + getMappedField("shown_as"), ("data" + type));
                                    }
                                }
                            }

                            // The number becomes the word the recurrence writer reads: 1 daily, 2
                            // weekly, 3 monthly, 4 yearly. 0 removes the key, so no recurrence
                            // data is written. A non-Integer value raises ClassCastException,
                            // which is reported as a conflict.
                            if (data.get("recurrence_type") != null) {
                                try {
                                    int recurrence_type = ((Integer) data.get("recurrence_type")).intValue();

                                    if (recurrence_type == 0) {
                                        data.remove("recurrence_type");
                                    } else if (recurrence_type == 1) {
                                        data.put("recurrence_type", "daily");
                                    } else if (recurrence_type == 2) {
                                        data.put("recurrence_type", "weekly");
                                    } else if (recurrence_type == 3) {
                                        data.put("recurrence_type", "monthly");
                                    } else if (recurrence_type == 4) {
                                        data.put("recurrence_type", "yearly");
                                    } else {
                                        throw new OXConflictException("recurrence_type is not between 1 and 4");
                                    }
                                } catch (ClassCastException ccexc) {
                                    throw new OXConflictException("recurrence_type is not an integer");
                                }
                            }

                            if (data.get("recurrence_type") != null) {
                                tmp = data.get("recurrence_type").toString();

                                // writeRecurrenceData builds cdo keys from the recurrence entries
                                // of data, and each value is stored as text.
                                HashMap recdata = writeRecurrenceData(data);

                                it = recdata.keySet().iterator();

                                while (it.hasNext()) {
                                    name = it.next().toString();

                                    cdo.updateData(name, recdata.get(name).toString());
                                }
                            }

                            tmp = null;
                            it = null;

                            // The folder also goes into the session's global map under
                            // oxfolder_id.
                            if (data.get("folder_id") != null) {
                                cdo.updateData("oxfolder_id", data.get("folder_id").toString());
                                no.global.put("oxfolder_id", data.get("folder_id").toString());
                            }

                            if (data.get("title") != null) {
                                cdo.updateData("rs1.prg_dates." + getMappedField("title"), data.get("title").toString());

                                if (data.get(LOCATION) != null) {
                                    cdo.updateData("rs1.prg_dates." + getMappedField(LOCATION), data.get(LOCATION).toString());
                                }

                                if (data.get("note") != null) {
                                    cdo.updateData("rs1.prg_dates." + getMappedField("note"), data.get("note").toString());
                                }

                                // Any key whose value is null clears its mapped column in cdo and
                                // in the session's user map; setting location to null, for
                                // example, clears its column on update.
                                it = data.keySet().iterator();

                                while (it.hasNext()) {
                                    name = it.next().toString();

                                    if (data.get(name) == null) {
                                        cdo.deleteData("rs1.prg_dates." + getMappedField(name));
                                        no.user.remove("rs1.prg_dates." + getMappedField(name));
                                    }
                                }

                                // NAS_INSERT or NAS_UPDATE is left in the session's global map as
                                // the action.
                                if (action.equals("insert")) {
                                    no.global.put("ACTION", "NAS_INSERT");

                                    it = getParticipantResources();

                                    while (it.hasNext()) {
                                        tmp = it.next().toString();

                                        pc.addResource(tmp);
                                    }

                                    it = getParticipantUsers();

                                    while (it.hasNext()) {
                                        tmp = it.next().toString();

                                        // Confirm codes map to n for 0, t for 1 and f for 2. Other
                                        // codes set no confirmation, but the user is still added.
                                        if (getParticipantConfirm(tmp) == 0) {
                                            cdo.setConfirmation(tmp, "n", pc, null);
                                        } else if (getParticipantConfirm(tmp) == 1) {
                                            cdo.setConfirmation(tmp, "t", pc, null);
                                        } else if (getParticipantConfirm(tmp) == 2) {
                                            cdo.setConfirmation(tmp, "f", pc, null);
                                        }

                                        pc.addParticipant(tmp);
                                    }

                                    it = getParticipantGroups();

                                    while (it.hasNext()) {
                                        tmp = it.next().toString();

                                        pc.addGroup(tmp);
                                    }

                                    // An insert needs create permission in the target folder, and
                                    // the new id is the first element returned by
                                    // insertAppointment.
                                    if (oclp.canCreateObjects()) {
                                        Vector v_id = null;

                                        v_id = ce.insertAppointment(no, cdo);

                                        if (v_id.size() > 0) {
                                            object_id = Integer.parseInt(v_id.elementAt(0).toString());

                                            // For a recurring insert the series id is taken from
                                            // the session's user map under the recurrence id
                                            // column key.
                                            if (no.user.containsKey("rs1.prg_dates.intfield02")) {
                                                data.put("recurrence_id", no.user.get("rs1.prg_dates.intfield02").toString());
                                            }
                                        } else {
                                            throw new OXConflictException("unknown error while insert");
                                        }
                                    } else {
                                        throw new OXPermissionException("no permission to create object");
                                    }

                                } else if (action.equals("update")) {
                                    no.global.put("ACTION", "NAS_UPDATE");

                                    it = getParticipantResources();

                                    while (it.hasNext()) {
                                        tmp = it.next().toString();

                                        pc.addResource(tmp);
                                    }

                                    it = getParticipantUsers();

                                    while (it.hasNext()) {
                                        tmp = it.next().toString();

                                        if (getParticipantConfirm(tmp) == 0) {
                                            cdo.setConfirmation(tmp, "n", pc, null);
                                        } else if (getParticipantConfirm(tmp) == 1) {
                                            cdo.setConfirmation(tmp, "t", pc, null);
                                        } else if (getParticipantConfirm(tmp) == 2) {
                                            cdo.setConfirmation(tmp, "f", pc, null);
                                        }

                                        pc.addParticipant(tmp);
                                    }

                                    it = getParticipantGroups();

                                    while (it.hasNext()) {
                                        tmp = it.next().toString();

                                        pc.addGroup(tmp);
                                    }

                                    // A move needs create permission in the target folder and
                                    // the right to change the object where it is. The resulting
                                    // id is read back from the session map after the update.
                                    if (move) {
                                        if (!writeright) {
                                            throw new OXPermissionException("no permission to edit this object");
                                        }

                                        if (oclp.canCreateObjects()) {
                                            ce.updateAppointment(no, cdo);
                                        } else {
                                            throw new OXPermissionException("no permission to create object");
                                        }

                                        object_id = Integer.parseInt(no.user.get("rs1.prg_dates.intfield01").toString());
                                    } else {
                                        // Editing in place needs write-all permission, or
                                        // write-own permission on an appointment the user created.
                                        if (oclp.canWriteAllObjects() || (oclp.canWriteOwnObjects() && owner.equals(user))) {
                                            ce.updateAppointment(no, cdo);
                                        } else {
                                            throw new OXPermissionException("no permission to edit this object");
                                        }
                                    }
                                }

                                // After success, data holds the final id, and isload and getdata
                                // are set, so saveConfirm may run and next() does not overwrite
                                // data from a result set.
                                data.put("object_id", new Integer(object_id));

                                isload = true;
                                getdata = true;
                            } else {
                                throw new OXMandatoryFieldException("missing field: title");
                            }
                        }
                    } else {
                        throw new OXMandatoryFieldException("missing field: end_date");
                    }
                }
            } else {
                throw new OXMandatoryFieldException("missing field: start_date");
            }
        } catch (ComfireConflictException ccexc) {
            // Errors from the groupware layer are rethrown as this API's exceptions with the same
            // message.
            throw new OXConflictException(ccexc.getMessage());
        } catch (ComfireMandatoryException cmexc) {
            cmexc.printStackTrace();
            throw new OXMandatoryFieldException(cmexc.getMessage());
        } finally {
            // When the connection began in auto-commit mode, a rollback is issued and auto-commit
            // is restored; a failure here is only logged and does not replace the outcome.
            try {
                if (isac) {
                    no.con.rollback();
                    no.con.setAutoCommit(true);
                }
            } catch (Exception fin) {
                ComfireLogger.log("WARNING: Rollback or setAutoCommit failed!", 5);
                fin.printStackTrace();
            }

            if (ugh != null) {
                ugh.close();
            }

            if (rh != null) {
                rh.close();
            }
        }

    }

    /**
     * Deletes one appointment after the folder and permission checks. A single occurrence of a
     * series goes through CalendarDelete. Anything else mails the participants with the delete
     * template and removes the object through DeleteObjects. Without object_id it throws
     * OXMandatoryFieldException.
     */
    public void delete() throws Exception, OXConflictException, OXPermissionException {
        int object_id = 0;
        int folder_id = 0;

        CalendarDataObject cdo = new CalendarDataObject();

        String tmp = null;

        if (data.get("object_id") != null) {
            try {
                object_id = ((Integer) data.get("object_id")).intValue();
            } catch (NumberFormatException nfexc) {
                throw new OXConflictException("object_id is not an integer");
            }

            if (data.get("folder_id") != null) {
                if (!(data.get("folder_id") instanceof Integer)) {
                    throw new OXConflictException("folder_id is not an integer");
                }

                folder_id = ((Integer) data.get("folder_id")).intValue();

                // DEFAULTFOLDER is resolved to the user's standard calendar folder. Either way the
                // folder must actually contain the object.
                if (folder_id == DEFAULTFOLDER) {
                    folder_id = Integer.parseInt(OXFolderTools.getCalendarStandardFolder(no.getUser(), no.con));

                    if (folder_id == -99) {
                        throw new OXConflictException("no default calendar folder");
                    }
                }

                if (!OXFolderTools.existsObjectInCalendarFolder("" + object_id, "" + folder_id, con)) {
                    throw new OXConflictException("object not found");
                }
            } else {
                try {
                    folder_id = OXFolderTools.getFolderFromAppointmentID("" + object_id, user, con);

                    if (folder_id == -1) {
                        throw new OXConflictException("object not found");
                    }
                } catch (NumberFormatException nfexc) {
                    throw new OXConflictException("folder_id is not an integer");
                }
            }

            try {
                ce.fillValuesForUpdate(no, cdo, "" + object_id);
            } catch (ComfireConflictException ccexc) {
                throw new OXConflictException(ccexc.getMessage());
            }

            // The stored creator decides the delete-own permission below.
            String owner = cdo.getData("rs1.prg_dates.created_from").toString();
            String user = no.getUser();

            String sequenceid = null;
            String sequence_position = null;

            // A position above 0 (0 is the series itself) deletes that occurrence of the series
            // the row belongs to. The series itself goes in the last branch below, which mails the
            // participants and takes its changed occurrences with it.
            if (data.get("recurrence_position") != null && !data.get("recurrence_position").toString().equals("0")) {
                sequenceid = (String) cdo.getData("rs1.prg_dates.intfield02");
                sequence_position = data.get("recurrence_position").toString();
            }

            CalendarDelete cdel = null;

            DeleteObjects delo = null;

            oxfolderobject = InitWorker.oxfolderpool.requestOXFolderObject(no.global, "" + folder_id, no.con);

            oxfm = OXFolderTools.getOxFolderObjectFromMap(oxfolderobject);
            oclp = OXFolderTools.getMergedPermissionsFromMap(oxfolderobject, user, memberingroups, no.con);

            // Delete needs delete-all permission, or delete-own permission when the user created
            // the appointment.
            if (!(oclp.canDeleteAllObjects() || (oclp.canDeleteOwnObjects() && owner.equals(user)))) {
                throw new OXPermissionException("no permission to delete this object");
            }

            if (sequenceid != null && sequence_position == null) {
                cdel = new CalendarDelete(no);
                cdel.deleteSequence("" + object_id);
            } else if (sequenceid != null && sequence_position != null) {
                cdel = new CalendarDelete(no);
                cdel.deleteSingleSequence(sequenceid, sequence_position);
            } else {
                UserGroupHandle ugh = null;

                try {
                    MailHandle mh = new MailHandle();

                    // The SMTP port is read as text from the session's global map; a missing or
                    // non-numeric value fails before anything is deleted.
                    mh.setSmtp(no.getSmtpServer(), Integer.parseInt((String) no.global.get("smtpport")));
                    mh.setLanguage(no.getLanguage());
                    mh.setFrom(no.getUserEmail());
                    // The template path is HTMLPATH from the server properties, then the session
                    // language, then mail/date_delete.htm.
                    mh.setTemplate(new File(ComfireConfig.properties.getProperty("HTMLPATH") + "/" + no.getLanguage() + "/mail/date_delete.htm"));

                    ugh = Factory.newUserGroupHandle(no.getLDAP());

                    Participants pc = new Participants();
                    pc.setUserGroupHandle(ugh);

                    // The mail is sent before the rows are removed, while the appointment and its
                    // members are still in prg_dates and prg_dates_members.
                    mh.sendPrefilledMessage(pc, no.con, "prg_dates", "prg_dates_members", "" + object_id);

                    delo = new DeleteObjects(no);
                    delo.delAppointment("" + object_id);

                    // After deletion the instance no longer holds a loaded object.
                    isload = false;
                } finally {
                    if (ugh != null) {
                        ugh.close();
                    }
                }
            }
        } else {
            throw new OXMandatoryFieldException("missing field: object_id");
        }
    }

    /**
     * Confirms for the session user.
     */
    public void saveConfirm(int confirm) throws Exception, OXConflictException, OXPermissionException {
        saveConfirm(user, confirm);
    }

    /**
     * Stores a confirmation for confirm_user on the loaded appointment, with 0 stored as null, 1
     * as t and 2 as f. A SHARE_USER always confirms for the folder owner instead of the given
     * user. Confirming for any other user needs canWrite().
     */
    public void saveConfirm(String confirm_user, int confirm) throws Exception, OXConflictException, OXPermissionException {
        if (!isload) {
            throw new OXConflictException("object not loaded");
        }

        if (oclp.getRole() == OXFolder.Permission.SHARE_USER) {
            confirm_user = mapOwnerToPUID(OXFolderTools.getOwner(oxfm));
        }

        if (confirm_user.equals(user) || canWrite()) {
            boolean b_confirm = calendarConfirm(no, confirm_user, confirm, ((Integer) data.get("object_id")).intValue());

            if (!b_confirm) {
                throw new OXConflictException("can not confirm user: " + confirm_user);
            }
        } else {
            throw new OXPermissionException("no permission to confirm appointment for user: " + confirm_user);
        }
    }

    /**
     * Restores the default SELECT over prg_dates, ordered by recurrence id descending and then
     * start time ascending (the intfield02 and timestampfield01 columns). It also clears the
     * folder, permission, resource and query state.
     */
    public void reset() {
        super.reset();

        SQL_Simple_Select = "SELECT " + sqlfields + " FROM " + tablename;
        SQL_Simple_Where = "";
        SQL_Simple_Order = "order by " + " intfield02 DESC, timestampfield01 " + "ASC";

        canread = false;
        canwrite = false;
        candelete = false;

        oxfolderobject = null;
        oxfm = null;

        resources = null;

        getoclp = false;

        oxsearch = null;
    }

    /**
     * Reads each member row of the appointment. The member whose uid matches the checked user
     * supplies its pfid as personal_folder_id, and members are added with a confirm code.
     */
    protected void getParticipants(nasObject no, String membertablename, String id) throws Exception {
        String membername = null;
        String confirm = null;
        String checkuser = user;

        // For a SHARE_USER, the personal folder is the folder owner's.
        if (oclp.getRole() == OXFolder.Permission.SHARE_USER) {
            checkuser = mapOwnerToPUID(OXFolderTools.getOwner(oxfm));
        }

        String sql = "SELECT member_uid, confirm, pfid FROM " + membertablename + " WHERE object_id = " + id;
        PreparedStatement ps = con.prepareStatement(sql);
        ResultSet rs = ps.executeQuery();

        while (rs.next()) {
            membername = rs.getString(1);
            confirm = rs.getString(2);

            if (membername.equals(checkuser)) {
                data.put("personal_folder_id", new Integer(rs.getInt(3)));
            }

            // Confirm text maps null and n to 0, t to 1 and f to 2; rows with any other text are
            // not added.
            if (confirm == null) {
                addParticipantUser(membername, 0);
            } else if (confirm.equals("t")) {
                addParticipantUser(membername, 1);
            } else if (confirm.equals("f")) {
                addParticipantUser(membername, 2);
            } else if (confirm.equals("n")) {
                addParticipantUser(membername, 0);
            }
        }

        rs.close();
        ps.close();
    }

    /**
     * Collects the non-empty resource names of an appointment from the resource table; RESTYPE
     * picks user_right (RESOURCE) or group_right (RESOURCEGROUP).
     */
    protected void getResources(nasObject no, String membertablename, String id, int RESTYPE) throws Exception {
        String tableresources = null;

        // tablename is the constant prg_dates, so this always picks prg_date_resources.
        if (tablename.equals("prg_dates")) {
            tableresources = "prg_date_resources";
        }

        String sql = null;

        if (RESTYPE == RESOURCE) {
            sql = "SELECT user_right FROM " + tableresources + " WHERE object_id = " + id;
        } else if (RESTYPE == RESOURCEGROUP) {
            sql = "SELECT group_right FROM " + tableresources + " WHERE object_id = " + id;
        }

        PreparedStatement ps = con.prepareStatement(sql);
        ResultSet rs = ps.executeQuery();

        while (rs.next()) {
            String value = rs.getString(1);

            if (value != null && value.length() > 0) {
                addParticipantResource(value);
            }
        }

        rs.close();
        ps.close();
    }

    /**
     * Returns the notification value stored for the current user and this appointment, matched
     * with LIKE on member_uid. It gives 0 when there is no row and the first row's value when
     * there are several.
     */
    protected int getAlarm(String id) throws Exception {
        String tablenotification = "prg_date_notification";

        String sql = "SELECT notification FROM " + tablenotification + " WHERE object_id = " + id + " AND member_uid LIKE ?";
        PreparedStatement ps = con.prepareStatement(sql);
        ps.setString(1, user);
        ResultSet rs = ps.executeQuery();

        int alarm = 0;

        if (rs.next()) {
            alarm = rs.getInt(1);
        }

        rs.close();
        ps.close();

        return alarm;
    }

    /**
     * Maps confirm to the stored text and writes it through HTMLConfirmation. Any exception is
     * printed and reported as false, which saveConfirm turns into a conflict.
     */
    protected boolean calendarConfirm(nasObject no, String user, int confirm, int object_id) {
        try {
            String tmp = null;

            // Codes other than 0, 1 and 2 also store null.
            if (confirm == 0) {
                tmp = null;
            } else if (confirm == 1) {
                tmp = "t";
            } else if (confirm == 2) {
                tmp = "f";
            }

            return HTMLConfirmation.storeConfirmation(no.con, "prg_dates_members", "" + object_id, user, tmp, "");
        } catch (Exception exc) {
            System.out.println("ERROR: OXAppointment.calendarConfirm: " + exc);
            exc.printStackTrace();

            return false;
        }
    }

    /**
     * Calendar access is granted when the session's INTRANET-RIGHTS text contains data_r anywhere.
     */
    protected boolean hasGlobalPermission() {
        String global_rights = no.global.get("INTRANET-RIGHTS").toString();
        String modul_access = "data_r";

        if (global_rights.indexOf(modul_access) != -1) {
            return true;
        }

        return false;
    }

    /**
     * Checks calendar rights, then declares the data names and their database columns as two
     * parallel lists of 22 entries. The name at position i is read from column i of fields, e.g.
     * start_date from timestampfield01, object_id from intfield01, recurrence_id from intfield02
     * and private from group_right. readablefields adds derived names and drops intfield04;
     * writeablefields also allows notify_participants and drops the names only the server sets.
     */
    protected OXAppointment(Object internalobject) throws OXPermissionException {
        setInternalObject(internalobject);

        if (!hasGlobalPermission()) {
            throw new OXPermissionException("no permission to access calendar modul");
        }

        names = new ArrayList();

        names.add("creation_time");
        names.add("created_by");
        names.add("last_modified");
        names.add("modified_by");

        names.add(FULL_TIME);

        names.add("folder_id");

        names.add("start_date");
        names.add("end_date");
        names.add("object_id");
        names.add("recurrence_id");
        names.add("recurrence_position");
        names.add("attachment_flag");
        names.add("title");
        names.add(LOCATION);
        names.add(SHOWN_AS);
        names.add("note");
        names.add("recurrence_type");
        names.add(DELETE_EXCEPTIONS);
        names.add(CHANGE_EXCEPTIONS);
        names.add("categories");
        names.add("private");
        names.add("intfield04");

        fields = new ArrayList();

        fields.add("creating_date");
        fields.add("created_from");
        fields.add("changing_date");
        fields.add("changed_from");

        fields.add("field05");

        fields.add("fid");

        fields.add("timestampfield01");
        fields.add("timestampfield02");
        fields.add("intfield01");
        fields.add("intfield02");
        fields.add("intfield05");
        fields.add("intfield07");

        fields.add("field01");
        fields.add("field02");
        fields.add("field03");
        fields.add("field04");
        fields.add("field06");
        fields.add("field07");
        fields.add("field08");
        fields.add("field10");
        fields.add("group_right");
        fields.add("intfield04");

        returnnames = new String[names.size()];

        StringBuffer sb = new StringBuffer();

        // The loop runs over fields but fills returnnames from names, so both lists must keep the
        // same length. The trailing comma is cut off afterwards, giving
        // creating_date,created_from, and so on up to intfield04.
        for (int i = 0; i < fields.size(); i++) {
            sb.append(fields.get(i).toString() + ",");
            returnnames[i] = names.get(i).toString();
        }

        sqlfields = sb.substring(0, sb.length() - 1).toString();

        readablefields = (ArrayList) names.clone();
        readablefields.add("personal_folder_id");
        readablefields.add("participants");
        readablefields.add("interval");
        readablefields.add("days");
        readablefields.add("month");
        readablefields.add("day_in_month");
        readablefields.add("until");
        readablefields.add("alarm");
        // intfield04 is selected and read into data but is in neither field list.
        readablefields.remove(readablefields.indexOf("intfield04"));

        writeablefields = (ArrayList) readablefields.clone();
        writeablefields.add("notify_participants");
        // Server-maintained names and the exception lists are not writable, so save() rejects them
        // in its modified-field check.
        writeablefields.remove(writeablefields.indexOf("creation_time"));
        writeablefields.remove(writeablefields.indexOf("created_by"));
        writeablefields.remove(writeablefields.indexOf("last_modified"));
        writeablefields.remove(writeablefields.indexOf("modified_by"));
        writeablefields.remove(writeablefields.indexOf("object_id"));
        writeablefields.remove(writeablefields.indexOf(DELETE_EXCEPTIONS));
        writeablefields.remove(writeablefields.indexOf(CHANGE_EXCEPTIONS));
        writeablefields.remove(writeablefields.indexOf("attachment_flag"));
        writeablefields.remove(writeablefields.indexOf("private"));

        // sqlfields must exist before reset(), which builds the default SELECT from it.
        ce = new CalendarEdit();

        reset();
    }

    /**
     * Search parameters for createQuery. They combine the generic key/value entries (type, since,
     * folder_id, start_date, end_date) with a pattern, a subfolder flag, participant and resource
     * name sets, and a delete flag fixed at construction.
     */
    public class SearchQuery extends OXSqlObject.SearchQuery {

        String searchpattern = null;

        boolean searchsubfolder = false;
        boolean deletequery = false;

        HashSet participants = new HashSet();
        HashSet resources = new HashSet();

        public boolean isDeleteQuery() {
            return deletequery;
        }

        /**
         * createExtendedQuery passes this on as yes or no under search-subfolders.
         */
        public boolean getSubfolderSearch() {
            return searchsubfolder;
        }

        public void setSubfolderSearch(boolean b) {
            searchsubfolder = b;
        }

        /**
         * Passed on as search-pattern only when not null.
         */
        public String getSearchPattern() {
            return searchpattern;
        }

        public void setSearchPattern(String searchpattern) {
            this.searchpattern = searchpattern;
        }

        /**
         * Stored as an Integer, the form that createQuery and createExtendedQuery cast folder_id
         * to.
         */
        public void setFolderID(int folder_id) {
            set("folder_id", new Integer(folder_id));
        }

        /**
         * Stores both bounds and a range flag; createExtendedQuery reads the two dates.
         */
        public void setRange(Date from, Date to) {
            set("start_date", from);
            set("end_date", to);

            set("range", new Boolean(true));
        }

        public void setCategories(String categories) {
            set("categories", categories);
        }

        /**
         * Names are kept in sets, so adding one twice has no effect.
         */
        public void addParticipant(String name) {
            participants.add(name);
        }

        public void addResource(String name) {
            resources.add(name);
        }

        public Iterator getParticipants() {
            return participants.iterator();
        }

        public Iterator getResources() {
            return resources.iterator();
        }

        public SearchQuery() {
            super();
        }

        /**
         * true makes createQuery read from the del_dates tables.
         */
        public SearchQuery(boolean deletequery) {
            super();
            this.deletequery = deletequery;
        }
    }
}
