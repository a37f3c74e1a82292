package com.calralia.tools;

import com.calralia.groupware.ldap.UserGroupHandle;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

/**
 *
 * Read and write group and user flags must be consistent with each other.
 * This class contains some methods to correct these things.
 */ 
public class UserGroupCorrect{

	private UserGroupHandle ugh;
	private String allstring;

	/**
	 * adds the All group to the given data
	 */
	public void addAllString(HashMap tempdata){
		HTMLUserGroupSelect.addSpecialGroup(tempdata, allstring);
	}
	
	/**
	 * if the All flag is set on read, removes it: read gets the groups and users of write,
	 * or no groups if write also has All
	 */
	public void testRemoveAllRead(HashMap read, HashMap write, Hashtable user, String allstring){
		// The correction runs only when the user data holds both a "to selected" key and its
		// matching group, user or directory key.
		if((user.containsKey("hugsgroupstoselected")&&user.containsKey("hugsgroup") || user.containsKey("hugsusertoselected") && user.containsKey("hugsuser") || user.containsKey("hugstoselected")&&(user.containsKey("hugsdirgrp") || user.containsKey("hugsdirusr")))){					
			HashSet group = HTMLUserGroupSelect.getSelectedGroups(read);
			if (group.contains(allstring)){					
				// When write also has All, read is cleared. Otherwise read takes over write's
				// groups and users in place of All.
				group = HTMLUserGroupSelect.getSelectedGroups(write);
				if (group.contains(allstring)){
					HTMLUserGroupSelect.setSelectedGroups(read, new HashSet());
				}
				else{
					HTMLUserGroupSelect.setSelectedGroups(read, group);					
					HashMap users = HTMLUserGroupSelect.getSelectedFSUsers(write);
					HTMLUserGroupSelect.setSelectedUsers(read, users);
				}
			}
		}
	}
	
	/**
	 * if the All flag is set on the given data, clears its groups
	 */
	public void testRemoveAllWrite(HashMap temp, Hashtable user){
		// This uses the same key test as testRemoveAllRead. Only the groups are cleared here, and
		// the selected users stay.
		if((user.containsKey("hugsgroupstoselected")&&user.containsKey("hugsgroup") || user.containsKey("hugsusertoselected") && user.containsKey("hugsuser") || user.containsKey("hugstoselected")&&(user.containsKey("hugsdirgrp") || user.containsKey("hugsdirusr")))){					
			HashSet group = HTMLUserGroupSelect.getSelectedGroups(temp);
			if (group.contains(allstring)){
				HTMLUserGroupSelect.setSelectedGroups(temp, new HashSet());
			}
		}
	}
	
	/**
	 * To correct group and user flags after we manage group and user flags on
	 * data page
	 *  
	 * @param oldgroup = group right before user changes it
	 * @param newgroup = new group the user has set
	 */
	public String correctUserGroupOnDataPage(String oldgroup, String newgroup, HashMap read, HashMap write){
		String retval = newgroup;
		// Nothing changes when the mode stays the same.
		if (oldgroup.equals(newgroup)){
			return retval;
		}
		else{
			// Leaving "a" is only allowed toward "s". For any other target the old mode "a" is
			// returned and read and write stay as they are.
			if (oldgroup.equals("a")){
				//change to spec
				if (newgroup.equals("s")){
					// Switching to "s" clears the groups and users on both read and write.
					HTMLUserGroupSelect.setSelectedGroups(read, new HashSet());
					(new HTMLUserGroupSelect(ugh)).setSelectedUsers(read, new HashSet());

					HTMLUserGroupSelect.setSelectedGroups(write, new HashSet());
					(new HTMLUserGroupSelect(ugh)).setSelectedUsers(write, new HashSet());	
				}
				else{
					retval = "a";
				}					
			}
			else if (oldgroup.equals("s")){
				//change to all
				if (newgroup.equals("a")){
					// Each selection gets its own set, so read and write never share one instance.
					HashSet group = new HashSet();
					group.add(allstring);
					HTMLUserGroupSelect.setSelectedGroups(read, group);
					
					group = new HashSet();
					group.add(allstring);
					HTMLUserGroupSelect.setSelectedGroups(write, group);
				}
				else{
					// From "s", only a switch to "a" is taken. Any other target keeps "s".
					retval = "s";
				}
			}
			else if (oldgroup.equals("g")){
				//change to all
				if (newgroup.equals("a")){
					// Going from "g" to "a" replaces all groups with All and drops the users on
					// both read and write.
					HashSet group = new HashSet();
					group.add(allstring);
					HTMLUserGroupSelect.setSelectedGroups(read, group);
					(new HTMLUserGroupSelect(ugh)).setSelectedUsers(read, new HashSet());

					group = new HashSet();
					group.add(allstring);
					HTMLUserGroupSelect.setSelectedGroups(write, group);
					(new HTMLUserGroupSelect(ugh)).setSelectedUsers(write, new HashSet());
				}
				//change to spec
				else if (newgroup.equals("s")){
					HTMLUserGroupSelect.setSelectedGroups(read, new HashSet());
					(new HTMLUserGroupSelect(ugh)).setSelectedUsers(read, new HashSet());

					HTMLUserGroupSelect.setSelectedGroups(write, new HashSet());
					(new HTMLUserGroupSelect(ugh)).setSelectedUsers(write, new HashSet());
				}
			}
		}
		// From "g", a target other than "a" or "s" is returned unchanged and the data is left as
		// it is.
		return retval;
	}
	
