/*
 * Maps rows of the folder tree table onto a name-keyed data map and back, and runs folder load,
 * insert, update, move and delete through the folder tools and folder actions. A query setter
 * (setSimpleQuery or setDeleteQuery) builds SQL from the column list sqlfields and a since
 * timestamp. next() then copies each row into data under public names, turns module and type
 * strings into int constants, marks the default folder and, unless reading deleted rows, fills the
 * Permission inner class from the folder's permission rows. load and delete require integer
 * object_id and folder_id, and save treats a present object_id as an update; each fetches the
 * folder map from the pool and merges the caller's permission before acting.
 */
package com.calralia.api;

import com.calralia.groupware.CalendarBase;
import com.calralia.groupware.InitWorker;
import com.calralia.server.OCLPermission;
import com.calralia.tools.OXFolderTools;
import com.calralia.tools.conf.GlobalConfig;
import com.calralia.tools.oxfolder.OXFolderAction;
import com.calralia.tools.oxfolder.OXFolderLogicException;
import com.calralia.tools.oxfolder.OXFolderPermissionException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Columns are paired by position: names[i] is the public key for fields[i], so both lists must
 * keep the same length and order.
 */
public class OXFolder extends OXSqlObject {
	
	public static final String CREATED_BY = "created_by";

	public static final String LAST_MODIFIED = "last_modified";

	public static final String MODIFIED_BY = "modified_by";

	public static final String OWNER = "owner";

	public static final String CREATOR = "creator";
	
	public static final String FOLDER_ID = "folder_id";

	public static final String MODULE = "module";
	
	public static final String TYPE = "type";
	
	public static final String TITLE = "title";
	
	public static final String DEFAULTFOLDER = "defaultfolder";
	
	public static final String PERMISSIONS = "permissions";
	
	/**
	 * Values for the TYPE key and the selector of setSimpleQuery; next() also writes SHARED (3)
	 * into FOLDER_ID for folders shared with the user.
	 */
	public static final int PRIVATE = 1;
	
	public static final int PUBLIC = 2;
	
	public static final int SHARED = 3;
	
	public static final int GLOBALADDRESSBOOK = 4;
	
	public static final int INTERNALUSERS = 5;
	
	/**
	 * Module values; next() maps the stored strings "task", "calendar", "contact" and "unbound" to
	 * these, and save maps them back.
	 */
	public static final int TASK = 1;
	
	public static final int CALENDAR = 2;
	
	public static final int CONTACT = 3;
	
	public static final int UNBOUND = 4;
	
	/**
	 * tablename feeds the base select built in reset, del_tablename only setDeleteQuery, and
	 * permissiontable both the query subselects and the permission read in next().
	 */
	protected static final String tablename = "oxfolder_tree";
	
	protected static final String del_tablename = "del_oxfolder_tree";
	
	protected static final String allgroupsandusers = "all_ox_users_and_ox_groups";
	
	protected static final String permissiontable = "oxfolder_permissions";

	protected boolean canread = false;
	
	protected boolean canwrite = false;
	
	protected boolean candelete = false;
	
	/**
	 * Public names in select-column order, so returnnames[i] is read from result column i+1.
	 */
	protected String[] returnnames = null;
	
	/**
	 * Comma-joined database columns, built once in the constructor and embedded in every select.
	 */
	protected String sqlfields = null;
	
	/**
	 * Folder map from the pool and the object extracted from it; load, save, delete and next()
	 * refresh both, and reset clears them.
	 */
	private Map oxfolderobject = null;
	
	private Map oxfm = null;

	/**
	 * Merged permission of the caller on the folder last fetched; canRead and canWrite decide from
	 * it.
	 */
	protected OCLPermission oclp = null;
	
	/**
	 * Permission list for the current row, created once and cleared with init() for each later
	 * row.
	 */
	protected Permission p = null;
	
	private String since_string = null;
	
	protected String memberingroups = null;
	
	protected OXSqlObject.SearchQuery oxsearch = null;
	
	/**
	 * Set only by the GLOBALADDRESSBOOK and INTERNALUSERS queries and used by next() as the type
	 * of "system" rows; reset does not clear it.
	 */
	int specialtype = 0;
	
