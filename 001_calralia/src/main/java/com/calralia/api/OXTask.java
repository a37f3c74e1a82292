/*
 * Gives task records a field-keyed API: queries and single loads read rows from the task tables,
 * and save, delete and saveConfirm write changes back through the groupware task layer.
 * createQuery (for since-based lists) or load (for one task) builds the SQL and resolves the
 * folder. Either one also fills the shared folder state (oxfolderobject, oxfm, oclp). next() then
 * turns the current row into the data map, and that step reads the same folder state to find
 * participants. save, delete and saveConfirm check the caller against the permissions of the
 * task's folder before they write, and saveConfirm refuses to run until load or save has marked
 * the object loaded.
 */
package com.calralia.api;

import com.calralia.groupware.ComfireMandatoryException;
import com.calralia.groupware.DeleteObjects;
import com.calralia.groupware.InitWorker;
import com.calralia.groupware.TasksDataObject;
import com.calralia.groupware.TasksNewEdit;
import com.calralia.groupware.TasksSQL;
import com.calralia.groupware.ldap.Factory;
import com.calralia.groupware.ldap.UserGroupHandle;
import com.calralia.server.ComfireConfig;
import com.calralia.server.OCLPermission;
import com.calralia.thread.nasObject;
import com.calralia.tools.HTMLConfirmation;
import com.calralia.tools.MailHandle;
import com.calralia.tools.OXFolderTools;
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

/**
 * Task access object: data holds values under API field names, returnnames gives the API name for
 * each selected column, and oclp and oxfm hold the permissions and folder of the folder last
 * resolved.
 */
public class OXTask extends OXCalendar {

	/**
	 * API field names used as keys in data; the getters and setters below read and write these
	 * keys.
	 */
	public static final String PROJECT_ID			= "project_id";
	public static final String TARGET_COSTS			= "target_costs";
	public static final String ACTUAL_COSTS			= "actual_costs";
	public static final String TARGET_DURATION		= "target_duration";
	public static final String ACTUAL_DURATION		= "actual_duration";
	public static final String PRIORITY             = "priority";
	public static final String PERCENT_COMPLETE     = "percent_complete";
	public static final String DURATION_TYPE        = "duration_type";
	public static final String TYPE_OF_COSTS        = "type_of_costs";
	public static final String CURRENCY             = "currency";
	public static final String STATUS               = "status";
	public static final String TRIP_METER           = "trip_meter";
	public static final String BILLING_INFORMATION 	= "billing_information";
	public static final String COMPANIES            = "companies";
	public static final String AFTER_COMPLETE       = "after_complete";
	public static final String DATE_COMPLETED		= "date_completed";
	/**
	 * Folder id that load, save, delete and createQuery replace with the user's standard task
	 * folder; a lookup result of -99 means the user has none.
	 */
	public static final int    DEFAULTFOLDER        = -1;
	
	/**
	 * Priority values; save rejects any priority outside LOW..HIGH, e.g. 0 or 4.
	 */
	public static final int LOW           = 1;
	public static final int NORMAL        = 2;
	public static final int HIGH          = 3;    
	
	/**
	 * Status values; save accepts only NOT_STARTED (1) through DEFERRED (5).
	 */
	public static final int NOT_STARTED   = 1;	
	public static final int IN_PROGRESS   = 2;	
	public static final int DONE          = 3;	
	public static final int WAITUNG       = 4;	
	public static final int DEFERRED      = 5;	
	
	/**
	 * Table name used to build the rs1.prg_tasks.<column> keys that save hands to the task data
	 * object.
	 */
	protected static final String tablename 		= "prg_tasks";

	protected boolean canread 						= false;
	protected boolean canwrite 						= false;
	protected boolean candelete 					= false;
	
	/**
	 * Builds the WHERE clauses for since-based queries; user, member table, since and, for folder
	 * queries, folder must be set on it before a clause is requested.
	 */
	protected TasksSQL tsql 						= null;
	
	/**
	 * Comma-separated column list built in the constructor, e.g.
	 * "creating_date,created_from,...,group_right", used by every SELECT here.
	 */
	protected String sqlfields 	= null;
	
	/**
	 * Folder data from the folder pool and the folder object taken from it; set by createQuery,
	 * load, save and delete, and read by getParticipants and saveConfirm.
	 */
	protected Map oxfolderobject 					= null;
	protected Map oxfm 								= null;

	/**
	 * Read from the session globals in init and passed to each merged permission lookup.
	 */
	protected String memberingroups					= null;
	
	protected SearchQuery oxsearch 					= null;
	
	public static OXTask createOXTask(Object internalobject) throws OXPermissionException {
		return new OXTask(internalobject);
	}
	
	/**
	 * Loads the caller's group list before reset so the permission lookups below have it.
	 */
	protected void init(){
		memberingroups = (String)no.global.get("memberingroups");
		reset();
	}
	
	/**
	 * Type "1" routes createQuery to the since branch; the true flag makes it read del_tasks and
	 * del_tasks_members instead of the live tables.
	 */
	public void setDeleteQuery(Date since)  throws Exception, OXPermissionException {
		oxsearch = new SearchQuery(true);
		oxsearch.set("since",since);
		oxsearch.set("type","1");
		createQuery(oxsearch);
	}	
	
	/**
	 * Sets folder_id directly, as setFolderID would, so createQuery resolves that folder.
	 */
	public void setDeleteQuery(Date since, int folder_id)  throws Exception, OXPermissionException {
		oxsearch = new SearchQuery(true);
		oxsearch.set("since",since);
		oxsearch.set("folder_id",new Integer(folder_id));
		oxsearch.set("type","1");
		createQuery(oxsearch);
	}
	
	/**
	 * A plain since query over the live tables with no folder, so createQuery selects all of the
	 * user's private-folder tasks.
	 */
	public void setSimpleQuery(Date since)  throws Exception, OXConflictException, OXPermissionException {
		oxsearch = new SearchQuery();
		oxsearch.set("since",since);
		oxsearch.set("type","1");
		createQuery(oxsearch);
	}
	
	public void setSimpleQuery(Date since, int folder_id) throws Exception, OXPermissionException, OXConflictException {
		oxsearch = new SearchQuery();
		oxsearch.set("since",since);
		oxsearch.setFolderID(folder_id);
		oxsearch.set("type","1");
		createQuery(oxsearch);
	}
	
