package com.calralia.tools;

import com.calralia.groupware.ldap.UserGroupHandle;
import com.calralia.thread.nasObject;
import com.calralia.tools.file.TagFillerAdapter;
import com.calralia.tools.file.TemplateParser;
import com.calralia.tools.html.Folder;
import com.calralia.tools.html.FolderNode;
import com.calralia.tools.html.HTMLTools;
import com.calralia.tools.tag.TagConvert;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * The actual view data is kept in a separate HashMap, so one HTMLUserGroupSelect can serve
 * all GUI elements (nasObject's hash will not be touched.)
 * NEED to run initiateTempData(nasObject, HashMap) once before using this object!
 *
 */
public class HTMLUserGroupSelect extends TagFillerAdapter {
	/**
	 * Option value that stands for "no owner" in the owner list; updateTempData turns it back into
	 * null. It must not equal any real uid.
	 */
	private static final String DELETE_OWNER_VALUE = "deletelikewrite0123456789";

	private UserGroupHandle ugh;
	private Connection con = null;
	private String sqlarea = null;
	private String error = null;
	private TemplateParser tp = null;
	private nasObject no = null;
	private HashMap h = null;
	private PreparedStatement ps = null;

	/**
	 * Initiate the transfer HashMap for this session. MUST be called once before using
	 * putHTML().<br>
	 * <br>
	 *   This will add the following objects in the given HashMap h:<br>
	 *  <b>groups</b>, HashSet of SELECTED groups, which can accept entries, usually groups, but can be
	 * something set using <i>addSpecialGroup(HashMap h, String group)</i>.<br>
	 * <b>groupu</b>, HashSet of UNSELECTED groups, same objects as SELECTED groups.<br>
	 * <b>users</b>, HashMap of SELECTED users with uids as keys and fore sure names as data.<br>
	 * <b>useru</b>, HashMap of UNSELECTED users with FSUids a keys and fore sure names as data.<br>
	 * <b>opendir</b>, HashSet of String's which delivers the open (clicked) groups in the directory.<br>
	 * <b>oldowner</b>, oldowner for object deletion.<br>
	 * <b>selectedowner</b>, selected new owner (or <code>null</code> for nobody) for object deletion.
	 *
	 * @param no The nasObect usually getting the data.
	 * @param h The HashMap to fill with default data.
	 *
	 */

	public void initiateTempData(nasObject no, HashMap h) {
		// groupu starts with the groups of the logged-in user. All other lists start empty and
		// both owners start as null.
		HashSet groups = new HashSet();
		HashSet groupu = new HashSet();
		HashMap users = new HashMap();
		HashMap useru = new HashMap();
		HashSet opendir = new HashSet();

		h.put("groups", groups);
		h.put("groupu", groupu);
		h.put("users", users);
		h.put("useru", useru);
		h.put("opendir", opendir);
		h.put("oldowner", null);
		h.put("selectedowner", null);

		/** @todo Ist das so richtig oder sollte nasUser in nasObject verbessert werden? */

		groupu.addAll(ugh.getGroupsForUser((String)no.global.get("NAS_USER")));
	}

        public void initiateTempData(String username, HashMap h) {
		HashSet groups = new HashSet();
		HashSet groupu = new HashSet();
		HashMap users = new HashMap();
		HashMap useru = new HashMap();
		HashSet opendir = new HashSet();

		h.put("groups", groups);
		h.put("groupu", groupu);
		h.put("users", users);
		h.put("useru", useru);
		h.put("opendir", opendir);
		h.put("oldowner", null);
		h.put("selectedowner", null);

		/** @todo Ist das so richtig oder sollte nasUser in nasObject verbessert werden? */

		groupu.addAll(ugh.getGroupsForUser(username));
	}


	/**
	 * Give the HashSor with all selected groups from the given hashmap.
	 *
	 * @param h Data HashMap with the group information.
	 * @return A HashSet with all selected groups.
	 *
	 */

	static public HashSet getSelectedGroups(HashMap h) {
		// The getters return copies, so changes to them do not reach h; write back through the
		// setters.
		return new HashSet((HashSet) h.get("groups"));
	}

	/**
	 * Give the HashSor with all unselected groups from the given hashmap.
	 *
	 * @param h Data HashMap with the group information.
	 * @return A HashSet with all unselected groups.
	 *
	 */

	static public HashSet getUnselectedGroups(HashMap h) {
		return new HashSet((HashSet) h.get("groupu"));
	}

	/**
	 * This will ad a string to the unselected groups for this view.
	 *
	 * @param h Data HashMap with the group information.
	 *
	 */

	static public void addSpecialGroup(HashMap h, String group) {
		((HashSet)h.get("groupu")).add(group);
	}

	/**
	 * Give the HashSet with the uids of all selected users from the given hashmap.
	 * <b>Be warned:</b> No check will be done, if these users are in a unselected group!
	 *
	 * @param h Data HashMap with the group information.
	 * @return A HashSet with the uids of all selected users.
	 *
	 */

	static public HashSet getSelectedUsers(HashMap h) {
		return new HashSet(((HashMap) h.get("users")).keySet());
	}


	/**
	 * Give the HashMap with all selected FS users from the given hashmap. Key is the
	 * uid and data is the fore sure name.
	 * <b>Be warned:</b> No check will be done, if these users are in a unselected group!
	 *
	 * @param h Data HashMap with the group information.
	 * @return A HashMap with all selected users.
	 *
	 */

	static public HashMap getSelectedFSUsers(HashMap h) {
		return new HashMap((HashMap) h.get("users"));
	}

	static public HashMap getUnselectedFSUsers(HashMap h) {
		return new HashMap((HashMap) h.get("useru"));
	}

	static public void setSelectedUsers(HashMap h,HashMap users) {
		h.put("users", new HashMap(users));
	}

	static public void setUnselectedUsers(HashMap h,HashMap users) {
		h.put("useru", new HashMap(users));
	}

	static public void setSelectedGroups(HashMap h,HashSet groups) {
		h.put("groups", new HashSet(groups));
	}

	static public void setUnselectedGroups(HashMap h,HashSet groups) {
		h.put("groupu", new HashSet(groups));
	}

	/**
	 * Which overload runs depends on the static type of the second argument. A HashSet of uids
	 * lands here and each name is looked up through ugh; a HashMap goes to the static copy above
	 * and keeps its names. Names are glued as in glueForeSureName, e.g. {"Anna", "Berg"} gives
	 * "Berg, Anna" and {"", "Berg"} gives "Berg".
	 */
	public void setSelectedUsers(HashMap h,HashSet users) {
		HashMap setted=new HashMap();

		for (Iterator it=users.iterator(); it.hasNext();) {
			String uid=(String)it.next();
			String []fsname=ugh.getForeSureName(uid);
			if (fsname[0].equals("")) {
				setted.put(uid, fsname[1]);
			} else {
				setted.put(uid, fsname[1]+", "+fsname[0]);
			}
		}

		h.put("users", setted);
	}

	public void setUnselectedUsers(HashMap h,HashSet users) {
		HashMap setted=new HashMap();

		for (Iterator it=users.iterator(); it.hasNext();) {
			String uid=(String)it.next();
			setted.put(uid, glueForeSureName(ugh.getForeSureName(uid)));
		}

		h.put("useru", setted);
	}

	public static void setOwner(HashMap h, String owner) {
		h.put("oldowner", owner);
		h.put("selectedowner", owner);
	}

	public static String getOwner(HashMap h) {
		return (String)h.get("selectedowner");
	}

	/**
	 * Returns the last produced error. Errors get set by the method <b>updateTempData</b>.
	 * This can be set twice during one call, leaving the last error.
	 *
	 * @return The last error.
	 * @see updateTempData(nasObject, HashMap)
	 */

	public String getError() {
		return error;
	}


	/**
	 * Update the given HashMap containing the selected groups. the browser can work with more than one
	 * instance of HTMLUserGroupSelect on one page. Therefore the parameter.
	 *
	 * @param no The nasObject to get all user data.
	 * @param h The HashMap with the actual data.
	 *
	 */

	public void updateTempData(nasObject no, HashMap h) {
		// Only one action branch runs per request, tested in this order. The owner choice and the
		// directory toggle below are applied on every call, whichever branch ran.
		if (no.user.containsKey("hugssearchsubmit")) {
			if (no.user.containsKey("hugsgroupsearch")) {
				HashSet groupu=new HashSet();
				groupu.addAll(ugh.searchGroups((String)no.user.get("hugsgroupsearch")));
				if (ugh.isSizeLimit()) {
					// error keeps the last size-limit message. Nothing in this class clears it, so
					// it is still returned after later calls.
					error=no.getCode("hugs001");
				}
				h.put("groupu", groupu);
			}
			if (no.user.containsKey("hugsusersearch")) {
				HashMap useru=new HashMap();
				useru.putAll(ugh.searchFSUidUsers((String)no.user.get("hugsusersearch")));
				if (ugh.isSizeLimit()) {
					error=no.getCode("hugs001");
				}
				h.put("useru", useru);
			}
		} else if (no.user.containsKey("hugsgroupstoselected")&&no.user.containsKey("hugsgroup")) {
			HashSet groups=(HashSet)h.get("groups");

			groups.add((String)no.user.get("hugsgroup"));
			// Further values arrive as hugsgroup0, hugsgroup1 and so on. Reading stops at the
			// first missing index, so hugsgroup0 and hugsgroup2 without hugsgroup1 adds only
			// hugsgroup0.
			for (int im=0; no.user.containsKey("hugsgroup"+String.valueOf(im)); im++) {
				groups.add((String)no.user.get("hugsgroup"+im));
			}
		} else if (no.user.containsKey("hugsdeletegroups")&&no.user.containsKey("hugsgroupselected")) {
			HashSet groups=(HashSet)h.get("groups");

			groups.remove((String)no.user.get("hugsgroupselected"));
			for (int im=0; no.user.containsKey("hugsgroupselected"+String.valueOf(im)); im++) {
				groups.remove((String)no.user.get("hugsgroupselected"+String.valueOf(im)));
			}
		} else if (no.user.containsKey("hugsgroupshowuser")&&no.user.containsKey("hugsgroup")) {
			HashMap useru=new HashMap();

			// The "all" entry stands for no real group and is not looked up. The unselected users
			// are replaced by the union of members of the remaining groups.
			if (!no.getCode("all").equals(no.user.get("hugsgroup"))) {
				useru.putAll(ugh.getFSUsersInGroup((String)no.user.get("hugsgroup")));
				if (ugh.isSizeLimit()) {
					error=no.getCode("hugs001");
				}
			}

			for (int im=0; no.user.containsKey("hugsgroup"+String.valueOf(im)); im++) {
				if (no.getCode("all").equals(no.user.get("hugsgroup"+String.valueOf(im)))) {
					continue;
				}
				useru.putAll(ugh.getFSUsersInGroup((String)no.user.get("hugsgroup"+String.valueOf(im))));
				if (ugh.isSizeLimit()) {
					error=no.getCode("hugs001");
				}
			}
			h.put("useru", useru);
		} else if (no.user.containsKey("hugsusertoselected")&&no.user.containsKey("hugsuser")) {
			HashMap users=(HashMap)h.get("users");
			HashMap useru=(HashMap)h.get("useru");

			// The display name is taken from the current unselected map, so a uid chosen here is
			// expected to be listed there by the latest search or group listing.
			users.put(no.user.get("hugsuser"), useru.get(no.user.get("hugsuser")));
			for (int im=0; no.user.containsKey("hugsuser"+String.valueOf(im)); im++) {
				users.put(no.user.get("hugsuser"+String.valueOf(im)),useru.get(no.user.get("hugsuser"+String.valueOf(im))));
			}
		} else if (no.user.containsKey("hugsdeleteuser")&&no.user.containsKey("hugsuserselected")) {

			HashMap users=(HashMap)h.get("users");

			users.remove(no.user.get("hugsuserselected"));
			for (int im=0; no.user.containsKey("hugsuserselected"+String.valueOf(im)); im++) {
				users.remove(no.user.get("hugsuserselected"+String.valueOf(im)));
			}
		} else if (no.user.containsKey("hugstoselected")) {
			HashSet groups=(HashSet)h.get("groups");
			HashMap users=(HashMap)h.get("users");
			if (no.user.containsKey("hugsdirgrp")) groups.add(no.user.get("hugsdirgrp"));
			if (no.user.containsKey("hugsdirusr")) {
	    			String key=(String)no.user.get("hugsdirusr");
	    			String []fsname=ugh.getForeSureName(key);
	    			if (!fsname[0].equals("")) {
		    			users.put(key, fsname[1]+", "+fsname[0]);
		    		} else {
			    		users.put(key, fsname[1]);
			    	}
			}
			// Runs while either a group or a user exists for this index, so hugsdirgrp0 together
			// with only hugsdirusr1 still reaches index 1.
			for (int im=0; no.user.containsKey("hugsdirgrp"+String.valueOf(im))||no.user.containsKey("hugsdirusr"+String.valueOf(im));im++) {
				if (no.user.containsKey("hugsdirgrp"+String.valueOf(im))) {
					groups.add(no.user.get("hugsdirgrp"+String.valueOf(im)));
				}
				if (no.user.containsKey("hugsdirusr"+String.valueOf(im))) {
	    					String key=(String)no.user.get("hugsdirusr"+String.valueOf(im));
					    String []fsname=ugh.getForeSureName(key);
	    					if (!fsname[0].equals("")) {
		    					users.put(key, fsname[1]+", "+fsname[0]);
		    				} else {
			    				users.put(key, fsname[1]);
			    			}
					}
			}
		}

		if (no.user.containsKey("hugsdeleteselected")) {
			String select=(String)no.user.get("hugsdeleteselected");
			// The sentinel option value maps back to a null owner, meaning nobody.
			if (DELETE_OWNER_VALUE.equals(select)) {
			       h.put("selectedowner", null);
			} else {
			       h.put("selectedowner", select);
			}
		}

		HashSet opendir=(HashSet)h.get("opendir");

		// A click on a group name submits it in hugsdir, so each click flips that group between
		// open and closed.
		if (no.user.containsKey("hugsdir")) {
			String dir=(String)no.user.get("hugsdir");
			if (opendir.contains(dir)){
				opendir.remove(dir);
			} else {
				opendir.add(dir);
			}
		}
	}

	/**
	 * Put the parsed template given in the file f to the writer with the TagFiller usergroupselect.html.
	 * There should always be given a *.html file and NOT any other templates like gpl.html. One HashMap
	 * will contain all system data for creating any view. Take care with writing to much different data
	 * in the HashMap. It will get slow, if the size of the hashmap is more than several dozend of entries/Sets.
	 * Additionally only the last creation of a GUI element will get cached.
	 *
	 * @see initiateTempData(nasObject, HashMap)
	 * @see updateTempData(nasObject, HashMap)
	 *
	 * @param no The nasObject with all the system data.
	 * @param h The HashMap with all actual data using this object in this session.
	 * @param f The File to get the template from.
	 *
	 */

	public void putHTML(nasObject no, HashMap h, File f) {
	  try {
		/** @todo Encoding check */

	    	tp=new TemplateParser("UTF-8", "UTF-8", f, no.out);
	    	// The repeat blocks read here are the ones the loeschen tag later takes from tp.
	    	tp.readRepeats();

		// replace() is called back by the parser and reads these fields, so they must be set
		// before parse. They hold only the view rendered last, so one instance must not render two
		// views at the same time.
		this.no=no;
		this.h=h;

		tp.parse(this);
		tp.close();
	  } catch (IOException ie) {
		System.out.println("Error while reading/writing usergroupselect template!");
		System.out.println(ie.getMessage());
	  }
	}

	public void putHTMLSearchSelect(nasObject no, HashMap h, File f) {
		putHTML(no,h,f);
	}

	public void putHTMLDirectorySelect(nasObject no, HashMap h, File f) {
		putHTML(no,h,f);
	}

	public String replace(String tag) {
		return replaceTag(tag,no,h);
	}

	private String replaceTag(String tag, nasObject no, HashMap h) {
		StringBuffer sb=new StringBuffer();

		if (tag.equals("hugsgroup")) {
			Object []groupu=((HashSet)h.get("groupu")).toArray();
			Arrays.sort(groupu);
			for (int i=0; i<groupu.length; i++) {
				sb.append("<option value=\"");
				// The "all" entry and groups with at least one accessible member get their name as
				// value. Other groups are greyed and disabled with an empty value, and browsers do
				// not submit disabled options.
				if (no.getCode("all").equals((String)groupu[i])||hasGroupAreaAccess((String)groupu[i])) {
					sb.append(escapeHTML(groupu[i]));
					sb.append("\"");
				} else {
					sb.append("\" style=\"color:#b3b3b3\" disabled");
				}
				sb.append(">");
				sb.append(escapeHTML(groupu[i]));
				sb.append("</option>\n");
			}
		} else if (tag.equals("hugsgroupselected")) {
			Object []groups=((HashSet)h.get("groups")).toArray();
			Arrays.sort(groups);
			for (int i=0; i<groups.length; i++) {
				sb.append("<option value=\"");
				sb.append(escapeHTML(groups[i]));
				sb.append("\">");
				sb.append(escapeHTML(groups[i]));
				sb.append("</option>\n");
			}
		} else if (tag.equals("hugsgroupsearch")) {
			if (no.user.containsKey("hugssearchsubmit")&&no.user.containsKey("hugsgroupsearch")) {
				sb.append(TagConvert.removeSpecialTags((String)no.user.get("hugsgroupsearch")));
			}
		} else if (tag.equals("hugsuser")) {
			HashMap useru=(HashMap)h.get("useru");
			FSNameAndUID []user=new FSNameAndUID[useru.size()];

	    		int i=0;
			for (Iterator it=useru.keySet().iterator(); it.hasNext(); i++) {
				Object key=it.next();
				user[i]=new FSNameAndUID((String)key, (String)useru.get(key));
			}

	    		Arrays.sort(user);

			for (i=0; i<user.length; i++) {
				sb.append("<option value=\"");
				// Users without area access are listed greyed and disabled with an empty value.
				// Options are sorted by display name while the uid is the value.
				if (!hasUserAreaAccess(user[i].getUID())) {
					sb.append("\" style=\"color:#b3b3b3\" disabled");
				} else {
					sb.append(escapeHTML(user[i].getUID()));
					sb.append("\"");
				}
				sb.append(">");
				sb.append(TagConvert.removeSpecialTags(user[i].getFSName()));
				sb.append("</option>\n");
			}
		} else if (tag.equals("hugsuserselected")) {
			HashMap users=(HashMap)h.get("users");
			FSNameAndUID []user=new FSNameAndUID[users.size()];

	    		int i=0;
			for (Iterator it=users.keySet().iterator(); it.hasNext(); i++) {
				Object key=it.next();
				user[i]=new FSNameAndUID((String)key, (String)users.get(key));
			}

	    		Arrays.sort(user);

	                for (i=0; i<user.length; i++) {
	                        sb.append("<option value=\"");
	                        sb.append(escapeHTML(user[i].getUID()));
	                        sb.append("\">");
	                        sb.append(TagConvert.removeSpecialTags(user[i].getFSName()));
	                        sb.append("</option>\n");
	                }
	        } else if (tag.equals("hugsdeleteselected")) {
			// Owner candidates are the current user, the current owner, every member of the
			// selected groups unless "all" is selected, and the selected users. Later putAll calls
			// overwrite the name already stored for a uid.
			String owner=(String)h.get("selectedowner");
			HashMap users=new HashMap();
			users.put(no.getUser(), glueForeSureName(ugh.getForeSureName(no.getUser())));
			if (owner!=null) {
				users.put(owner, glueForeSureName(ugh.getForeSureName(owner)));
			}
			HashSet groups=(HashSet)h.get("groups");
			if (!groups.contains(no.getCode("all"))) {
				for (Iterator it=groups.iterator(); it.hasNext();) {
					users.putAll(ugh.getFSUsersInGroup((String)it.next()));
				}
			}
			users.putAll((HashMap)h.get("users"));

			FSNameAndUID []userlist=new FSNameAndUID[users.size()];

	    		int i=0;
			for (Iterator it=users.keySet().iterator(); it.hasNext(); i++) {
				Object key=it.next();
				userlist[i]=new FSNameAndUID((String)key, (String)users.get(key));
			}

	    		Arrays.sort(userlist);

			// The first option is the no-owner sentinel and is preselected when no owner is set.
			sb.append("<option value=\"");
			sb.append(DELETE_OWNER_VALUE);
			sb.append("\"");
			if (owner==null) {
				sb.append(" selected");
			}
			sb.append(">");
			sb.append(no.getCode("hugs002"));
			sb.append("</option>\n");

	                for (i=0; i<userlist.length; i++) {
				sb.append("<option value=\"");
				if (!hasUserAreaAccess(userlist[i].getUID())) {
					sb.append("\" style=\"color:#b3b3b3\" disabled");
				} else {
					sb.append(escapeHTML(userlist[i].getUID()));
					sb.append("\"");
				}

				if (owner!=null&&owner.equals(userlist[i].getUID())) {
					sb.append(" selected");
				}

				sb.append(">");
				sb.append(TagConvert.removeSpecialTags(userlist[i].getFSName()));
				sb.append("</option>\n");
	                }
	        } else if (tag.equals("hugsusersearch")) {
			if (no.user.containsKey("hugssearchsubmit")&&no.user.containsKey("hugsusersearch")) {
				sb.append(TagConvert.removeSpecialTags((String)no.user.get("hugsusersearch")));
			}
		} else if (tag.equals("directory")) {
			String imagedir=new StringBuffer().append(nasObject.imgDir).append("directory/").toString();

		    Folder fold=new Folder();
	
		    fold.setEmptyImage(new StringBuffer().append(imagedir).append("empty.png").toString());
	    	    fold.setLineImage(new StringBuffer().append(imagedir).append("menu_line.png").toString());
	    	    fold.setRootImage(new StringBuffer().append(imagedir).append("menu_root.png").toString());
			fold.setTDAttributes("nowrap");
			fold.setSorted(true);

		    FolderNode root=new FolderNode();
	    
		    fold.setRoot(root);

	    	    root.setFolder();
	    	    root.setMiddleFolderImageClosed(new StringBuffer().append(imagedir).append("menu_plus.png").toString());
		    root.setMiddleFolderImageOpen(new StringBuffer().append(imagedir).append("menu_minus.png").toString());
		    root.setMiddleEntryImage(new StringBuffer().append(imagedir).append("menu_tline.png").toString());
		    root.setEndFolderImageClosed(new StringBuffer().append(imagedir).append("menu_plus_end.png").toString());
		    root.setEndFolderImageOpen(new StringBuffer().append(imagedir).append("menu_minus_end.png").toString());
		    root.setEndEntryImage(new StringBuffer().append(imagedir).append("menu_lline.png").toString());

			Object []gruppen=ugh.getGroups().toArray();
		    HashSet opendir=(HashSet)h.get("opendir");

	    		for (int i=0; i<gruppen.length; i++) {
				boolean offen=opendir.contains(gruppen[i]);

			    FolderNode group=root.cloneWithImages();

				group.setFolder();
				group.setSortText((String)gruppen[i]);

				int useranzahl=ugh.getUsersInGroup((String)gruppen[i]).toArray().length;

				String entrytext=new StringBuffer().append("<input type=\"checkbox\" name=\"hugsdirgrp\" value=\"").append(escapeHTML(gruppen[i])).append("\" align=\"middle\"").toString();

				if (!hasGroupAreaAccess((String)gruppen[i])) {
					entrytext=new StringBuffer().append(entrytext).append(" disabled").toString();;
				}

				entrytext=new StringBuffer().append(entrytext).append(">&nbsp;").append(TagConvert.removeSpecialTags((String)gruppen[i])).append(" (").append(String.valueOf(useranzahl)).append(")").toString();

				group.setEntryText(entrytext);
				// The link writes the group name into the first form's hugsdir field and submits
				// it, which drives the open/closed toggle in updateTempData.
				group.setHREF(new StringBuffer().append("javascript:document.forms[0].hugsdir.value='").append(HTMLTools.escapeScriptString((String)gruppen[i])).append("';document.forms[0].submit();").toString());

				if (offen) {
					Map user=ugh.getFSUsersInGroup((String)gruppen[i]);

					// When the member lookup hit the size limit, an entry with the hugs001 message
					// is added to the group next to the members that were found.
					if (ugh.isSizeLimit()) {
				    	    FolderNode fuser=root.cloneWithImages();

						fuser.setEntry();
						fuser.setSortText("1");
						fuser.setEntryText(new StringBuffer("&nbsp;").append(no.getCode("hugs001")).toString());

						group.addSubFolder(fuser);
					}
			
		    		    for (Iterator it=user.keySet().iterator(); it.hasNext();) {
						String uid=(String)it.next();

		    		        FolderNode fuser=root.cloneWithImages();
		
						fuser.setEntry();
						fuser.setSortText((String)user.get(uid));

						entrytext=new StringBuffer().append("<input type=\"checkbox\" name=\"hugsdirusr\" value=\"").append(escapeHTML(uid)).append("\" align=\"middle\"").toString();

						if (!hasUserAreaAccess(uid)) {
							entrytext=new StringBuffer().append(entrytext).append(" disabled").toString();
						}

						entrytext=new StringBuffer().append(entrytext).append(">&nbsp;").append(TagConvert.removeSpecialTags((String)user.get(uid))).toString();

						fuser.setEntryText(entrytext);
		
						group.addSubFolder(fuser);
					}
				}
		
				root.addSubFolder(group);
			}

			sb.append(fold.getFolders2());
	        } else if (tag.equals("loeschen")) {
			String owner=(String)h.get("oldowner");

			// The deletion block is emitted only when no old owner is set or the current user is
			// that owner. Its lines go through this filler again, so tags inside them are replaced
			// too. The tag itself yields empty text.
			if (owner==null||owner.equals(no.getUser())) {
			    	for (Iterator it=tp.getRepeat(tag).iterator(); it.hasNext(); ) {
            				String line=(String)it.next();
					try {
			    			tp.parse(this, line);
					} catch (IOException ie) {
		    				System.out.println("Error while reading/writing usergroupselect template!");
		    				System.out.println(ie.getMessage());
		    			}
			    	}
			}
		} else {
			// Unknown tags produce a visible marker text instead of failing.
			sb.append("[LANG-ERR - NO VALID TAG FOUND]");
		}

		return sb.toString();
	}

	/**
	 * Covers the five characters that matter in HTML text and quoted attributes, e.g. a"b<c
	 * becomes a&quot;b&lt;c. A null value is written as "null".
	 */
	private static String escapeHTML(Object value) {
	    String s=String.valueOf(value);
	    StringBuffer sb=new StringBuffer(s.length());

	    for (int i=0; i<s.length(); i++) {
		char c=s.charAt(i);
		switch (c) {
		    case '&': sb.append("&amp;"); break;
		    case '<': sb.append("&lt;"); break;
		    case '>': sb.append("&gt;"); break;
		    case '"': sb.append("&quot;"); break;
		    case '\'': sb.append("&#39;"); break;
		    default: sb.append(c);
		}
	    }

	    return sb.toString();
	}

	private static String glueForeSureName(String []names) {
	    String retval;

	    if (names[0].equals("")) {
		retval=names[1];
	    } else {
		retval=new StringBuffer().append(names[1]).append(", ").append(names[0]).toString();
	    }

	    return retval;
	}

	private boolean hasUserAreaAccess(String uid) {
	    ResultSet rs;
	    boolean retval=false;

	    // With the one-argument constructor there is no connection or area query, and every user
	    // counts as having access. Otherwise access needs a row whose first column is exactly "y".
	    // No row, a null or other value, or an SQL error all mean no access.
	    if (con==null||sqlarea==null) {
		retval=true;
	    } else {
	    	try {
			// Prepared once on first use and reused for every later uid on the same connection.
			if (ps==null) {
		    		ps=con.prepareStatement(sqlarea);
		    	}
			ps.setString(1, uid);
			rs=ps.executeQuery();

			if(rs.next()){
				String flag=rs.getString(1);
				if (!rs.wasNull()&&flag.equals("y")) {
					retval=true;
				}
			}
	        } catch (SQLException se) {
			System.out.println(new StringBuffer().append("Can't test, if user ").append(uid).append(" has access to an area.").toString());
			System.out.println(se.getMessage());
		}
	    }

	    return retval;
	}

	/**
	 * A group counts as accessible when at least one member has access. The loop stops at the
	 * first such member, and a group without members is not accessible.
	 */
	private boolean hasGroupAreaAccess(String group) {
	    Set users=ugh.getUsersInGroup(group);
	    boolean retval=false;

	    for (Iterator it=users.iterator(); it.hasNext()&&!retval;) {
		String uid=(String)it.next();

		retval=retval||hasUserAreaAccess(uid);
	    }

	    return retval;
	}

	/**
	 * The all entry is kept in both group sets. Unselected groups and users only need to still
	 * exist; selected ones also need area access. Each set is filtered on a copy and stored back
	 * as a new object, so references to the old sets no longer reflect h.
	 */
	public void removeAllWithNoRight(HashMap h, String all) {
		HashSet groupu=getUnselectedGroups(h);

		for (Iterator it=groupu.iterator(); it.hasNext(); ) {
			String group=(String)it.next();
			if (!all.equals(group)&&!ugh.existsGroup(group)) {
				it.remove();
			}
		}
		setUnselectedGroups(h, groupu);

		HashMap useru=getUnselectedFSUsers(h);

		for (Iterator it=useru.keySet().iterator(); it.hasNext(); ) {
			String user=(String)it.next();
			if (!ugh.existsUser(user)) {
				it.remove();
			}
		}
		setUnselectedUsers(h, useru);

		HashSet groups=getSelectedGroups(h);

		for (Iterator it=groups.iterator(); it.hasNext(); ) {
			String group=(String)it.next();
			if (!all.equals(group)&&(!ugh.existsGroup(group)||!hasGroupAreaAccess(group))) {
				it.remove();
			}
		}
		setSelectedGroups(h, groups);

		HashMap users=getSelectedFSUsers(h);

		for (Iterator it=users.keySet().iterator(); it.hasNext(); ) {
			String user=(String)it.next();
			if (!(ugh.existsUser(user)&&hasUserAreaAccess(user))) {
				it.remove();
			}
		}
		// A HashMap argument selects the static overload, so the stored names are kept and not
		// looked up again.
		setSelectedUsers(h, users);
	}

/**
 * Create a new HTMLUserGroupSelect. This will create a HTMLUserGroupSelect without checking any access rights.
 * You can use the customizing abilities for more control on which data can get accesses and which cannot, but
 * this will be like dealing with a stick of dynamite. Always remember your bad luck. ;-)
 *
 * @param ugh The handle to get user and group data.
 *
 */

	public HTMLUserGroupSelect(UserGroupHandle ugh) {
	    this.ugh=ugh;
	}

/**
 * Create a new HTMLUserGroupSelect. This will create a HTMLUserGroupSelect with checking any access rights
 * using the DB table usr_general_rights.
 *
 * @param ugh The handle to get user and group data.
 * @param con The connection.
 * @param sqlarea The column name to use to get the access rights.
 *
 */

	public HTMLUserGroupSelect(UserGroupHandle ugh, Connection con, String sqlarea) {
	    this.ugh=ugh;
	    this.con=con;
	    // The column name is put in double quotes, e.g. area1 gives: select "area1" from
	    // usr_general_rights where login like ?. The uid is bound as the LIKE pattern.
	    this.sqlarea=new StringBuffer().append("select \"").append(sqlarea).append("\" from usr_general_rights where login like ?").toString();
	}

	/**
	 * Orders by display name only and ignores the uid. Equal names compare equal, and because
	 * Arrays.sort on objects is stable they keep their order from the map.
	 */
	private class FSNameAndUID implements Comparable {
	    private String fsname;
	    private String uid;

	    String getFSName() {
		return fsname;
	    }

	    String getUID() {
		return uid;
	    }

	    public int compareTo(Object o) throws ClassCastException {
		FSNameAndUID other=(FSNameAndUID)o;

		return fsname.compareTo(other.getFSName());
	    }

	    FSNameAndUID(String uid, String fsname) {
		this.uid=uid;
		this.fsname=fsname;
	    }
	}

}