	/**
	 * True after setDeleteQuery, making next() stop before any pool request or permission read.
	 */
	protected boolean delete = false;

	public static OXFolder createOXFolder(Object o){
		return new OXFolder(o);
	}
	
	/**
	 * Reads the group membership string from the shared global map, then restores the base query
	 * state.
	 */
	protected void init(){
		memberingroups = (String)no.global.get("memberingroups");
		reset();
	}
	
	/**
	 * setSince must run first because the where clause embeds since_string; rows come from
	 * del_tablename, created or changed at or after t, with no ordering.
	 */
	public void setDeleteQuery(Date t) throws Exception,OXConflictException,OXPermissionException{
		//compute since
		setSince(t);

		SQL_Simple_Select		= "SELECT "+sqlfields+" FROM "+del_tablename;
		SQL_Simple_Where 		= "WHERE (creating_date >= '"+since_string+"' OR changing_date >= '"+since_string+"')";
		SQL_Simple_Order 		= "";
		setSQL(SQL_Simple_Select+" "+SQL_Simple_Where+" "+SQL_Simple_Order);
		
		oxsearch = new SearchQuery();
		delete = true;
		return;		
		
	}
	
	/**
	 * Replaces only the where clause; the select and order parts come from reset. An unknown type
	 * throws OXConflictException before setSQL is reached.
	 */
	public void setSimpleQuery(Date t, int type) throws Exception,OXConflictException,OXPermissionException{
		//compute since
		setSince(t);

		delete = false;
		// Private folders created by no.getUser() that have a permission row with fp >= 2 whose
		// user, group or all-entities entity matches, or an ADMIN_USER row matching any of these,
		// which needs no fp check.
		if (type == PRIVATE){
			SQL_Simple_Where 		= "WHERE "+
										"(creating_date >= '"+since_string+"' OR changing_date >= '"+since_string+"') "+
										"AND ("+
										"((type like 'private') AND (creator like '"+no.getUser()+"')) "+
										"AND " +
										"(fuid IN (" +
												"SELECT pid from "+permissiontable+" WHERE (((fp >= 2) "+
												"AND (((role = "+Permission.USER+") AND (entity like '"+no.getUser()+"')) "+
												"OR ((role = "+Permission.GROUP+") "+
												"AND ((entity IN ("+no.getMemberInGroups()+")) OR (entity like '"+no.getAllGroupsAndUsersString()+"'))))) "+
												"OR "+
												"((role = "+Permission.ADMIN_USER+") "+
												"AND ((entity like '"+no.getUser()+"') OR (entity IN ("+no.getMemberInGroups()+")) OR (entity like '"+no.getAllGroupsAndUsersString()+"'))))"+
											")"+
										")"+
									")";

		} else if (type == PUBLIC){
			// Same permission subselect as the private branch, but for public folders by any
			// creator.
			SQL_Simple_Where 		= "WHERE "+
										"(creating_date >= '"+since_string+"' OR changing_date >= '"+since_string+"') "+
										"AND ("+
										"(type like 'public') "+
										"AND " +
										"(fuid IN (" +
											"SELECT pid from "+permissiontable+" WHERE (((fp >= 2) "+
											"AND (((role = "+Permission.USER+") AND (entity like '"+no.getUser()+"')) "+
											"OR ((role = "+Permission.GROUP+") "+
											"AND ((entity IN ("+no.getMemberInGroups()+")) OR (entity like '"+no.getAllGroupsAndUsersString()+"'))))) "+
											"OR "+
											"((role = "+Permission.ADMIN_USER+") "+
											"AND ((entity like '"+no.getUser()+"') OR (entity IN ("+no.getMemberInGroups()+")) OR (entity like '"+no.getAllGroupsAndUsersString()+"'))))"+
											")"+
										")"+
									")";

		} else if (type == SHARED){
			// Private folders created by someone else, reachable only through a SHARE_USER row
			// with fp >= 2 matching the user, the groups or the all-entities string.
			SQL_Simple_Where 		= " WHERE "+
										"(creating_date >= '"+since_string+"' OR changing_date >= '"+since_string+"') "+
										"AND ("+
										"((type like 'private') AND (creator not like '"+no.getUser()+"')) "+
										"AND " +
										"(fuid IN (" +
											"SELECT pid from "+permissiontable+" WHERE ((fp >= 2) "+
											"AND ((role = "+Permission.SHARE_USER+") "+
											"AND ((entity like '"+no.getUser()+"') OR (entity IN ("+no.getMemberInGroups()+")) OR (entity like '"+no.getAllGroupsAndUsersString()+"')))))))"+
									" ";

		} else if (type == GLOBALADDRESSBOOK){
			// Selects one fixed folder by the "system_global" id from getSystemFolders; there is
			// no date filter, so t has no effect here.
			specialtype = GLOBALADDRESSBOOK;
			int systemglobalfolderid = Integer.parseInt(OXFolderTools.getSystemFolders(false,false,false,false,true,false,false,user,
					memberingroups,con).get("system_global").toString());
			SQL_Simple_Where = " WHERE fuid = "+systemglobalfolderid;
		} else if (type == INTERNALUSERS){
			specialtype = INTERNALUSERS;
			// Same as the address book branch, using the "system_ldap" id instead.
			int systemldapfolderid = Integer.parseInt(OXFolderTools.getSystemFolders(false,false,false,false,false,true,false,user,
					memberingroups,con).get("system_ldap").toString());
			SQL_Simple_Where = " WHERE fuid = "+systemldapfolderid;
		}
		else {
			throw new OXConflictException("unknown folder type: "+type);
		}
		setSQL(SQL_Simple_Select+" "+SQL_Simple_Where+" "+SQL_Simple_Order);
		
		oxsearch = new SearchQuery();
		return;
	}