	/**
	 * Builds the SELECT for the query's type: type 0 or no type goes to createExtendedQuery, and
	 * type 1 builds a since query whose WHERE clause comes from tsql. Any other type leaves the
	 * SQL unchanged. Folder data and permissions are loaded along the way for later use by next().
	 */
	public void createQuery(OXTask.SearchQuery oxsearch) throws Exception, OXConflictException {
		int type = 0;
		
		// Starts from the live task table; a delete query swaps both the task table and the member
		// table below.
		SQL_Simple_Select = (new StringBuffer())
								.append("SELECT ")
								.append(sqlfields)
								.append(" FROM prg_tasks ")
								.toString();
        
        String membertable = "prg_tasks_members";
        
        if (oxsearch.isDeleteQuery()) {
        	SQL_Simple_Select = (new StringBuffer())
        							.append("SELECT ")
        							.append(sqlfields)
        							.append(" FROM del_tasks ")
        							.toString();        	
        	membertable = "del_tasks_members";
        }

        // With no type set, type stays 0 and the extended query is used.
        if (oxsearch.get("type") != null)
        	type = Integer.parseInt(oxsearch.get("type").toString());
        
        if (type == 0) {
        	createExtendedQuery(oxsearch);
        } else if (type == 1){
        	Date since = (Date)oxsearch.get("since");
        
        	// Without a folder, the standard folder is looked up only to load folder data and
        	// permissions; the SQL itself selects every private-folder task of the user changed
        	// since the date.
        	if (oxsearch.get("folder_id") == null) {
        		tsql.setUser(no.getPUID());
        		tsql.setSQLMemberTable(membertable);
        		tsql.setSince(since.getTime());
        		
        		int folder_id = Integer.parseInt(OXFolderTools.getTaskStandardFolder(no.getUser(), no.con));
        		// -99 is the lookup's marker for no standard task folder.
        		if (folder_id == -99)
        			throw new OXConflictException("no default folder found");
        		
        		oxfolderobject = InitWorker.oxfolderpool.requestOXFolderObject(no.global, new StringBuffer("")
        																	.append(folder_id)
        																	.toString(), no.con);
        		oxfm = OXFolderTools.getOxFolderObjectFromMap(oxfolderobject);
        		// Permissions are merged from the folder's entries for this user and for the
        		// groups in memberingroups.
        		oclp = OXFolderTools.getMergedPermissionsFromMap(oxfolderobject, user, memberingroups, no.con);
        		
        		if (oxfm == null)
        			throw new OXConflictException("folder not found");
        		
        		setSQL((new StringBuffer())
	        			.append(SQL_Simple_Select)
	        			.append(" ")
	        			.append(tsql.getAllPrivateFolderTasksSince().toString())
	        			.toString());
        	} else {
        		int folder_id = ((Integer)oxsearch.get("folder_id")).intValue();
        		tsql.setUser(no.getPUID());
        		tsql.setSQLMemberTable(membertable);
        		tsql.setSince(since.getTime());
        		
        		// A folder of -1 is replaced by the standard task folder before the folder data is
        		// loaded.
        		if (folder_id == OXTask.DEFAULTFOLDER) {
        			folder_id = Integer.parseInt(OXFolderTools.getTaskStandardFolder(no.getUser(), no.con));
        			if (folder_id == -99)
        				throw new OXConflictException("no default folder found");
        		}
        		
        		oxfolderobject = InitWorker.oxfolderpool.requestOXFolderObject(no.global, new StringBuffer("")
        																	.append(folder_id)
        																	.toString(), no.con);
        		oxfm = OXFolderTools.getOxFolderObjectFromMap(oxfolderobject);
        		oclp = OXFolderTools.getMergedPermissionsFromMap(oxfolderobject, user, memberingroups, no.con);
        		
        		if (oxfm == null)
        			throw new OXConflictException("folder not found");
        		
        		tsql.setFolder(new StringBuffer("")
        						.append(folder_id)
        						.toString());
        		// The folder kind decides the clause: public folders list readable tasks, and
        		// private folders list the tasks of the SQL user.
        		if (OXFolderTools.isFolderPublic(oxfm))
	        		setSQL((new StringBuffer())
	        				.append(SQL_Simple_Select)
	        				.append(" ")
	        				.append(tsql.getReadablePublicFolderTasks().toString())
	        				.toString());
        		else if (OXFolderTools.isFolderPrivate(oxfm)) {
        			// A share user reads the folder owner's private tasks, so the SQL user is
        			// switched to the owner's participant id; only this branch appends
        			// SQL_Simple_Order.
        			if (oclp.getRole() == OXFolder.Permission.SHARE_USER) {
        				String new_owner = OXFolderTools.getOwner(oxfm);
        				tsql.setUser(mapOwnerToPUID(new_owner));
	        			setSQL((new StringBuffer())
										        			.append(SQL_Simple_Select)
										        			.append(" ")
										        			.append(tsql.getPrivateFolderTasks().toString())
										        			.append(" ")
										        			.append(SQL_Simple_Order)
										        			.toString());
	        		} else {
	        			setSQL((new StringBuffer())
	        					.append(SQL_Simple_Select)
	        					.append(" ")
	        					.append(tsql.getPrivateFolderTasks().toString())
	        					.toString());
	        		}
	        	} else {
	        		// Clears the SQL so no statement from an earlier query stays set when the
	        		// folder is neither public nor private.
	        		setSQL(null);
	        		throw new OXConflictException("unknown folder");
	        	}
        	}
        }
	}
	
	protected void createExtendedQuery(OXSearchQuery oxsearch) throws Exception {
		
	}
	