	/**
	 * treat things correctly on read page
	 * @return the new group right 
	 */
	public String correctUserGroupOnReadPage(HashMap read, HashMap write, String groupright){
		//read
		//group
		HashSet group =  HTMLUserGroupSelect.getSelectedGroups(read);
		//if all selected
		if (group.contains(allstring)){
			// Any other groups selected next to All are dropped, leaving All alone.
			group = new HashSet();
			group.add(allstring);
			HTMLUserGroupSelect.setSelectedGroups(read, group);
			(new HTMLUserGroupSelect(ugh)).setSelectedUsers(read, new HashSet());
			
			//change mode
			if (groupright.equals("s")){
				// "s" is raised to "g" because read now has an entry. "a" is left unchanged.
				groupright = "g";
			}
		}
		else{
			// When read holds specific entries, write is cut down to what read also has: groups by
			// membership, users by key, with the user values taken from write.
			if (group.size()!=0 || HTMLUserGroupSelect.getSelectedUsers(read).size()!=0){
				//take the same users and groups on the write that are in the read
				HashSet wgroup = HTMLUserGroupSelect.getSelectedGroups(write);
				HashSet toset = new HashSet();
				Iterator it = wgroup.iterator();
				while (it.hasNext()){
					Object temp = it.next();
					if (group.contains(temp)){
						toset.add(temp);
					}
				}					
				HTMLUserGroupSelect.setSelectedGroups(write, toset);
				
				//users
				HashMap wuser = HTMLUserGroupSelect.getSelectedFSUsers(write);
				HashMap ruser = HTMLUserGroupSelect.getSelectedFSUsers(read);
				HashMap setto = new HashMap();
				
				it = wuser.keySet().iterator();
				while (it.hasNext()){
					Object temp = it.next();
					if (ruser.containsKey(temp)){
						setto.put(temp,wuser.get(temp));
					}
				}					
				HTMLUserGroupSelect.setSelectedUsers(write, setto);
				//give minimum rights s to g
				groupright = "g";	
			}
			//read is empty
			else{
				// When read is empty, the result depends on whether write has All.
				group = HTMLUserGroupSelect.getSelectedGroups(write);
				if (!group.contains(allstring)){					
					//take the same users and groups on the write that are in the read and get read
					group = HTMLUserGroupSelect.getSelectedGroups(read);
					HashSet wgroup = HTMLUserGroupSelect.getSelectedGroups(write);
					HashSet toset = new HashSet();
					Iterator it = wgroup.iterator();
					while (it.hasNext()){
						Object temp = it.next();
						if (group.contains(temp)){
							toset.add(temp);
						}
					}					
					HTMLUserGroupSelect.setSelectedGroups(write, toset);
					
					HashMap wuser = HTMLUserGroupSelect.getSelectedFSUsers(write);
					HashMap ruser = HTMLUserGroupSelect.getSelectedFSUsers(read);
					HashMap setto = new HashMap();
					
					it = wuser.keySet().iterator();
					while (it.hasNext()){
						Object temp = it.next();
						if (ruser.containsKey(temp)){
							setto.put(temp,wuser.get(temp));
						}
					}					
					HTMLUserGroupSelect.setSelectedUsers(write, setto);
					//read not empty
					if (group.size()!=0 || ruser.size()!=0){
						//give minimum rights s to g
						groupright = "g";
					}
					else{
						groupright = "s";
					}						
				}
				else{
					//write has All but read is empty: clear write and change to spec			
					HTMLUserGroupSelect.setSelectedGroups(write, new HashSet());
					HTMLUserGroupSelect.setSelectedUsers(write, new HashMap());
					groupright = "s";
				}
			}
		}
		return groupright;
	}
	