	/**
	 * Throws OXMandatoryFieldException if an id is missing and OXConflictException if one is not
	 * an Integer or the folder does not lie below folder_id.
	 */
	public void load() throws Exception,OXConflictException,OXPermissionException{
		int folder_id = 0;
		int object_id = 0;
		if (data.get("object_id") == null) throw new OXMandatoryFieldException("missing field: object_id");
		if (!(data.get("object_id") instanceof Integer)) throw new OXConflictException("object_id is not an integer");
		object_id = ((Integer)data.get("object_id")).intValue();
		if (data.get(FOLDER_ID) == null) throw new OXMandatoryFieldException("missing field: folder_id");
		if (!(data.get(FOLDER_ID) instanceof Integer)) throw new OXConflictException("folder_id is not an integer");
		folder_id =  ((Integer)data.get(FOLDER_ID)).intValue();
		//the folder must lie below the given parent folder
		if (!OXFolderTools.isSubfolderOf(""+object_id,""+folder_id,con)){
			throw new OXConflictException("folder not found");
		}
		
		// The pool request and merged permission use the parent folder_id, not object_id, so the
		// access checks that follow judge the parent.
		oxfolderobject = InitWorker.oxfolderpool.requestOXFolderObject(no.global,""+folder_id,no.con);
		oxfm = OXFolderTools.getOxFolderObjectFromMap(oxfolderobject);
		oclp = OXFolderTools.getMergedPermissionsFromMap(oxfolderobject,user,memberingroups,no.con);
		// No order clause is appended; with object_id 42 the query is the base select followed by
		// WHERE fuid = 42.
		setSQL(SQL_Simple_Select+" WHERE fuid = "+object_id);
		
		getNext();
		
		get("object_id");
		// isload lets next(), canRead and canWrite proceed; clearing delete makes next() read the
		// permission rows.
		isload = true;
		this.delete = false;
	}
	