	/**
	 * Resolves the participant id of the given uid; returns an empty string on error.
	 */
	private String mapOwnerToPUID(String uid) {
		try {
			UserGroupHandle ugh = Factory.newUserGroupHandle(no.getLDAP());
			// A Participants helper over an empty map is used here only to resolve the uid.
			Participants p = new Participants(new HashMap(), no, ugh, null);
			String puid = p.getPUIDWithUID(uid);
			ugh.close();
			return puid;
		} catch (Exception e) {
			// Errors are printed and swallowed, so callers get the empty string rather than an
			// exception.
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * object_id must be an Integer. A folder of -1 resolves to the default task folder. The folder
	 * given, that one too, must contain the task. Without a folder, the task's own folder is
	 * looked up, and -1 means not found.
	 */
	public void load() throws Exception, OXConflictException, OXPermissionException{
		int object_id = 0;
		int folder_id = 0;
		if (data.get("object_id") != null) {
			if (data.get("object_id") instanceof Integer)
				object_id = ((Integer)data.get("object_id")).intValue();
			else
				throw new OXConflictException("object_id is not an integer");
		} else
			throw new OXMandatoryFieldException("missing field: object_id");

		if (data.get("folder_id") != null) {
			if (data.get("folder_id") instanceof Integer)
				folder_id = ((Integer)data.get("folder_id")).intValue();
			else
				throw new OXConflictException("folder_id is not an integer");
			if (folder_id == DEFAULTFOLDER) {
				folder_id = Integer.parseInt(OXFolderTools.getTaskStandardFolder(no.getUser(), no.con));
				if (folder_id == -99)
					throw new OXConflictException("no default task folder");
			}
			// A folder given by the caller must already hold the task; no move is implied here as
			// it is in save.
			if (! OXFolderTools.existsObjectInTaskFolder(new StringBuffer("")
																.append(object_id)
																.toString(), new StringBuffer("")
																					.append(folder_id)
																					.toString(),
																con))
				throw new OXConflictException("object not found");		
		}else {
			try {
				folder_id = OXFolderTools.getFolderFromTaskID(new StringBuffer("")
																		.append(object_id)
																		.toString(), user, con);								
				// -1 is the lookup's marker for a task id with no folder.
				if (folder_id == -1)
					throw new OXConflictException("object not found");
			}catch(NumberFormatException nfexc) {
				throw new OXConflictException("folder_id is not an integer");
			}
		}
		// intfield01 is the column paired with object_id in the constructor (position 9 in both
		// lists), so this selects the one task row.
		setSQL(new StringBuffer()
					.append(SQL_Simple_Select)
					.append(" WHERE intfield01 = ")
					.append(object_id)
					.toString());
		// Folder data and permissions are loaded for the task's folder; next() needs oclp and oxfm
		// when getParticipants runs during row conversion.
		oxfolderobject = InitWorker.oxfolderpool.requestOXFolderObject(no.global, new StringBuffer("")
																	.append(folder_id)
																	.toString(), no.con);
		
		oxfm = OXFolderTools.getOxFolderObjectFromMap(oxfolderobject);
		oclp = OXFolderTools.getMergedPermissionsFromMap(oxfolderobject, user, memberingroups, no.con);
		
		getNext();
		
		get("object_id");
			
		// isload lets next() proceed without a fresh execution and is required by saveConfirm.
		isload = true;
	}
	
	/**
	 * Converts the current result row into data, using the API name at the same position for each
	 * column. Types are normalized, durations are converted to minutes, and participants, alarm
	 * and recurrence details are added.
	 */
	protected void next() throws Exception{
		int object_id = -1;
		
		// getdata makes conversion happen once per row; save also sets it, so values written there
		// are not replaced by a reread.
		if (getdata)
			return;
		
		if (!executed)
			getNext();
			
		if (!executed && !isload)
			throw new OXConflictException("object not loaded");
		
		// Clears participants of a previous row; getParticipants refills users for this one.
		users = null; // Reset Participants
		
		int recurrence_pos = 0;
		int recurrence_id = 0;
		float actual_duration = 0;
		float target_duration = 0;
		 
		// Column i+1 of the result belongs to returnnames[i]; e.g. column 9 (intfield01) is
		// object_id.
		for (int i = 0; i < returnnames.length; i++) {
			if (returnnames[i].equals("object_id")){
				// object_id also triggers the participant and alarm lookups; the participants flag
				// is true only when getParticipants added at least one user.
				object_id = rs.getInt(i+1);
				getParticipants(no, "prg_tasks_members", new StringBuffer("")
																	.append(object_id)
																	.toString());
				data.put(returnnames[i],new Integer(object_id));
				data.put("alarm", new Integer(getAlarm(new StringBuffer("")
																.append(object_id)
																.toString())));
				if (users != null)
					data.put("participants", new Boolean(true));
				else
					data.put("participants", new Boolean(false));
			}
			else if (returnnames[i].equals("attachment_flag")){
				// Any nonzero stored value counts as having attachments.
				if (rs.getInt(i+1) == 0){
					data.put("attachment_flag", new Boolean(false));
				} else {
					data.put("attachment_flag", new Boolean(true));
				}
			}
			else if (returnnames[i].equals("creation_time")){
				data.put(returnnames[i], rs.getTimestamp(i+1));
			}
			else if (returnnames[i].equals("last_modified")){
				data.put(returnnames[i], rs.getTimestamp(i+1));
			}
			else if (returnnames[i].equals("start_date")){
				data.put(returnnames[i], rs.getTimestamp(i+1));
			}
			else if (returnnames[i].equals("end_date")){
				data.put(returnnames[i], rs.getTimestamp(i+1));
			}
			else if (returnnames[i].equals("date_completed")){
				data.put(returnnames[i], rs.getTimestamp(i+1));
			}
			else if (returnnames[i].equals("folder_id")){
				data.put(returnnames[i], new Integer(rs.getInt(i+1)));
			}
			else if (returnnames[i].equals("recurrence_position")){
				recurrence_pos = rs.getInt(i+1);
				data.put(returnnames[i], new Integer(recurrence_pos));				
			}
			else if (returnnames[i].equals("recurrence_id")){
				recurrence_id = rs.getInt(i+1);
				data.put(returnnames[i], new Integer(recurrence_id));				
			}
			else if (returnnames[i].equals("percent_complete")) {
				data.put(returnnames[i], new Integer(rs.getInt(i+1)));
			}
			else if (returnnames[i].equals("status")) {
				data.put(returnnames[i], new Integer(rs.getInt(i+1)));
			}			
			else if (returnnames[i].equals("priority")) {
				data.put(returnnames[i], new Integer(rs.getInt(i+1)));
			}
			else if (returnnames[i].equals("target_duration")) {
				target_duration = rs.getFloat(i+1);
				data.put(returnnames[i], new Float(target_duration));
			}
			else if (returnnames[i].equals("target_costs")) {
				data.put(returnnames[i], new Float(rs.getFloat(i+1)));
			}
			else if (returnnames[i].equals("actual_duration")) {
				actual_duration = rs.getFloat(i+1);
				data.put(returnnames[i], new Float(actual_duration));
			}
			else if (returnnames[i].equals("actual_costs")) {
				data.put(returnnames[i], new Float(rs.getFloat(i+1)));
			}											
			else if (returnnames[i].equals("private")) {
				// Only "s" means private; null leaves the key unset, and any other value gives
				// false.
				if (rs.getString(i+1) != null) {
					if (rs.getString(i+1).equals("s"))
						data.put("private", new Boolean(true));
					else
						data.put("private", new Boolean(false));
				}
			}			
			else { // FOR String and all other Objects
				// Columns without a case above are stored as the driver's object, e.g. title and
				// note.
				data.put(returnnames[i], rs.getObject(i+1));
			}
		}
		
		/* mapping of durations */
		if (data.get("duration_type") != null) {
			String duration_type = data.get("duration_type").toString();
			if (duration_type.equals("H")) {
				target_duration = target_duration * 60;
				actual_duration = actual_duration * 60;
			} else if (duration_type.equals("D")) {
				target_duration = target_duration * 24 * 60;
				actual_duration = actual_duration * 24 * 60;
			}
			data.put("duration_type", "M");  // M = minute
			data.put("actual_duration", new Float(actual_duration));
			data.put("target_duration", new Float(target_duration));
		}
		
		/* add recurrence information */
		
		if (recurrence_id > 0 && recurrence_pos == 0) {
			data = getRecurringInformation(data);
		}
		else {
			data.put("recurrence_type",new Integer(0));
		}
		
		// A personal folder of "0" from getParticipants is dropped so it reads as absent.
		if (data.get("personal_folder_id") != null && data.get("personal_folder_id").toString().equals("0"))
			data.remove("personal_folder_id");
		
		getdata = true;
	}
	
	public Date getDateCompleted() {
		return (Date)get(DATE_COMPLETED);
	}
	
	/**
	 * Numeric getters return 0 for a null field instead of failing on the cast; they expect the
	 * Integer or Float types that next() and the setters store.
	 */
	public int getStatus() {
		if (isNull(STATUS))
			return 0;
		return ((Integer)get(STATUS)).intValue();
	}

	public int getPriority() {
		if (isNull(PRIORITY))
			return 0;
		return ((Integer)get(PRIORITY)).intValue();
	}	

	public int getPercentComplete() {
		if (isNull(PERCENT_COMPLETE))
			return 0;
		return ((Integer)get(PERCENT_COMPLETE)).intValue();
	}
	
	public float getActualCosts() {
		if (isNull(ACTUAL_COSTS))
			return 0;
		return ((Float)get(ACTUAL_COSTS)).floatValue();
	}
	
	public float getTargetCosts() {
		if (isNull(TARGET_COSTS))
			return 0;
		return ((Float)get(TARGET_COSTS)).floatValue();
	}	

	public float getActualDuration() {
		if (isNull(ACTUAL_DURATION))
			return 0;
		return ((Float)get(ACTUAL_DURATION)).floatValue();
	}
	
	public float getTargetDuration() {
		if (isNull(TARGET_DURATION))
			return 0;
		return ((Float)get(TARGET_DURATION)).floatValue();
	}

	/**
	 * String getters return whatever data holds, null when the field is absent.
	 */
	public String getTripMeter() {
		return (String)get(TRIP_METER);
	}	

	public String getCurrency() {
		return (String)get(CURRENCY);
	}
	
	public String getDurationType() {
		return (String)get(DURATION_TYPE);
	}
	
	public String getBillingInformation() {
		return (String)get(BILLING_INFORMATION);
	}
	
	public String getCompanies() {
		return (String)get(COMPANIES);
	}
	
	/**
	 * Returns a fresh query that is not a delete query, not bound to this object's current query.
	 */
	public OXSearchQuery getSearchQuery() {
		return new SearchQuery();
	}
	
	/**
	 * Setters only store the value; ranges are checked in save, e.g. setStatus(6) passes here and
	 * fails on save.
	 */
	public void setStatus(int status) {
		data.put(STATUS, new Integer(status));
	}	

	public void setPriority(int priority) {
		data.put(PRIORITY, new Integer(priority));
	}	

	public void setPercentComplete(int percent_complete) {
		data.put(PERCENT_COMPLETE, new Integer(percent_complete));
	}
	
	public void setActualCosts(float actual_costs) {
		data.put(ACTUAL_COSTS, new Float(actual_costs));
	}
	
	public void setTargetCosts(float target_costs) {
		data.put(TARGET_COSTS, new Float(target_costs));
	}
	
	public void setActualDuration(float actual_duration) {
		data.put(ACTUAL_DURATION, new Float(actual_duration));
	}
	
	public void setTargetDuration(float target_duration) {
		data.put(TARGET_DURATION, new Float(target_duration));
	}	

	public void setTripMeter(String trip_meter) {
		data.put(TRIP_METER, trip_meter);
	}	

	public void setCurrency(String currency) {
		data.put(CURRENCY, currency);
	}
	
	public void setDurationType(String duration_type) {
		data.put(DURATION_TYPE, duration_type);
	}
	
	public void setBillingInformation(String billing_information) {
		data.put(BILLING_INFORMATION, billing_information);
	}
	
	public void setCompanies(String companies) {
		data.put(COMPANIES, companies);
	}	
	
	/**
	 * Inserts when object_id is absent and updates otherwise. It resolves the target folder,
	 * checks write rights per modified field and the value ranges, and copies data into a
	 * TasksDataObject under mapped column keys. Create or write permission is checked before the
	 * write, and the new or existing id is stored back in data.
	 */
	public void save() throws Exception, OXConflictException, OXPermissionException, OXMandatoryFieldException{
		int object_id = 0;
		int folder_id = -1;
		
		String action = "insert";
		String user = null;
		String owner = null;
		
		String name = null;
		String value = null;
		String tmp = null;
		
		HashMap recdata = new HashMap();
		
		TasksNewEdit tne = null;
		TasksDataObject tdo = null;
		UserGroupHandle ugh = null;
		Participants pc = null;		
		Iterator it = null;		
		
		boolean move = false;
		
		ResultSet rs = null;
		boolean writeright = false;
		
		try{		
			// owner starts as the caller; for an update it becomes the stored creator, which the
			// write-own checks compare against.
			user = no.getUser();
			owner = user;
				
			tne = new TasksNewEdit(no);
			tdo = new TasksDataObject();
			
			ugh = Factory.newUserGroupHandle(no.getLDAP());
			pc = new Participants(tdo.getParticipants(), no, ugh, null);
			// The rs1.prg_tasks prefix stored here matches the keys built in the copy loop below.
			no.user.put("NAS_REF_RS_NAME","rs1.prg_tasks");
			
			tne.initTdo(tdo);
			
			/** check object_id/folder_id **/
			if (data.get("object_id") != null) {
				if (data.get("object_id") instanceof Integer)
					object_id = ((Integer)data.get("object_id")).intValue();
				else
					throw new OXConflictException("object_id is not an integer");
				action = "update";
				
				// The stored row and its participants are loaded into tdo so created_from can be
				// read from it.
				tne.fillDataObject(tdo, new StringBuffer("")
													.append(object_id)
													.toString());
				
				tne.fillParticipantObject(tdo, new StringBuffer("")
															.append(object_id)
															.toString());
				owner = tdo.dataToSite("rs1.prg_tasks.created_from");
			}
			
			if (data.get("folder_id") != null) {
				if (data.get("folder_id") instanceof Integer)
					folder_id = ((Integer)data.get("folder_id")).intValue();
				else
					throw new OXConflictException("folder_id is not an integer");
				if (folder_id == DEFAULTFOLDER) {
					folder_id = Integer.parseInt(OXFolderTools.getTaskStandardFolder(no.getUser(), no.con));
					if (folder_id == -99)
						throw new OXConflictException("no default task folder");
				}
				// If the given folder does not hold the task, the save is treated as a move into
				// that folder.
				if (!OXFolderTools.existsObjectInTaskFolder(new StringBuffer("")
																		.append(object_id)
																		.toString(), new StringBuffer("")
																							.append(folder_id)
																							.toString(),
																		con)) {
					move = true;
				}
				// A move of a stored task also needs the right to change it in the folder it is in
				// now, as an edit in place there would (writeright).
				if (move && action.equals("update")) {
					OCLPermission source = OXFolderTools.getMergedPermissionsFromMap(InitWorker.oxfolderpool.requestOXFolderObject(no.global, new StringBuffer("")
																							.append(OXFolderTools.getFolderFromTaskID(new StringBuffer("").append(object_id).toString(), user, con))
																							.toString(), no.con), user, memberingroups, no.con);
					writeright = source.canWriteAllObjects() || (source.canWriteOwnObjects() && owner.equals(user));
				}
				oxfolderobject = InitWorker.oxfolderpool.requestOXFolderObject(no.global, new StringBuffer("")
																						.append(folder_id)
																						.toString(), no.con);
				oxfm = OXFolderTools.getOxFolderObjectFromMap(oxfolderobject);
				// The target folder must be a task folder, moved or not.
				if (!OXFolderTools.isFolderTask(oxfm))
					throw new OXConflictException("wrong folder type");
			} else {
				// An insert needs a folder; an update without one stays in the task's current
				// folder.
				if (action.equals("insert"))
					throw new OXConflictException("missing field: folder_id");
				try {
					folder_id = OXFolderTools.getFolderFromTaskID(new StringBuffer("")
																				.append(object_id)
																				.toString(), user, con);								
					if (folder_id == -1)
						throw new OXConflictException("object not found");
					oxfolderobject = InitWorker.oxfolderpool.requestOXFolderObject(no.global, new StringBuffer("")
																				.append(folder_id)
																				.toString(), no.con);
					oxfm = OXFolderTools.getOxFolderObjectFromMap(oxfolderobject);																												
				}catch(NumberFormatException nfexc) {
					throw new OXConflictException("folder_id is not an integer");
				}
			}
			
			// The resolved id is stored, but tdo and the session only get the folder when the
			// caller gave one, and then as given (e.g. -1 rather than the resolved standard
			// folder).
			setFolderID(folder_id);
			
			if (data.get("folder_id") != null) {
				tdo.folderID = data.get("folder_id").toString();
				no.global.put("oxfolder_id", data.get("folder_id").toString());
			}
			
			tne.createFolderDeps(tdo);
			
			// These are the target or current folder's permissions; writeright was taken from the
			// source folder above.
			oclp = OXFolderTools.getMergedPermissionsFromMap(oxfolderobject, user, memberingroups, no.con);
			
			ArrayList writefields = getWriteableFields();
			
			StringBuffer sb_forbidden = new StringBuffer();			
				
			boolean ok = false;
			// Each modified name must be writeable; object_id and folder_id are let through too.
			// All refused names are joined into one error, e.g. "No Permission to write fields:
			// creation_time,attachment_flag".
			for (it = modifiedfields.iterator();it.hasNext();) {
				name = it.next().toString();
				ok = false;
				for (int i = 0; i < writefields.size();i++) {
					if (writefields.get(i).toString().equals(name))
						ok = true;
					else if (name.equals("object_id"))
						ok = true;
					else if (name.equals("folder_id"))
						ok = true;
					
				}
				if (!ok) {
					if (sb_forbidden.toString().length() > 0)
						sb_forbidden.append(",");
					sb_forbidden.append(name);
				}
			}
			
			if (sb_forbidden.toString().length() > 0)
				throw new OXPermissionException(new StringBuffer()
													.append("No Permission to write fields: ")
													.append(sb_forbidden.toString())
													.toString());

			// Dates are turned into millisecond strings before the copy loop, e.g. a Date one
			// second after the epoch becomes "1000".
			if (data.get("start_date") != null) {
				if (data.get("start_date") instanceof Date) {
					Date d = (Date)data.get("start_date");
					data.put("start_date", new StringBuffer("")
												.append(d.getTime())
												.toString());
				} else 
					throw new OXConflictException("start_date is not a java.util.Date");
			}

			if (data.get("end_date") != null) {
				if (data.get("end_date") instanceof Date) {
					Date d = (Date)data.get("end_date");
					data.put("end_date", new StringBuffer("")
												.append(d.getTime())
												.toString());
				} else 
					throw new OXConflictException("end_date is not a java.util.Date");
			}	
			
			// percent_complete must be an Integer from 0 to 100 inclusive; 101 or -1 is refused.
			if (data.get(PERCENT_COMPLETE) != null) {
				if (!(data.get(PERCENT_COMPLETE) instanceof Integer)) {
					throw new OXConflictException("percent_complete is not an integer");
				} else {
					int percent_complete = ((Integer)data.get(PERCENT_COMPLETE)).intValue();
					if (percent_complete < 0 || percent_complete > 100)
						throw new OXConflictException("percent_complete is not between 0 and 100");
				}
			}
			
			if (data.get(STATUS) != null) {
				if (!(data.get(STATUS) instanceof Integer)) {
					throw new OXConflictException("status is not an integer");
				}
				else {
					int status = ((Integer)data.get(STATUS)).intValue();
					if (status < NOT_STARTED || status > DEFERRED) {
						throw new OXConflictException(new StringBuffer("unknown value in status: ").append(data.get(STATUS)).toString());					
					}
				}
			}			
			
			if (data.get(PRIORITY) != null) {
				if (!(data.get(PRIORITY) instanceof Integer)) {
					throw new OXConflictException("priority is not an integer");
				}
				else {
					int priority = ((Integer)data.get(PRIORITY)).intValue();
					if (priority < LOW || priority > HIGH) {
						throw new OXConflictException(new StringBuffer("unknown value in priority: ").append(data.get(PRIORITY)).toString());					
					}
				}
			}			
			
			// Only a true value asks for member mail; false or absent leaves mailtomembers
			// untouched.
			if (data.get("notify_participants") != null) {
				if (!(data.get("notify_participants") instanceof Boolean)) {
					throw new OXConflictException("notify_participants is not a java.lang.Boolean");
				} else {
					if (((Boolean)data.get("notify_participants")).booleanValue())
						tdo.updateData("mailtomembers","yes");
				}
			}				
			
			// The numeric type 1 to 4 is replaced by its name before writeRecurrenceData and the
			// copy loop read it; 0 (no recurrence, as next() gives it) removes the key.
			if (data.get("recurrence_type") != null) {
				/* map numeric recurrence type to its name */
				try{
					int recurrence_type = ((Integer)data.get("recurrence_type")).intValue();
					
					if (recurrence_type == 0)
						data.remove("recurrence_type");
					else if (recurrence_type == 1)
						data.put("recurrence_type", "daily");						
					else if(recurrence_type == 2)
						data.put("recurrence_type", "weekly");
					else if(recurrence_type == 3)
						data.put("recurrence_type", "monthly");
					else if(recurrence_type == 4)
						data.put("recurrence_type", "yearly");
					else
						throw new OXConflictException("recurrence_type is not between 1 and 4");
				}catch(ClassCastException ccexc){
					throw new OXConflictException("recurrence_type is not an integer");
				}
			}
			
			// writeRecurrenceData derives the recurrence keys from data; they are given to tdo
			// under their own names, not through getMappedField.
			if (data.get("recurrence_type") != null) {
				String recurrence_type = data.get("recurrence_type").toString();
				
				recdata = writeRecurrenceData(data);
				
				for (it = recdata.keySet().iterator();it.hasNext();){
					name = it.next().toString();
					tdo.updateData(name, recdata.get(name).toString());
				}				
			}

			// Each field with a column mapping is copied as a string to rs1.prg_tasks.<column>; a
			// null value removes that key from tdo and the session instead, and names without a
			// mapping are skipped.
			for (it = data.keySet().iterator();it.hasNext();){
				name = it.next().toString();
				if (data.get(name) != null) { 
					value = data.get(name).toString();
					name = getMappedField(name);
					if (name != null)
						tdo.updateData(new StringBuffer("rs1.")
											.append(tablename)
											.append(".")
											.append(name).toString(), value);
				} else {
					name = getMappedField(name);  // Deletion
					if (name != null) {
						tdo.removeData(new StringBuffer("rs1.")
											.append(tablename)
											.append(".")
											.append(name)
											.toString());
						no.user.remove(new StringBuffer("rs1.")
										.append(tablename)
										.append(".")
										.append(name)
										.toString());
					}
				}
			}
			
			// The alarm goes to tdo as the notification value and must be an Integer.
			if (data.get("alarm") != null) {
				if (data.get("alarm") instanceof Integer) {
					if (data.get("alarm") != null)
						tdo.updateData("notification", data.get("alarm").toString());
				} else
					throw new OXConflictException("alarm is not an integer");
			}
			
			// update/insert
			
			if (action.equals("insert")) {		
				// An insert takes every participant user and group set on this object.
				for (it = getParticipantUsers(); it.hasNext(); ) {
					tmp = it.next().toString();
					pc.addParticipant(tmp);
				}
				for (it = getParticipantGroups(); it.hasNext(); ) {
					tmp = it.next().toString();
					pc.addGroup(tmp);
				}
				
				tne.initPropertyValues(tdo);
				
				// Create permission is checked after tdo is built and before insertTask; the
				// returned id string becomes the new object_id.
				if (!oclp.canCreateObjects())
					throw new OXPermissionException("no permission to create object");
				
				object_id = Integer.parseInt(tne.insertTask(tdo));
			} else if (action.equals("update")) {
				// An update only replaces participants when users or groups were loaded or set on
				// this object.
				if (users != null) {
					for (it = getParticipantUsers();it.hasNext();){
						tmp = it.next().toString();
						pc.addParticipant(tmp);
					}
				}
				if (groups != null) {
					for (it = getParticipantGroups(); it.hasNext(); ) {
						tmp = it.next().toString();
						pc.addGroup(tmp);
					}
				}
				
				tne.initPropertyValues(tdo);
				
				// A move needs create permission in the target folder and the right to change the
				// task where it is. The id is read back from intfield01 after updateTask.
				if (move) {
					if (!writeright)
						throw new OXPermissionException("no permission to edit this object");
					if (!oclp.canCreateObjects())
						throw new OXPermissionException("no permission to create object");
					tne.updateTask(tdo, new StringBuffer("")
											.append(object_id)
											.toString());
					object_id = Integer.parseInt(no.user.get(new StringBuffer("rs1.").append(tablename).append(".intfield01").toString()).toString());
				} else {
					// An edit in place needs write-all rights, or write-own rights with the caller
					// as creator; a user with only write-own rights is refused on another user's
					// task.
					if (!oclp.canWriteAllObjects() 
						&& (!oclp.canWriteOwnObjects() || !owner.equals(user)))
						throw new OXPermissionException("no permission to edit this object");
						tne.updateTask(tdo, new StringBuffer("")
													.append(object_id)
													.toString());
				}	
			}
			// The object counts as loaded with data as current, so saveConfirm can run and next()
			// does not convert a row over these values.
			data.put("object_id", new Integer(object_id));
			isload = true;
			getdata = true;
		}catch(ComfireMandatoryException cmexc) {
			// Mandatory-field failures from the task layer are rethrown under this class's
			// exception type; the directory handle is closed in all cases.
			throw new OXMandatoryFieldException(cmexc.getMessage());
		}finally {
			if (ugh != null)
				ugh.close();
		}
	}
	
	/**
	 * Resolves the task's folder, checks delete rights against the stored creator, mails the
	 * participants and then deletes the task. isload is cleared only after the delete succeeds.
	 */
	public void delete() throws Exception, OXConflictException, OXPermissionException {
		int object_id = 0;
		int folder_id = -1;
		TasksNewEdit tne = null;
		TasksDataObject tdo = null;
		
		// The folder is resolved in the same way as in load(): -1 means the default folder, a
		// given folder must hold the task, and otherwise the task's own folder is looked up.
		if (!data.containsKey("object_id"))
			throw new OXMandatoryFieldException("missing field: object_id");
		
		if (data.get("object_id") instanceof Integer)
			object_id = ((Integer)data.get("object_id")).intValue();
		else
			throw new OXConflictException("object_id is not an Integer");

		if (data.get("folder_id") != null) {
			if (data.get("folder_id") instanceof Integer)
				folder_id = ((Integer)data.get("folder_id")).intValue();
			else
				throw new OXConflictException("folder_id is not an integer");
			if (folder_id == DEFAULTFOLDER) {
				folder_id = Integer.parseInt(OXFolderTools.getTaskStandardFolder(no.getUser(), no.con));
				if (folder_id == -99)
					throw new OXConflictException("no default task folder");
			}
			if (! OXFolderTools.existsObjectInTaskFolder(new StringBuffer("")
																					.append(object_id)
																					.toString(), new StringBuffer("")
																										.append(folder_id)
																										.toString(),
																					con))
				throw new OXConflictException("object not found");
		}else {
			try {
				folder_id = OXFolderTools.getFolderFromTaskID(new StringBuffer("")
																		.append(object_id)
																		.toString(), user, con);								
				if (folder_id == -1)
					throw new OXConflictException("object not found");				
			}catch(NumberFormatException nfexc) {
				throw new OXConflictException("folder_id is not an integer");
			}
		}
		
		tne = new TasksNewEdit(no);
		tdo = new TasksDataObject();
		
		// The stored row and participants are loaded so the creator can be read for the delete-own
		// check.
		tne.fillDataObject(tdo, new StringBuffer("")
											.append(object_id)
											.toString());
		
		tne.fillParticipantObject(tdo, new StringBuffer("")
													.append(object_id)
													.toString());
									
		String owner = tdo.dataToSite("rs1.prg_tasks.created_from");		
		
		oxfolderobject = InitWorker.oxfolderpool.requestOXFolderObject(no.global, new StringBuffer("")
																.append(folder_id)
																.toString(), no.con);
		oxfm = OXFolderTools.getOxFolderObjectFromMap(oxfolderobject);
		oclp = OXFolderTools.getMergedPermissionsFromMap(oxfolderobject, user, memberingroups, con);
		
		// Delete needs delete-all rights, or delete-own rights with the caller as creator.
		if (!oclp.canDeleteAllObjects() && (!oclp.canDeleteOwnObjects() || !owner.equals(user)))
			throw new OXPermissionException("no permission to delete this object");
	
		UserGroupHandle ugh = null;
	
		try {
			MailHandle mh = new MailHandle();
			// The SMTP port comes from the session globals as a string and must parse as an
			// integer.
			mh.setSmtp(no.getSmtpServer(), Integer.parseInt((String)no.global.get("smtpport")));
			mh.setLanguage(no.getLanguage());
			mh.setFrom(no.getUserEmail());
			// The template path is <HTMLPATH>/<language>/mail/task_delete.htm, picked by the
			// session language.
			mh.setTemplate(new File(new StringBuffer()
											.append(ComfireConfig.properties.getProperty("HTMLPATH"))
											.append("/")
											.append(no.getLanguage())
											.append("/mail/task_delete.htm")
											.toString()));	
			
			ugh = Factory.newUserGroupHandle(no.getLDAP());
			
			Participants pc = new Participants();
			pc.setUserGroupHandle(ugh);
			
			// The notice is given the task and member table names and the id, and is sent before
			// delTask removes the task.
			mh.sendPrefilledMessage(pc , no.con,"prg_tasks","prg_tasks_members",new StringBuffer("")
																						.append(object_id)
																						.toString());
			
			DeleteObjects delo = new DeleteObjects(no);
			delo.delTask(new StringBuffer("")
							.append(object_id)
							.toString());
			isload = false;								
		} finally {
			if (ugh != null)
				ugh.close();
		}
	}
	
	public void saveConfirm(int confirm) throws Exception, OXConflictException, OXPermissionException{
		// Confirms for the session user.
		saveConfirm(this.user, confirm);
	}
	
	/**
	 * Stores a participant's confirmation (0 none, 1 accepted, 2 declined) for the loaded task. A
	 * share user always confirms for the folder owner, and confirming for someone else needs write
	 * permission.
	 */
	public void saveConfirm(String confirm_user, int confirm) throws Exception, OXConflictException, OXPermissionException {
		boolean b_confirm = false;
	
		// Needs load or save first, since object_id in data and oclp must be set.
		if (!isload)
			throw new OXConflictException("object not loaded");
		
		// A share user's confirmation is recorded for the folder owner, replacing the given user.
		if (oclp.getRole() == OXFolder.Permission.SHARE_USER) {
			confirm_user = mapOwnerToPUID(OXFolderTools.getOwner(oxfm)); 
		}
		
		if (!canRead())
			throw new OXPermissionException("no permission to write confirm");
		
		if (! confirm_user.equals(user) && !canWrite())
			throw new OXPermissionException(new StringBuffer()
												.append("no permission to confirm appointment for user: ")
												.append(confirm_user)
												.toString());
	

		b_confirm = taskConfirm(no, confirm_user, confirm,((Integer)data.get("object_id")).intValue());
	
		if (!b_confirm)
			throw new OXConflictException(new StringBuffer()
												.append("can not confirm user: ")
												.append(confirm_user)
												.toString());
	}
	
	/**
	 * <p>Resets the query and the state flags to default values</p>
	 *
	 */
	public void reset() {
		// The parent reset runs first; then the SELECT, WHERE and ORDER parts, the flags and the
		// folder state are cleared. sqlfields must already be built, which the constructor does
		// before its reset call.
		super.reset();
		
		SQL_Simple_Select = new StringBuffer()
									.append("SELECT ")
									.append(sqlfields)
									.append(" FROM ")
									.append(tablename)
									.toString();
		SQL_Simple_Where = "";
		SQL_Simple_Order = "";		
		
		canread 								= false;
		canwrite 								= false;
		candelete 								= false;
		
		oxfolderobject 							= null;
		oxfm 									= null;		
		
	}
	
	/**
	 * Reads the member rows of task id from the given member table and adds each member as a
	 * participant user with a status. The row of the checking user also gives personal_folder_id,
	 * and that user is the folder owner for a share user.
	 */
	protected void getParticipants(nasObject no, String membertablename, String id) throws Exception {
		String membername = null;
		String confirm = null;
		
		String checkuser = user;
		
		if (oclp.getRole() == OXFolder.Permission.SHARE_USER) {
			checkuser = mapOwnerToPUID(OXFolderTools.getOwner(oxfm));
		} 
		
		String sql = (new StringBuffer())
						.append("SELECT member_uid, confirm, pfid FROM ")
						.append(membertablename)
						.append(" WHERE object_id = ")
						.append(id)
						.toString();
	
		PreparedStatement ps = con.prepareStatement(sql);
		ResultSet rs = ps.executeQuery();
		
		while (rs.next()){
			membername = rs.getString(1);
			confirm = rs.getString(2);
			
			// The member's pfid is stored as a string; next() removes it again when it is "0".
			if (membername.equals(checkuser))
				data.put("personal_folder_id", new StringBuffer("")
														.append(rs.getInt(3))
														.toString());
			
			// Stored confirm values map to statuses: null or "n" to 0, "t" to 1, "f" to 2; any
			// other value adds no participant.
			if (confirm == null)
				addParticipantUser(membername,0);
			else if (confirm.equals("t"))
				addParticipantUser(membername,1);
			else if (confirm.equals("f"))
				addParticipantUser(membername,2);
			else if (confirm.equals("n"))
				addParticipantUser(membername,0);
		}
		rs.close();
		ps.close();
	}
	
	/**
	 * Returns the caller's notification value for the task from the first matching row, or 0 when
	 * there is none.
	 */
	protected int getAlarm(String id ) throws Exception{
		String sql = (new StringBuffer())
							.append("SELECT notification FROM prg_tasks_notification WHERE object_id = ")
							.append(id)
							.append(" AND member_uid LIKE ?")
							.toString();
						
		PreparedStatement ps = con.prepareStatement(sql);
		ps.setString(1, user);
		ResultSet rs = ps.executeQuery();
		int alarm = 0;
		if (rs.next())
			alarm = rs.getInt(1);
		rs.close();
		ps.close();
		return alarm;						

	}

	/**
	 * Returns the caller's stored confirm value, "" when the caller has no member row and null
	 * when the column is null.
	 */
	protected String getConfirm(String id) throws Exception{
		String confirm_value = "";
		String sql = (new StringBuffer())
						.append("SELECT confirm FROM ")
						.append("prg_tasks_members")
						.append(" WHERE object_id = ")
						.append(id)
						.append(" AND member_uid LIKE ?")
						.toString();
		PreparedStatement ps = con.prepareStatement(sql);
		ps.setString(1, user);
		ResultSet rs = ps.executeQuery();
		if (rs.next())
			confirm_value = rs.getString(1);
		rs.close();
		return confirm_value;
	}	
	
	/**
	 * Maps confirm 0 to null, 1 to "t" and 2 to "f" (any other value also gives null) and stores
	 * it for the user. Every error is logged and reported as false.
	 */
	protected boolean taskConfirm(nasObject no,
								   String user,
								   int confirm,
								   int object_id) {
		try{
			String tmp = null;
			if (confirm == 0) 
				tmp = null;
			else if (confirm == 1)
				tmp = "t";
			else if (confirm == 2)
				tmp = "f";
				
			return HTMLConfirmation.storeConfirmation(no.con,"prg_tasks_members",
															 new StringBuffer("")
															 			.append(object_id)
															 			.toString(),
															 			user,
															 			tmp,
															 "");
		}catch(Exception exc) {
			System.out.println( new StringBuffer()
										.append("ERROR: OXTask.taskConfirm: ")
										.append(exc)
										.toString());
			exc.printStackTrace();
			return false;
		}
	}
	
	/**
	 * A substring test on the rights string, so any right containing "task_r", such as "task_rw",
	 * grants access.
	 */
	protected boolean hasGlobalPermission(){
		String global_rights = no.global.get("INTRANET-RIGHTS").toString();
		String modul_access = new StringBuffer("task_r").toString();
		if (global_rights.indexOf(modul_access) != -1){
			return true;
		}
		return false;
	}
	
	/**
	 * Checks module access first, then builds the name and column lists, the SELECT column list
	 * and the readable and writeable field lists, and finally resets the query state.
	 */
	protected OXTask(Object o) throws OXPermissionException {
		setInternalObject(o);
		
		if (!hasGlobalPermission())
			throw new OXPermissionException("no permission to access task modul");		
		
		// API names in result column order; position i here must match position i in fields.
		names = new ArrayList();
		names.add("creation_time"); 	
		names.add("created_by"); 
		names.add("last_modified");
		names.add("modified_by");
		names.add("folder_id");
		names.add("start_date");
		names.add("end_date");
		names.add("date_completed");
		names.add("object_id");
		names.add("target_costs");
		names.add("actual_costs");
		names.add("target_duration");
		names.add("actual_duration");
		names.add("rightsid");
		names.add("attachment_flag");
		names.add("title");
		names.add("note");
		names.add("project_id");
		names.add("priority");
		names.add("percent_complete");
		names.add("duration_type");
		names.add("type_of_costs");
		names.add("currency");
		names.add("categories");
		names.add("recurrence_type");
		names.add("status");
		names.add("trip_meter");
		names.add("billing_information");
		names.add("companies");
		names.add("private");
		
		// Table columns in the same order as names, e.g. intfield01 at position 9 pairs with
		// object_id.
		fields = new ArrayList();
		fields.add("creating_date");
		fields.add("created_from"); 
		fields.add("changing_date");
		fields.add("changed_from"); 
		fields.add("fid");
		fields.add("timestampfield01");
		fields.add("timestampfield02");
		fields.add("timestampfield03");		
		fields.add("intfield01");
		fields.add("intfield02");
		fields.add("intfield03");
		fields.add("intfield04");	
		fields.add("intfield05");		
		fields.add("intfield06");
		fields.add("intfield07");	
		fields.add("field01");	
		fields.add("field02");
		fields.add("field03");	
		fields.add("field04");	
		fields.add("field05");
		fields.add("field06");
		fields.add("field08");
		fields.add("field09");
		fields.add("field10");										
		fields.add("field11");
		fields.add("field12");										
		fields.add("field13");
		fields.add("field14");
		fields.add("field15");										
		fields.add("group_right");

		returnnames = new String[names.size()];
		
		StringBuffer sb = new StringBuffer();
		
		// Both lists have 30 entries; the loop appends each column with a comma and copies the API
		// name at the same index.
		for (int i = 0; i < fields.size(); i++) {
			sb.append(new StringBuffer()
							.append(fields.get(i).toString())
							.append(",")
							.toString());
			returnnames[i] = names.get(i).toString();
		}
		
		// Drops the trailing comma from the joined column list.
		sqlfields = sb.substring(0,sb.length()-1).toString();			
		
		// Readable fields are all API names plus derived ones (participants, recurrence details,
		// alarm), minus rightsid.
		readablefields = (ArrayList)names.clone();
		
		readablefields.add("personal_folder_id");
		readablefields.add("participants");
		readablefields.add("interval");
		readablefields.add("days");
		readablefields.add("month");
		readablefields.add("day_in_month");
		readablefields.add("until");
		readablefields.add(AFTER_COMPLETE);
		readablefields.add("alarm");
		readablefields.add("notify_participants");
		readablefields.remove(readablefields.indexOf("rightsid"));
		
		// Writeable fields are the readable ones minus the server-set creation, modification and
		// attachment fields.
		writeablefields = (ArrayList)readablefields.clone();
		
		writeablefields.remove(writeablefields.indexOf("creation_time"));
		writeablefields.remove(writeablefields.indexOf("created_by"));
		writeablefields.remove(writeablefields.indexOf("last_modified"));
		writeablefields.remove(writeablefields.indexOf("modified_by"));
		writeablefields.remove(writeablefields.indexOf("attachment_flag"));				
		
		tsql = new TasksSQL();
		
		// reset runs last because it builds SQL_Simple_Select from sqlfields.
		reset();
	}
	
	/**
	 * Query settings for task searches; the delete flag is fixed at construction and makes
	 * createQuery read the deleted-task tables.
	 */
	public class SearchQuery extends OXSqlObject.SearchQuery {
		boolean searchsubfolder = false;
		boolean deletequery = false;
		/**
		 * Participant names are kept in a set, so adding the same name twice stores it once.
		 */
		HashSet participants = new HashSet();
	
		public boolean isDeleteQuery() {
			return deletequery;
		}
	
		public boolean getSubfolderSearch() {
			return searchsubfolder;
		}
		
		public void setSubfolderSearch(boolean b) {
			searchsubfolder = b;
		}
		
		public void setFolderID(int folder_id) {
			set("folder_id",new Integer(folder_id));
		}
		
		public void setCategories(String categories) {
			set("categories",categories);
		}
		
		public void addParticipant(String name){
			participants.add(name);	
		}
		
		public Iterator getParticipants(){
			return participants.iterator();	
		}
		
		public SearchQuery() {
			super();
		}
		
		/**
		 * Passing true makes this a query over deleted tasks.
		 */
		public SearchQuery(boolean deletequery) {
			super();
			this.deletequery = deletequery;
		}		
	}
	
}