	/**
	 * Corrects the write selection and brings read in line with it, then returns the new group
	 * right.
	 */
	public String correctUserGroupOnWritePage(HashMap read, HashMap write, String groupright){
		//write
		//group
		HashSet group = HTMLUserGroupSelect.getSelectedGroups(write);
		//if all selected
		if (group.contains(allstring)){
			group = new HashSet();
			group.add(allstring);
			HTMLUserGroupSelect.setSelectedGroups(write, group);
			(new HTMLUserGroupSelect(ugh)).setSelectedUsers(write, new HashSet());
			
			group = new HashSet();
			group.add(allstring);
			HTMLUserGroupSelect.setSelectedGroups(read, group);
			(new HTMLUserGroupSelect(ugh)).setSelectedUsers(read, new HashSet());
			// "a" marks the All mode: All is selected on both write and read, and all user lists
			// are empty.
			groupright = "a";
		}
		else{
			//if group and users in write are empty
			if (group.size()==0 && HTMLUserGroupSelect.getSelectedUsers(write).size()==0){
				//group
				groupright = "g";	
				//if read users and groups empty change to spec
				if (HTMLUserGroupSelect.getSelectedUsers(read).size()==0 && HTMLUserGroupSelect.getSelectedGroups(read).size()==0){
					groupright = "s";
				}									
			}
			else{
				//if read not all add groups and users
				if (!HTMLUserGroupSelect.getSelectedGroups(read).contains(allstring)){
					//add groups and users to read
					HashSet rgroup = HTMLUserGroupSelect.getSelectedGroups(read);
					// Every group and user that may write is added to read as well, so write
					// always stays a subset of read.
					rgroup.addAll(group);
					HTMLUserGroupSelect.setSelectedGroups(read,rgroup);
					
					HashSet ruser = HTMLUserGroupSelect.getSelectedUsers(read);
					ruser.addAll(HTMLUserGroupSelect.getSelectedUsers(write));
					(new HTMLUserGroupSelect(ugh)).setSelectedUsers(read,ruser);	
				}
				groupright = "g";
			}
		}
		return groupright;	
	}
	
	/**
	 * correct group and user settings on save of draft
	 */
	public static String correctUserGroupOnDraftPage(HashMap read,HashMap write, String groupright, String allstring){
		//if write group All -> set all
		if(HTMLUserGroupSelect.getSelectedGroups(write).contains(allstring)){
			// All on write wins no matter what read holds. Unlike the write page, nothing is
			// changed in the data.
			groupright = "a";
		}
		else{
			//if write group empty and write user empty
			if (HTMLUserGroupSelect.getSelectedGroups(write).size()==0 && HTMLUserGroupSelect.getSelectedUsers(write).size()==0){
				//if Read group empty and read user empty -> spec
				if (HTMLUserGroupSelect.getSelectedGroups(read).size()==0 && HTMLUserGroupSelect.getSelectedUsers(read).size()==0){
					groupright = "s";
				}
				else{
					//group
					groupright = "g";					
				}	
			}
			else{
				//group
				groupright = "g";					
						
			}
		}
		return groupright;
	}
		
	/**
	 * The allstring given here is used by the instance methods. testRemoveAllRead takes its own
	 * value instead.
	 */
	public UserGroupCorrect(UserGroupHandle ugh,String allstring){
		this.ugh = ugh;
		this.allstring = allstring;
	}
			
}