	/**
	 * The calendar is put in GMT before t is applied, so since_string holds t as GMT in the
	 * database pattern with seconds added.
	 */
	private void setSince(Date t)throws Exception{
		CalendarBase cal = new CalendarBase();
		cal.setTimeZone("GMT");
		cal.setCalendar(t);
		cal.setDefaultTimeZone();
		since_string = cal.getFormatedValue(GlobalConfig.getDateTimePattern("DATABASE")+":ss");
	}
	
	
	protected void next()throws Exception{
		PreparedStatement ps = null;
		ResultSet rs2 = null;
		// Once a row has been read, later calls return at once, so canRead and canWrite may call
		// this repeatedly.
		if (getdata == true) return;
		
		if (!executed) getNext();
		
		if (executed == false && !isload) throw new OXConflictException("object not loaded");
		
		// Reusing p via init() empties the previous row's entries so they do not carry over.
		if (p == null){
			p = new Permission();
		}
		else p.init();
		int object_id = 0;
		// object_id is kept aside for the default-folder test; the two time columns are read as
		// timestamps and everything else as plain objects.
		for (int i = 0; i < returnnames.length; i++){
			if (returnnames[i].equals("object_id")){
				object_id = rs.getInt(i+1);
				data.put(returnnames[i],new Integer(rs.getInt(i+1)));
				
			} else if (returnnames[i].equals("creation_time")){
				data.put(returnnames[i],rs.getTimestamp(i+1));
			}
			else if (returnnames[i].equals(LAST_MODIFIED)){
				data.put(returnnames[i],rs.getTimestamp(i+1));
			}
			else
				data.put(returnnames[i],rs.getObject(i+1));
		}
		// tmp keeps the module string for the default-folder step; an unrecognised module string
		// stays in data unchanged, and a null module becomes UNBOUND.
		String tmp = "";
		if (data.get(MODULE) != null){
			tmp = data.get(MODULE).toString();
			if (tmp.equals("calendar")) data.put(MODULE,new Integer(CALENDAR));
			else if (tmp.equals("task")) data.put(MODULE,new Integer(TASK));
			else if (tmp.equals("contact")) data.put(MODULE,new Integer(CONTACT));
			else if (tmp.equals("unbound")) data.put(MODULE,new Integer(UNBOUND));
			
		} else {
			System.out.println("module darf nicht leer sein: (object_id: "+object_id+")");
			data.put(MODULE,new Integer(UNBOUND));
		}
		
		//set default folder
		int identifier = -1;
		// identifier stays -1 for "unbound" or a missing module. For example, with module
		// "calendar", a standard calendar folder "15" and object_id 15, DEFAULTFOLDER becomes
		// true.
		if (tmp.equals("calendar")) identifier = Integer.parseInt(OXFolderTools.getCalendarStandardFolder(user,con));
		else if (tmp.equals("contact")) identifier = Integer.parseInt(OXFolderTools.getContactStandardFolder(user,con));
		else if (tmp.equals("task")) identifier = Integer.parseInt(OXFolderTools.getTaskStandardFolder(user,con));
		if (object_id == identifier) data.put(DEFAULTFOLDER,new Boolean(true));
		else data.put(DEFAULTFOLDER,new Boolean(false));
		
		//set type
		if (data.get(TYPE) != null){
			tmp = data.get(TYPE).toString();
			if (tmp.equals("private")) data.put(TYPE,new Integer(PRIVATE));
			else if (tmp.equals("public")) data.put(TYPE,new Integer(PUBLIC));
			else if (tmp.equals("system")) data.put(TYPE,new Integer(specialtype));
			else data.put(TYPE,new Integer(0));
			
		}

		// Rows from the deleted-folder table end here with no permission entries.
		if (delete){
			getdata = true;
			return;
		}
		
		// The field oclp is replaced by this row's merged permission before the local variable of
		// the same name shadows it below.
		oxfolderobject = InitWorker.oxfolderpool.requestOXFolderObject(no.global,""+object_id,no.con);
		oxfm = OXFolderTools.getOxFolderObjectFromMap(oxfolderobject);
		oclp = OXFolderTools.getMergedPermissionsFromMap(oxfolderobject,user,memberingroups,no.con);		
		
		HashMap lp = new HashMap();
		
		String uid = null;
		int[] values = null;
		
		//
		//read in Permissions
		//
		String sqlquery = "SELECT puid FROM "+permissiontable+" WHERE pid = "+object_id;
		
		ps = con.prepareStatement(sqlquery);
		try { // closing the statement closes its rows too
		rs2 = ps.executeQuery();
		
		OCLPermission oclp = new OCLPermission(); // each row is read into this one; the field oclp keeps the user's permission
		while (rs2.next()){
			oclp.loadPermissions(con,rs2.getInt(1));
			uid = oclp.getEntity();
			values = new int[5];
			
			int puid = oclp.getPuid();
			int role = oclp.getRole();
			int fp = oclp.getFolderPermission();
			int orp = oclp.getReadPermission();
			int owp = oclp.getWritePermission();
			int odp = oclp.getDeletePermission();
			
			// A share row for the current user reports the folder as SHARED and overwrites its
			// parent id with SHARED (3).
			if (role == Permission.SHARE_USER){
				if (uid.equals(user)){
					data.put(TYPE,new Integer(SHARED));
					data.put(FOLDER_ID,new Integer(SHARED));
				}
			}

			
			// Entries are keyed by entity, so a second row for the same entity replaces the first.
			p.add(uid,role,fp,orp,owp,odp);
		}
		rs2.close();
		} finally {
			ps.close();
		}
		
		data.put(PERMISSIONS,p);
		getdata = true;
	}
	/**
	 * Calls next() so oclp reflects the loaded row, then answers by folder visibility; an unloaded
	 * object prints a message and returns false.
	 */
	public boolean canRead() throws Exception{
		if (isload){
			next();
			if (oclp.isFolderVisible()) return true;
			else return false;
		} else {
			System.out.println("object not loaded");
			return false;
		}
	}
	/**
	 * Any role of at least ADMIN_USER (32768) passes, so ADMIN_GROUP (65536) does too, while USER
	 * (256) and SHARE_USER (1024) fail.
	 */
	public boolean canWrite() throws Exception{
		if (isload){
			next();
			if (oclp.getRole() >= Permission.ADMIN_USER) return true;
			else return false;
		} else {
			System.out.println("object not loaded");
			return false;
		}
	}
	public boolean canDelete(){
		return false;
	}

