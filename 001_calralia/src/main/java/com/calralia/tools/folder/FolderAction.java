package com.calralia.tools.folder;

import com.calralia.groupware.ComfireMandatoryException;
import com.calralia.groupware.DeleteObjects;
import com.calralia.groupware.ldap.Factory;
import com.calralia.groupware.ldap.UserGroupHandle;
import com.calralia.groupware.nasObjectWrapper;
import com.calralia.tools.FolderTools;
import com.calralia.tools.HTMLUserGroupSelect;
import com.calralia.tools.RightsHandle;
import com.calralia.tools.UserGroupCorrect;
import com.calralia.tools.sql.NasResultSet;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class FolderAction {
	
	/**
	 * Validates in nesting order; each check's exception is thrown from the else chain at the end,
	 * innermost check first. Returns the new folder id.
	 */
	public String insertFolder(String upfolder, String foldername, String foldertype,
							   String username, String fullname, HashMap read, HashMap mod, 
							   HashMap object_read, HashMap object_mod, 
							   String del, String all, String memberingroups,
							   nasObjectWrapper no, Connection con)
	throws SQLException, ComfireMandatoryException, FolderDuplicateFieldnameException, FolderRightsException {

		// A missing upfolder means the top level "0", which also skips the upfolder rights check
		// below.
		if( (upfolder==null) || (upfolder.length()<=0) ) upfolder = "0";
		
		if( !(foldername==null) && (foldername.length()>0) ) {
		
		if( !(foldertype==null) && (foldertype.length()>0) ) {
		
		if( (foldertype.equals("addr")) || (foldertype.equals("cal"))  || (foldertype.equals("task")) || (foldertype.equals("folder")) ) {
		
		if( !(username==null) && (username.length()>0) ) {
		
		if( !(fullname==null) && (fullname.length()>0) ) {
		
		if( !(read==null) && !(read.isEmpty()) ) {
		
		if( !(mod==null) && !(mod.isEmpty()) ) {

		if( !(object_read==null) && !(object_read.isEmpty()) ) {
		
		if( !(object_mod==null) && !(object_mod.isEmpty()) ) {

		
		// check if the user is allowed to create a folder inside a given upfolder
		// mod rights on the upfolder are needed
		if( !upfolder.equals("0") ) {
			// Creating below another folder needs folder mod right on that parent.
			if(!RightsHandle.hasAccessNonConsolidation(con, "sys_folder", "sys_folder_mod", upfolder, username, memberingroups)) {
				throw new FolderRightsException("The user isn't allowed to create a new folder in the given upfolder.");
			}
		}

		// check if the foldername allready exists in the given structure
		FolderTools ft = (new FolderTools());
		// ok we get all descendants of the upfolder
		HashSet instructure = ft.getFoldernamesInStructure(upfolder, con);
		// ok now we check if the list includes the new foldername
		if( instructure.contains(foldername) ) {
			throw new FolderDuplicateFieldnameException("Foldername allready exists.");
		}
	
		// ok we get the next number to set into the database
		NasResultSet nrs = new NasResultSet(con);
		// The new id comes from the serial_id sequence and is handled as a string throughout,
		// including as the return value.
		String intfield01 = nrs.getNextSequenceNumber("serial_id");
		
		// create prefilled UserGroupHandle object with appropriate LDAPcontroller
		UserGroupHandle ugh = Factory.newUserGroupHandle(no.getLDAP());
		// and the UserGroupCorrect object to correct the setReadPage Results
		UserGroupCorrect ugc = new UserGroupCorrect(ugh, all);
		
		// convert the read user set into a map for the method calls ahead
		if( read.containsKey("users") ) {
			// The users entry arrives as a HashSet but getGroupRight casts it to HashMap, so this
			// conversion must run before it; each user becomes a key with an empty string value.
			HashSet h_users = (HashSet) read.get("users");
			HashMap h_tmp = new HashMap();
			Iterator it = h_users.iterator();
			while(it.hasNext()) h_tmp.put(it.next().toString(), "");
			read.put("users", h_tmp);
		}
		// now do the same for mod user data
		if( mod.containsKey("users") ) {
			HashSet h_users = (HashSet) mod.get("users");
			HashMap h_tmp = new HashMap();
			Iterator it = h_users.iterator();
			while(it.hasNext()) h_tmp.put(it.next().toString(), "");
			mod.put("users", h_tmp);
		}
		
		// now lets get the resource_group we can consolidate to
		String group_right = getGroupRight(read, mod, all);
		
		// correct the erroneous read and mod values
		group_right = ugc.correctUserGroupOnWritePage( read, mod, group_right);

		// calendar and task folders must not grant object rights to the all group
		if( (foldertype.equals("cal")) || (foldertype.equals("task")) ) {
			// Calendar and task folders require object_read and object_mod to hold a "groups"
			// HashSet; a missing entry fails with a NullPointerException.
			if ( ((HashSet) object_read.get("groups")).contains(all) ) {
				((HashSet) object_read.get("groups")).remove(all);
			}
			if ( ((HashSet) object_mod.get("groups")).contains(all) ) {
				((HashSet) object_mod.get("groups")).remove(all);
			}
		}
		
		// convert the object read user set into a map
		if( object_read.containsKey("users") ) {
			HashSet h_users = (HashSet) object_read.get("users");
			HashMap h_tmp = new HashMap();
			Iterator it = h_users.iterator();
			while(it.hasNext()) h_tmp.put(it.next().toString(), "");
			object_read.put("users", h_tmp);
		}
		// now do the same for mod user data
		if( object_mod.containsKey("users") ) {
			HashSet h_users = (HashSet) object_mod.get("users");
			HashMap h_tmp = new HashMap();
			Iterator it = h_users.iterator();
			while(it.hasNext()) h_tmp.put(it.next().toString(), "");
			object_mod.put("users", h_tmp);
		}
		
		// now lets get the resource_group we can consolidates to
		String objectGroupRight = getGroupRight(object_read, object_mod, all);
		
		// correct the erroneous read and mod values
		objectGroupRight = ugc.correctUserGroupOnWritePage( object_read, object_mod, objectGroupRight);
		// Object rights are never saved as "a": when the all group may read and modify objects,
		// the code is still written as "g".
		if(objectGroupRight.equals("a")) objectGroupRight = "g";

		// A non-empty del becomes both user_right and tid; otherwise the creator is user_right and
		// tid is stored as NULL.
		String user_right = "";
		if( !(del==null) && (del.length()>0) ) user_right = del;
		else { user_right = username; del=null; }

		PreparedStatement insert =
			con.prepareStatement(
				"insert into sys_folder (intfield01, sid, field01, field02, user_right, group_right, created_from, creating_date, tid) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)");

		insert.setString(1, intfield01);
		insert.setString(2, upfolder);
		insert.setString(3, foldername);
		insert.setString(4, foldertype);
		insert.setString(5, user_right);
		insert.setString(6, group_right);
		insert.setString(7, fullname);
		// Passed as the text "now", so turning it into a timestamp is left to the database.
		insert.setString(8, "now");
		insert.setString(9, del);
		insert.executeUpdate();
		insert.close();
		// Only the folder row and earlier work on this connection are covered by this commit; the
		// rights rows written below are not.
		con.commit();
		
		// store the consolidated read and mod user and group rights of the folder
		RightsHandle.updateRWGroupsAndUser(con, group_right, "sys_folder_read", "sys_folder_mod", intfield01, (HashSet) read.get("groups"), HTMLUserGroupSelect.getSelectedUsers(read), (HashSet) mod.get("groups"), HTMLUserGroupSelect.getSelectedUsers(mod), all);
		// here is the set with the values assigned to the objects in the folder
		RightsHandle.updateRWGroupsAndUser(con, objectGroupRight, "sys_folder_object_read", "sys_folder_object_mod", intfield01, (HashSet) object_read.get("groups"), HTMLUserGroupSelect.getSelectedUsers(object_read), (HashSet) object_mod.get("groups"), HTMLUserGroupSelect.getSelectedUsers(object_mod),  all);
		// close the UserGroupHandle explicitly
		ugh.close();

		return intfield01;

		} else throw new ComfireMandatoryException("No object read rights given for inserting isloxfolder");
		} else throw new ComfireMandatoryException("No object read rights given for inserting isloxfolder");
		} else throw new ComfireMandatoryException("No mod rights given for inserting isloxfolder");
		} else throw new ComfireMandatoryException("No read rights given for inserting isloxfolder");
		} else throw new ComfireMandatoryException("No fullname given for inserting isloxfolder");
		} else throw new ComfireMandatoryException("No username given for inserting isloxfolder");
		} else throw new ComfireMandatoryException("The foldertype on inserting isloxfolder isn't known : "+foldertype);
		} else throw new ComfireMandatoryException("No foldertype given for inserting isloxfolder");
		} else throw new ComfireMandatoryException("No foldername given for inserting isloxfolder");
	}
	
	/**
	 * A null foldername, foldertype, del or rights map keeps the stored value; a given rights map
	 * is used as given.
	 */
	public void updateFolder(String folderid, String foldername, String foldertype,
							   String username, String fullname, HashMap read, HashMap mod,
							   HashMap object_read, HashMap object_mod,   
							   String del, String all, String memberingroups, 
							   nasObjectWrapper no, Connection con)
	throws SQLException, ComfireMandatoryException, FolderDuplicateFieldnameException, FolderRightsException, Exception {

		// create prefilled UserGroupHandle object with appropriate LDAPcontroller
		UserGroupHandle ugh = Factory.newUserGroupHandle(no.getLDAP());
		// and the UserGroupCorrect object to correct the setReadPage Results
		UserGroupCorrect ugc = new UserGroupCorrect(ugh, all);
			
		String oldGroupRight = "";
		String newGroupRight = "";
		String objectGroupRight = "";
			
		if( !(folderid==null) && (folderid.length()>0) ) {
		
		if( !(username==null) && (username.length()>0) ) {
		
		if( !(fullname==null) && (fullname.length()>0) ) {
		
		// A null foldername keeps the stored name; only a blank one is rejected.
		if( !(foldername==null) && foldername.trim().length()<=0 ) 
			throw new ComfireMandatoryException("Foldername cannot be empty in updateing isloxfolder");
			
		// check folder edit right for the user
		// folder mod rights are needed
		if (!(RightsHandle.hasAccessNonConsolidation(con, "sys_folder", "sys_folder_mod", folderid, username, memberingroups))) {
			throw new FolderRightsException("The user isn't allowed to update the folder.");
		}
				

		// check if the foldername allready exists in the given structure
		FolderTools ft = (new FolderTools());
		// ok we get all descendants of the upfolder
		HashSet instructure = ft.getFoldernamesInStructure(getRootFolder(folderid, con), folderid, con);
		// ok now we check if the list includes the new foldername
		if( instructure.contains(foldername) ) {
			throw new FolderDuplicateFieldnameException("Foldername allready exists.");
		}
		
		// determine the old delete right
		PreparedStatement ownerQuery = con.prepareStatement("select user_right, tid, group_right from sys_folder where intfield01 = ?");
		ownerQuery.setString(1, folderid);
		ResultSet rs = ownerQuery.executeQuery();
		boolean userCanChangeDelRight = false;
		String old_owner = "";
		String old_del_right = "";
		String old_group_right = "";
		
		// The owner (user_right) is required; a NULL there or a missing row aborts the update
		// before anything is written.
		if( rs.next() ) {
			old_owner = rs.getString(1);
			if( rs.wasNull() )
			throw new FolderRightsException("Can't determine the deleting right change in folder update. No user_right in DB.");
			
			old_del_right = rs.getString(2);
			if( rs.wasNull() ) old_del_right = "";
								
			old_group_right = rs.getString(3);
			if( rs.wasNull() ) old_group_right = "";

			// only the owner or the delete right granted person can change the delete/folder owner right to another person
			// or the delete right is unset
			if( ((del!=null) && !del.equals(old_del_right)) ) {
				// this is the owner of the folder
				if( old_owner.equals(username) )
					userCanChangeDelRight = true;
				// this is the person who currently holds the delete right
				if( old_del_right.equals(username) )
					userCanChangeDelRight = true;
				// if the folder is open to all, the delete right may be changed
				if( old_group_right.equals("a") )
					userCanChangeDelRight = true;
				// at last if the no folder owner is given the user may set a folder owner
				if( !(old_del_right.length()>0) ) {
					// check if the user is allowed to determine folder owner
					if( RightsHandle.hasAccessNonConsolidation(con, "sys_folder", "sys_folder_mod", folderid, username, memberingroups) )
						userCanChangeDelRight = true;
				}						
				
				// if the user has no right to set the delete right to the given person
				// we simply overwrite the del variable
				if( !userCanChangeDelRight )
					del = null;
			}
		} else throw new FolderRightsException("Can't determine the deleting right change in folder update. No data from DB.");

		// we need to pre_fill the objects with data
		PreparedStatement prefilledQuery = con.prepareStatement("select field01, field02, tid, group_right from sys_folder where intfield01 = ?");
		prefilledQuery.setString(1, folderid);
		ResultSet prefilledData = prefilledQuery.executeQuery();
		// rs set data to the given variables
		if( prefilledData.next() ) {	
			// we always got the foldername and set it if it isn't given
			if( foldername==null ) foldername = prefilledData.getString(1);
			// the foldertype may only be changed for plain folders
			String oldType = prefilledData.getString(2);
			
			// The type may only change away from "folder"; cal, addr and task folders keep their
			// stored type whatever is passed.
			if( (foldertype==null) || !(oldType.equals("folder") )) foldertype = oldType;
		
			// A null del falls back to the stored tid, which may itself be null. Example: stored
			// tid "bob" and del null give user_right "bob" below.
			if(del==null) del = prefilledData.getString(3);
			
			oldGroupRight = prefilledData.getString(4);
			
			prefilledData.close();
		}

		// if neither read nor mod rights are given, keep the old group right
		if((read==null)&&(mod==null)) newGroupRight = oldGroupRight;
			
		HTMLUserGroupSelect hugs = new HTMLUserGroupSelect(ugh);
		
		// load the rights that weren't given from the db
		// read
		if(read==null) {
			read = new HashMap();
			hugs.initiateTempData(username, read);
			// if all is set, select the all group, otherwise load groups and users from the db
			if((RightsHandle.isAllSet(con, "sys_folder_read", folderid)) || (oldGroupRight.equals("a"))) {
				HashSet group = new HashSet();
				group.add(all);
				HTMLUserGroupSelect.setSelectedGroups(read, group);
			} else {
				// ok update the data from db
				HTMLUserGroupSelect.setSelectedGroups(read, RightsHandle.getGroups(con, "sys_folder_read", folderid));
				hugs.setSelectedUsers(read, RightsHandle.getUsers(con, "sys_folder_read", folderid));
			}
		}
	
		// mod
		if(mod==null) {
			// ok lets get the old mod data from the DB
			mod = new HashMap();
			hugs.initiateTempData(username, mod);
			// if all is set, select the all group, otherwise load groups and users from the db
			if((RightsHandle.isAllSet(con, "sys_folder_mod", folderid)) || (oldGroupRight.equals("a"))) {
				HashSet group = new HashSet();
				group.add(all);
				HTMLUserGroupSelect.setSelectedGroups(mod, group);				
			} else {
				// ok update the data from db
				HTMLUserGroupSelect.setSelectedGroups(mod, RightsHandle.getGroups(con, "sys_folder_mod", folderid));
				hugs.setSelectedUsers(mod, RightsHandle.getUsers(con, "sys_folder_mod", folderid));
			}
		}

		// now lets get the resource_group we can consolidates to
		if(newGroupRight.length()<=0) {

			// convert the read user set into a map for the method calls ahead
			if( read.containsKey("users") ) {
				HashSet h_users = (HashSet) read.get("users");
				HashMap h_tmp = new HashMap();
				Iterator it = h_users.iterator();
				while(it.hasNext()) h_tmp.put(it.next().toString(), "");
				read.put("users", h_tmp);
			}
			// now do the same for mod user data
			if( mod.containsKey("users") ) {
				HashSet h_users = (HashSet) mod.get("users");
				HashMap h_tmp = new HashMap();
				Iterator it = h_users.iterator();
				while(it.hasNext()) h_tmp.put(it.next().toString(), "");
				mod.put("users", h_tmp);
			}

			newGroupRight = getGroupRight(read, mod, all);
		
			// correct the erroneous read and mod values
			newGroupRight = ugc.correctUserGroupOnWritePage( read, mod, newGroupRight);
			
		}

		// object_read
		if(object_read==null) {
			// ok lets get the old object_read data from the DB
			object_read = new HashMap();
			hugs.initiateTempData(username, object_read);
			// if all is set, select the all group, otherwise load groups and users from the db
			if(RightsHandle.isAllSet(con, "sys_folder_object_read", folderid)) {
				HashSet group = new HashSet();
				group.add(all);
				HTMLUserGroupSelect.setSelectedGroups(object_read, group);				
			} else {
				// ok update the data from db
				HTMLUserGroupSelect.setSelectedGroups(object_read, RightsHandle.getGroups(con, "sys_folder_object_read", folderid));
				hugs.setSelectedUsers(object_read, RightsHandle.getUsers(con, "sys_folder_object_read", folderid));
			}
		}
		
		// object_mod
		if(object_mod==null) {
			// ok lets get the old object_mod data from the DB
			object_mod = new HashMap();
			hugs.initiateTempData(username, object_mod);
			// if all is set, select the all group, otherwise load groups and users from the db
			if(RightsHandle.isAllSet(con, "sys_folder_object_mod", folderid)) {
				HashSet group = new HashSet();
				group.add(all);
				HTMLUserGroupSelect.setSelectedGroups(object_mod, group);				
			} else {
				// ok update the data from db
				HTMLUserGroupSelect.setSelectedGroups(object_mod, RightsHandle.getGroups(con, "sys_folder_object_mod", folderid));
				hugs.setSelectedUsers(object_mod, RightsHandle.getUsers(con, "sys_folder_object_mod", folderid));
			}
		}

		// calendar and task folders must not grant object rights to the all group
		if( (foldertype.equals("cal")) || (foldertype.equals("task")) ) {

			if ( ((HashSet) object_read.get("groups")).contains(all) ) {
				((HashSet) object_read.get("groups")).remove(all);
			}
			if ( ((HashSet) object_mod.get("groups")).contains(all) ) {
				((HashSet) object_mod.get("groups")).remove(all);
			}
		}
		// convert the object user sets into maps
		if( object_read.containsKey("users") ) {
			HashSet h_users = (HashSet) object_read.get("users");
			HashMap h_tmp = new HashMap();
			Iterator it = h_users.iterator();
			while(it.hasNext()) h_tmp.put(it.next().toString(), "");
			object_read.put("users", h_tmp);
		}
		// now do the same for mod user data
		if( object_mod.containsKey("users") ) {
			HashSet h_users = (HashSet) object_mod.get("users");
			HashMap h_tmp = new HashMap();
			Iterator it = h_users.iterator();
			while(it.hasNext()) h_tmp.put(it.next().toString(), "");
			object_mod.put("users", h_tmp);
		}
		
		// now lets get the resource_group we can consolidates to
		objectGroupRight = getGroupRight(object_read, object_mod, all);
		
		// correct the erroneous read and mod values
		objectGroupRight = ugc.correctUserGroupOnWritePage( object_read, object_mod, objectGroupRight);
		if(objectGroupRight.equals("a")) objectGroupRight = "g";

		String user_right = "";
		if( !(del==null) && (del.length()>0) ) user_right = del;
		else { user_right = username; del=null; }
		
		// update the folder in db
		updateFolder(folderid, foldername, user_right, fullname, foldertype, del, newGroupRight, con);
		
		// we have to insert the right data into the databases
		RightsHandle.updateRWGroupsAndUser(con, newGroupRight, "sys_folder_read", "sys_folder_mod", folderid, (HashSet) read.get("groups"), HTMLUserGroupSelect.getSelectedUsers(read), (HashSet) mod.get("groups"), HTMLUserGroupSelect.getSelectedUsers(mod), all );
		// here is the set with the values assigned to the objects in the folder
		RightsHandle.updateRWGroupsAndUser(con, objectGroupRight, "sys_folder_object_read", "sys_folder_object_mod", folderid, (HashSet) object_read.get("groups"), HTMLUserGroupSelect.getSelectedUsers(object_read), (HashSet) object_mod.get("groups"), HTMLUserGroupSelect.getSelectedUsers(object_mod), all );
		// close the UserGroupHandle explicitly
		ugh.close();
		
		} else throw new ComfireMandatoryException("No fullname given for updateing isloxfolder");
		} else throw new ComfireMandatoryException("No username given for updateing isloxfolder");
		} else throw new ComfireMandatoryException("No folderid given for updateing isloxfolder");
	}
	
	public void moveFolder(String folderid, String targetfolder,
						   String fullname, Connection con) throws SQLException, ComfireMandatoryException, FolderDuplicateFieldnameException {

		if( !(folderid==null) && (folderid.length()>0) ) {

		if( !(targetfolder==null) && (targetfolder.length()>0) ) {		

		if( !(fullname==null) && (fullname.length()>0) ) {		

		// ok we have to check that the foldername is unique in the structure of the new upfolder
		if( !(new FolderTools().isFolderSingle(folderid, targetfolder, con) ) ) {
			throw new FolderDuplicateFieldnameException("Foldername allready exists in target folder.");
		}
		// the target must lie outside the moved folder, else the tree gets a cycle
		if( targetfolder.equals(folderid) || (new FolderStructure()).getCompleteFolderList(folderid, new HashSet(), con).contains(targetfolder) ) {
			throw new ComfireMandatoryException("A folder can not be moved below itself.");
		}

		// No commit here; whether the move is durable depends on the connection's commit mode.
		PreparedStatement update =
		con.prepareStatement("update sys_folder set sid = ?, changed_from = ?, changing_date = ? where intfield01 = ?");
		update.setString(1, targetfolder);			
		update.setString(2, fullname);
		update.setString(3, "now");
		update.setString(4, folderid);
		update.executeUpdate();
		update.close();

		} else throw new ComfireMandatoryException("No fullname given for moving isloxfolder");
		} else throw new ComfireMandatoryException("No target folderid given for moving isloxfolder");
		} else throw new ComfireMandatoryException("No folderid given for moving isloxfolder");
	}

	public void deleteFolder(String folderid, String username, Connection con) throws SQLException, ComfireMandatoryException, Exception {

		if( !(folderid==null) && (folderid.length()>0) ) {

		// collect the folder and all its subfolders, the objects in them have to be deleted
		HashSet toDeleteFolders = new HashSet();
		// The list holds the descendants only, so the folder itself is added.
		toDeleteFolders = (new FolderStructure()).getCompleteFolderList(folderid, toDeleteFolders, con);
		toDeleteFolders.add(folderid);
				
		Statement stmt = con.createStatement();
		// ok we start transaction mode
		stmt.getConnection().setAutoCommit(false);
		
		PreparedStatement clearDates = con.prepareStatement("update prg_dates set order_crit = NULL where order_crit like ?");
		PreparedStatement clearTasks = con.prepareStatement("update prg_tasks set order_crit = NULL where order_crit like ?");
		PreparedStatement clearContacts = con.prepareStatement("update prg_contacts set field80 = NULL where field80 like ?");
		
		HashSet objectsInFolder;
		DeleteObjects delo = new DeleteObjects();
		// now we're deleting the applicable objects
		Iterator it;
		String folderType = "";
		it = toDeleteFolders.iterator();
		while(it.hasNext()) {
			String item = (String) it.next();
			// first of all we try to determine the folder type
			// we just need to delete objects if they're in prg_contacts or prg_tasks or prg_dates
			folderType = getFolderType(item, con);
			// now lets try to delete the objects and set order_crit to null in the associated folder
			if(folderType.equals("cal")) {
				// now we get the object ids we need to delete
				objectsInFolder = getDeleteableCalendarObjects(item, username, con);
				// now we delete all appointments in the folder
				Iterator del = objectsInFolder.iterator();
				// A failed object deletion is only logged; the loop goes on and the folder is
				// still deleted.
				while(del.hasNext()) {
					try {
						delo.delAppointment((String) del.next());
					} catch (SQLException sqloe) {
						System.out.println("Error while deleting appointment in delete folder.");
						System.out.println(sqloe.getMessage());
					}
				}
				// Objects the user could not delete stay in the table, and clearing order_crit
				// detaches them from the removed folder. LIKE with the plain id matches it exactly
				// as long as the id has no % or _.
				clearDates.setString(1, item);
				clearDates.addBatch();
			}
			else if(folderType.equals("task")) {
				// now we get the object ids we need to delete
				objectsInFolder = getDeleteableTaskObjects(item, username, con);				
				// delete all tasks in the folder
				Iterator del = objectsInFolder.iterator();
				while(del.hasNext()) {
					try {
						delo.delTask((String) del.next());
					} catch (SQLException sqloe) {
						System.out.println("Error while deleting task in delete folder.");
						System.out.println(sqloe.getMessage());
					}
				}
				clearTasks.setString(1, item);
				clearTasks.addBatch();
			}
			else if(folderType.equals("addr")) {
				// now we get the object ids we need to delete
				objectsInFolder = getDeleteableContactObjects(item, username, con);				
				Iterator del = objectsInFolder.iterator();
				while(del.hasNext()) {
					try {
						delo.delContact((String) del.next());
					} catch (SQLException sqloe) {
						System.out.println("Error while deleting contact in delete folder.");
						System.out.println(sqloe.getMessage());
					}
				}			
				clearContacts.setString(1, item);
				clearContacts.addBatch();
			}
			// delete the folder
			delo.delISloxfolder(item);
		}
		
		// ok now lets execute all statements that were added
		clearDates.executeBatch();
		clearTasks.executeBatch();
		clearContacts.executeBatch();
		clearDates.close();
		clearTasks.close();
		clearContacts.close();
		// commit the hole thing
		stmt.getConnection().commit();
		// throw back into autocommit mode
		stmt.getConnection().setAutoCommit(true);
		
		stmt.close();
		
		} else throw new ComfireMandatoryException("No folderid given for deleting isloxfolder");
	}
	
	/**
	 * Returns, as strings, the ids of appointments in the folder that the query matches for the
	 * user through user_right or prg_date_mod. A SQL error is only logged and returns the ids read
	 * so far, possibly none; no appointment is then deleted, but the folder still is.
	 */
	public HashSet getDeleteableCalendarObjects(String folderid, String username, Connection con) {
		// the set with the object ids
		HashSet retval = new HashSet();
		try {
			PreparedStatement ps = con.prepareStatement("SELECT intfield01 FROM prg_dates WHERE (order_crit LIKE ? AND ((user_right LIKE ?) OR (intfield06 IN  (SELECT object_id FROM prg_date_mod WHERE intfield06 = object_id AND (user_right LIKE ?) OR (group_right IN ('users'))) AND tid IS NULL )))");
			ps.setString(1, folderid);
			ps.setString(2, username);
			ps.setString(3, username);
			ResultSet rs = ps.executeQuery();
			while(rs.next()) {
				// ok add the id to the retval set
				retval.add(String.valueOf(rs.getInt(1)));
			}
		} catch(SQLException se) {
			System.out.println("Error while getting deleteable objects for calendar folder "+folderid);
			System.out.println(se.getMessage());
		}
		return retval;
	}

	/**
	 * Same as the calendar variant, for prg_tasks and prg_tasks_mod.
	 */
	public HashSet getDeleteableTaskObjects(String folderid, String username, Connection con) {
		// the set with the object ids
		HashSet retval = new HashSet();
		try {
			PreparedStatement ps = con.prepareStatement("SELECT intfield01 FROM prg_tasks WHERE (order_crit LIKE ? AND ((user_right LIKE ?) OR (intfield06 IN  (SELECT object_id FROM prg_tasks_mod WHERE intfield06 = object_id AND (user_right LIKE ?) OR (group_right IN ('users'))) AND tid IS NULL )))");
			ps.setString(1, folderid);
			ps.setString(2, username);
			ps.setString(3, username);
			ResultSet rs = ps.executeQuery();
			while(rs.next()) {
				// ok add the id to the retval set
				retval.add(String.valueOf(rs.getInt(1)));
			}
		} catch(SQLException se) {
			System.out.println("Error while getting deleteable objects for task folder "+folderid);
			System.out.println(se.getMessage());
		}
		return retval;
	}

	/**
	 * Same as the calendar variant, for prg_contacts, whose folder column is field80.
	 */
	public HashSet getDeleteableContactObjects(String folderid, String username, Connection con) {
		// the set with the object ids
		HashSet retval = new HashSet();
		try {
			PreparedStatement ps = con.prepareStatement("SELECT intfield01 FROM prg_contacts WHERE (field80 LIKE ? AND ((user_right LIKE ?) OR (intfield06 IN  (SELECT object_id FROM prg_contacts_mod WHERE intfield06 = object_id AND (user_right LIKE ?) OR (group_right IN ('users'))) AND tid IS NULL )))");
			ps.setString(1, folderid);
			ps.setString(2, username);
			ps.setString(3, username);
			ResultSet rs = ps.executeQuery();
			while(rs.next()) {
				// ok add the id to the retval set
				retval.add(String.valueOf(rs.getInt(1)));
			}
		} catch(SQLException se) {
			System.out.println("Error while getting deleteable objects for contact folder "+folderid);
			System.out.println(se.getMessage());
		}
		return retval;
	}
	
	/**
	 * Returns "" when the folder row is missing or field02 is NULL, so deleteFolder then only
	 * removes the folder row.
	 */
	public String getFolderType(String folderId, Connection con) throws SQLException {
		// well get the folder type from the given database connection
		PreparedStatement ps = con.prepareStatement("select field02 from sys_folder where intfield01 = ?");
		ps.setString(1, folderId);
		ResultSet rs = ps.executeQuery();
		if(rs.next()) {
			if(rs.getString(1) != null) {
				return rs.getString(1);
			}
		}
		return "";
	}
	
	/**
	 * Returns the folder's sid, its direct parent id, or "" when the row or its sid is missing.
	 */
	private final String getRootFolder(String folderId, Connection con)
		throws SQLException {
			// get the parent folder from the given database connection
			PreparedStatement ps = con.prepareStatement("select sid from sys_folder where intfield01 = ?");
			ps.setString(1, folderId);
			ResultSet rs = ps.executeQuery();
			if(rs.next()) {
				if(rs.getString(1)!=null) {
					return rs.getString(1);
				}
			}
			return "";
	}

	/**
	 * Consolidates a read/mod pair into one group_right code. It is "a" when the all group is in
	 * both read and mod groups, "s" when neither side selects any group or user, and "g"
	 * otherwise. Expects "groups" as a HashSet and, unless "a" is reached, "users" as a HashMap,
	 * so the users set must be converted first. Example: read groups {all} with mod groups and
	 * users empty gives "g", not "a".
	 */
	private final String getGroupRight(HashMap read, HashMap mod, String all) {
		String retval = "";
		// consolidate to a if the all group may read and modify
		if( ((HashSet) read.get("groups")).contains(all) && ((HashSet) mod.get("groups")).contains(all) ) {
			retval = "a";
		}	else if(	( ((HashSet) read.get("groups")).isEmpty() && ((HashMap) read.get("users")).isEmpty() ) &&
						( ((HashSet) mod.get("groups")).isEmpty() && ((HashMap) mod.get("users")).isEmpty() )	) {
			retval = "s";
		} 	else {
			retval = "g";
		}
		return retval;
	}

	/**
	 * Overwrites name, type, tid, user_right and group_right together, so every argument must
	 * carry the final value; no commit here.
	 */
	private final void updateFolder(String folderid, String foldername, String username,
							   String fullname, String foldertype, String del, String newGroupRight, Connection con)
	throws SQLException {	

		PreparedStatement update =
		con.prepareStatement("update sys_folder set field01 = ?, changed_from = ?, changing_date = ?, field02 = ?, tid = ?, user_right = ?, group_right = ? where intfield01 = ?");
				
		update.setString(1, foldername);
		update.setString(2, fullname);
		update.setString(3, "now");
		update.setString(4, foldertype);
		update.setString(5, del);		
		update.setString(6, username);
		update.setString(7, newGroupRight);
		update.setString(8, folderid);
		update.executeUpdate();
		update.close();

	}

}