	public boolean isDefaultFolder(){
		return ((Boolean)get(DEFAULTFOLDER)).booleanValue();
	}
	/**
	 * Holds the parent folder id, or SHARED (3) when next() found a share row for the current
	 * user.
	 */
	public int getFolderID(){
		return ((Integer)get(FOLDER_ID)).intValue();
	}
	public int getModule(){
		return ((Integer)get(MODULE)).intValue();
	}
	public int getType(){
		return ((Integer)get(TYPE)).intValue();
	}
	public String getTitle(){
		return get(TITLE).toString();
	}
	/**
	 * Returns a fresh empty Permission rather than null when none is stored.
	 */
	public Permission getPermission(){
		if (isNull(PERMISSIONS)) return new Permission();
		else
			return (Permission)get(PERMISSIONS);
	}
	public OXSearchQuery getSearchQuery(){
		return new SearchQuery();
	}
	
	
	public void setFolderID(int i){
		set(FOLDER_ID,new Integer(i));
	}
	public void setModule(int i){
		set(MODULE,new Integer(i));
	}
	public void setType(int i){
		set(TYPE,new Integer(i));
	}
	public void setTitle(String s){
		set(TITLE,s);
		
	}
	public void setPermission(Permission p){
		set(PERMISSIONS,p);
	}
	

	/**
	 * The presence of object_id decides between insert and update; folder_id is required in both
	 * cases.
	 */
	public void save()throws Exception,OXConflictException,OXMandatoryFieldException,OXPermissionException{
		boolean debug = false;
		
		String title = null;
		String module = null;
		String type = null;
		String name = null;
		String action = "insert";
		int folder_id = 0;
		int object_id = 0;
		boolean move = false;
		
		OXFolderAction oxfolderaction;
		oxfolderaction = new OXFolderAction();
		
		if (data.get("object_id") != null){
			if (!(data.get("object_id") instanceof Integer)) throw new OXConflictException("object_id is not an integer");
			object_id = ((Integer)data.get("object_id")).intValue();
			action = "update";
		}
		if (data.get(FOLDER_ID) == null) throw new OXMandatoryFieldException("missing field: folder_id");
		if ((data.get(FOLDER_ID) instanceof Integer)){
			folder_id = ((Integer)data.get(FOLDER_ID)).intValue();
		}
		else throw new OXConflictException("folder_id is not an integer");
		
		// An insert fetches the parent folder, so canCreateSubfolders is checked on the parent; an
		// update fetches the folder itself.
		if (action.equals("insert")){
			oxfolderobject = InitWorker.oxfolderpool.requestOXFolderObject(no.global,""+folder_id,no.con);
			oxfm = OXFolderTools.getOxFolderObjectFromMap(oxfolderobject);
		} else {
			// If folder_id is not the current parent, the update is a move to that folder instead
			// of an edit.
			if (!OXFolderTools.isSubfolderOf(""+object_id,""+folder_id,con)){
				move = true;
			}
			oxfolderobject = InitWorker.oxfolderpool.requestOXFolderObject(no.global,""+object_id,no.con);
			oxfm = OXFolderTools.getOxFolderObjectFromMap(oxfolderobject);

		}
		
		//check for permission
		
		oclp = OXFolderTools.getMergedPermissionsFromMap(oxfolderobject,user,memberingroups,no.con);
		
		// fetch title
		if (data.get(TITLE) == null) throw new OXMandatoryFieldException("missing field: title");
		else title = data.get(TITLE).toString();
		
		if (action.equals("insert")){
			if (data.get(MODULE) == null) throw new OXMandatoryFieldException("missing field: module");
			else if (!(data.get(MODULE) instanceof Integer)) throw new OXConflictException("module is not an integer");
			else {
				int i_module = ((Integer)data.get(MODULE)).intValue();
				if (i_module == TASK) module = "task";
				else if (i_module == CALENDAR) module = "calendar";
				else if (i_module == CONTACT) module = "contact";
				else if (i_module == UNBOUND)	module = "unbound";
				else throw new OXConflictException("module is not between 1 and 4");
			}
			if (data.get(TYPE) == null) throw new OXMandatoryFieldException("missing field: type");
			else if (!(data.get(TYPE) instanceof Integer)) throw new OXConflictException("type is not an integer");
			else {
				int i_type = ((Integer)data.get(TYPE)).intValue();
				// Only PRIVATE and PUBLIC can be created; SHARED and the special types are
				// rejected here.
				if (i_type == PRIVATE){
					type = "private";
				} else if (i_type == PUBLIC){
					type = "public";
				} else throw new OXConflictException("type is not between 1 and 2");
			}
			if (!oclp.canCreateSubfolders()) throw new OXPermissionException("no permission to create subfolder");
				
			if (data.get(PERMISSIONS) == null) throw new OXConflictException("no permission found");
			// The current user is passed as creator, owner and modifier, and the returned id
			// becomes object_id.
			object_id = oxfolderaction.createFolder(folder_id,title,module,type,user,user,user,memberingroups,allgroupsandusers,con,(Permission)data.get(PERMISSIONS));
		} else if (action.equals("update")){
			if (move){
				// A move skips the title and permission arguments; folder exceptions are rethrown
				// as the API's permission and conflict exceptions.
				try{oxfolderaction.moveFolder(""+object_id,""+folder_id,no);} 
				catch (OXFolderPermissionException oxfolderpermexc){throw new OXPermissionException(oxfolderpermexc.getMessage());} 
				catch (OXFolderLogicException oxfolderlogicexc){throw new OXConflictException(oxfolderlogicexc.getMessage());}
			}else 

			{
				// Editing needs an admin role or folder permission 128: role 256 with fp 128
				// passes, while role 256 with fp 2 throws.
				if ((oclp.getRole() < Permission.ADMIN_USER) && (oclp.getFolderPermission() != 128)) throw new OXPermissionException("no permission to edit folder");
				if (data.get(PERMISSIONS) == null) throw new OXConflictException("no permission found");
				oxfolderaction.updateFolder(object_id,title,user,user,user,memberingroups,allgroupsandusers,con,(Permission)data.get(PERMISSIONS));
			}
		}
		// Writing the id back makes a later save on the same object an update.
		data.put("object_id",new Integer(object_id));
		
		isload = true;
		getdata = true;
	}
	
	
	/**
	 * Uses the same id checks as load, but merges the permission of the folder itself rather than
	 * its parent.
	 */
	public void delete() throws Exception,OXConflictException,OXPermissionException{
		int folder_id = 0;
		int object_id = 0;
		if (data.get("object_id") == null) throw new OXMandatoryFieldException("missing field: object_id");
		if (!(data.get("object_id") instanceof Integer)){
			throw new OXConflictException("object_id is not an integer");
		}
		else {
			object_id = ((Integer)data.get("object_id")).intValue();
		}
		if (data.get(FOLDER_ID) == null) throw new OXMandatoryFieldException("missing field: folder_id");
		if (!(data.get(FOLDER_ID) instanceof Integer)){
			throw new OXConflictException("folder_id is not an integer");
		}
		else {
			folder_id = ((Integer)data.get(FOLDER_ID)).intValue();
		}
		
		//the folder must lie below the given parent folder
		if (!OXFolderTools.isSubfolderOf(""+object_id,""+folder_id,con)){
			throw new OXConflictException("folder not found");
		}
		oxfolderobject = InitWorker.oxfolderpool.requestOXFolderObject(no.global,""+object_id,no.con);
		oxfm = OXFolderTools.getOxFolderObjectFromMap(oxfolderobject);
		oclp = OXFolderTools.getMergedPermissionsFromMap(oxfolderobject,user,memberingroups,no.con);
		OXFolderAction oxfolderaction = new OXFolderAction();
		// Only roles of at least ADMIN_USER may delete; lower roles get OXPermissionException
		// without any deletion.
		if (oclp.getRole() >= Permission.ADMIN_USER){
			try{
				oxfolderaction.deleteFolder(""+object_id,"",memberingroups,no);
			} 
			catch (OXFolderPermissionException oxfolderpermexc){
				throw new OXPermissionException(oxfolderpermexc.getMessage());
			}		
			catch (OXFolderLogicException oxfle){
				throw new OXConflictException(oxfle.getMessage());
			}
		}
		else{
			throw new OXPermissionException("no permission to delete folder");
		}
		// Clearing isload makes canRead and canWrite return false until another load or save.
		isload = false;
		getdata = false;
	}
	
	
	/**
	 * Restores the select over tablename, ordered by the columns behind FOLDER_ID and then TYPE;
	 * specialtype and since_string are left unchanged.
	 */
	public void reset(){
		super.reset();
		SQL_Simple_Select		= "SELECT "+sqlfields+" FROM "+tablename;
		SQL_Simple_Where 		= "";
		SQL_Simple_Order		= " ORDER BY "+getInternalFieldname(FOLDER_ID)+" ASC, "+getInternalFieldname(TYPE)+" ASC";
		canread = false;
		canwrite = false;
		candelete = false;
		p = null;
		oxfolderobject = null;
		oxfm = null;
		oclp = null;
		delete = false;
	}
	

	protected OXFolder(Object o){
		setInternalObject(o);
		
		names = new ArrayList();
		names.add("creation_time");
		names.add(CREATED_BY);
		names.add(LAST_MODIFIED);
		names.add(MODIFIED_BY);
		names.add(OWNER);
		names.add(CREATOR);
		names.add("object_id");
		names.add(FOLDER_ID);
		names.add(MODULE);
		names.add(TYPE);
		names.add(TITLE);
		
		fields = new ArrayList();
		fields.add("creating_date");
		fields.add("created_from");
		fields.add("changing_date");
		fields.add("changed_from");
		fields.add("owner");
		fields.add("creator");
		fields.add("fuid");
		fields.add("parent");
		fields.add("module");
		fields.add("type");
		fields.add("fname");

	
		// The array is sized by names but filled over fields, so both lists must hold the same
		// eleven entries.
		returnnames = new String[names.size()];
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < fields.size(); i++){
			sb.append(fields.get(i).toString()+",");
			returnnames[i] = names.get(i).toString();
		}	
		// Drops the trailing comma, giving "creating_date,created_from,...,fname".
		sqlfields = sb.substring(0,sb.length()-1).toString();		
		// PERMISSIONS and DEFAULTFOLDER are added as readable although they are not columns;
		// next() fills them.
		readablefields = (ArrayList)names.clone();
		readablefields.add(PERMISSIONS);
		readablefields.add(DEFAULTFOLDER);

		writeablefields = (ArrayList)readablefields.clone();
		// reset must come after sqlfields is built, since the base select embeds it.
		reset();
	}
	
	
	
	
	/**
	 * Stores one int[5] of role, fp, orp, owp and odp per entity, plus a cursor of current values
	 * read through the getters.
	 */
	public class Permission
	{
		
		/**
		 * Role codes are separate bits; canWrite, save and delete compare roles with >=
		 * ADMIN_USER.
		 */
		public final static int USER = 256;

		public final static int GROUP = 512;
		
		public final static int SHARE_USER = 1024;

		public final static int SHARE_GROUP = 2048;
		
		public final static int ADMIN_USER = 32768;
		
		public final static int ADMIN_GROUP = 65536;

		HashMap permission = new HashMap();
		int[] values = null;
		int role = 0;
		int fp = 0;
		int orp = 0;
		int owp = 0;
		int odp = 0;
		String entity = null;
		
		/**
		 * A new values array is created so that previously stored clones stay untouched.
		 */
		public void init(){
			permission.clear();			
			values = new int[5];
			role = 0;
			fp = 0;
			orp = 0;
			owp = 0;
			odp = 0;
		}
		
		public void setRole(int i){
			this.role = i;
		}
		public void setFolderPermission(int i){
			this.fp = i;
		}
		public void setObjectReadPermission(int i){
			this.orp = i;
		}
		public void setObjectReadWritePermission(int i){
			owp = i;
		}
		public void setDeletePermission(int i){
			odp = i;
		}
		public void setEntity(String uid){
			this.entity = uid;
		}
		public int getRole(){
			return role;
		}
		public int getFolderPermission(){
			return fp;
		}
		public int getObjectReadPermission(){
			return orp;			
		}
		public int getObjectWritePermission(){
			return owp;			
		}
		public int getObjectDeletePermission(){
			return odp;
		}
		public String getEntity(){
			return entity;
		}
		public Iterator getPermissions(){
			return permission.keySet().iterator();
		}
		
		public int size(){
			return permission.size();
		}
		public boolean contains(String uid){
			return permission.containsKey(uid);
		}
		/**
		 * For a stored uid, copies its entry into the cursor; otherwise copies the cursor fields
		 * into values and leaves entity unchanged.
		 */
		public void load(String uid){
			if (permission.get(uid) == null){
				values[0] = role;
				values[1] = fp;
				values[2] = orp;
				values[3] = owp;
				values[4] = odp;
			} else {
				values = (int[])permission.get(uid);
				entity = uid;
				role = values[0];
				fp = values[1];
				orp = values[2];
				owp = values[3];
				odp = values[4];
			}
		}
		public void add(){
			add(entity,role,fp,orp,owp,odp);
		}
		
		/**
		 * Sets the cursor, then stores a clone so later changes to values do not alter stored
		 * entries; the same uid replaces its entry.
		 */
		public void add(String uid,int role,int fp,int orp,int owp,int odp){
			this.role	= role;
			this.fp		= fp;
			this.orp	= orp;
			this.owp	= owp;
			this.odp	= odp;
			this.entity = uid;
			values[0] = role;
			values[1] = fp;
			values[2] = orp;
			values[3] = owp;
			values[4] = odp;
			permission.put(uid,values.clone());
		}
		
		/**
		 * Shows only the first four of the five slots.
		 */
		private String show(){
			return "i[0] = "+values[0]+" i[1] = "+values[1]+" i[2] = "+values[2]+" i[3] = "+values[3];
		}
		
		
		/**
		 * init() runs here so values is non-null before any add or load.
		 */
		public Permission(){
			init();
		}
	
	}
	
}
