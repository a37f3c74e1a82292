/*
 * Renders a user's folder tree as HTML to the page output, with per-user memory of which folders
 * are expanded. writeFolderStructure first applies any open or close request to a set of expanded
 * folder ids kept in the shared global map, and loads the map of folders the user may see. It then
 * lists the top-level folders and calls getSubfolders for each. getSubfolders recurses only into
 * folders whose id is in the expanded set, and gives each parent node an open or close link that
 * sends the request back. If any query fails, nothing is written to the page.
 */
package com.calralia.tools;

import com.calralia.thread.nasObject;
import com.calralia.tools.conf.GlobalConfig;
import com.calralia.tools.html.Folder;
import com.calralia.tools.html.FolderNode;
import com.calralia.tools.sql.NasResultSet;
import com.calralia.tools.tag.TagConvert;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;

public class FolderView {
	
	
	/**
	 * Builds the Folder and FolderNode tree in memory and writes it to no.out only after every
	 * query has succeeded. The expanded set is read from no.global after the open and close
	 * requests have been applied, so a click takes effect in the same render.
	 */
	public void writeFolderStructure (nasObject no) {
		
		
		
		// The expanded folder ids are kept as Strings, matching the String.valueOf(id) lookups
		// done during rendering.
		if(no.user.containsKey("opensmallfolder")) {
			HashSet hs;
			if(no.global.containsKey("smallisloxfolderstructure")) {

				hs = (HashSet) no.global.get("smallisloxfolderstructure");
				hs.add((String) no.user.get("opensmallfolder"));

			}else {

				hs = new HashSet();
				hs.add((String) no.user.get("opensmallfolder"));

			}
			// Putting the set back is what stores a newly created set. When the set already
			// existed, the same object is put again.
			no.global.put("smallisloxfolderstructure", hs);
		}
		
		// The open request is handled before the close request. If one request carries both for
		// the same id, the folder ends up closed. A close request is ignored when no set has been
		// stored yet.
		if(no.user.containsKey("closesmallfolder") && no.global.containsKey("smallisloxfolderstructure")) {

			HashSet hs = (HashSet) no.global.get("smallisloxfolderstructure");
			
			if(hs.contains((String) no.user.get("closesmallfolder"))) {			
				hs.remove((String) no.user.get("closesmallfolder"));
				no.global.put("smallisloxfolderstructure", hs);	
			}
		}
		
		RightsHandle rh = new RightsHandle();
		
		
		
		Folder root = new Folder();
		
		
		
		// The keys of this map are folder ids as Strings. A folder row whose id is not a key is
		// skipped along with its whole subtree.
		HashMap readebleFoldersInPath = new FolderTools().getReadableFolders((String) no.global.get("NAS_USER"), (String) no.global.get("memberingroups"), no.con);
		
		
		// Storing an empty set here means every later lookup finds one in no.global.
		HashSet smallisloxfolderstructure;
		if(no.global.containsKey("smallisloxfolderstructure")) {
			smallisloxfolderstructure = (HashSet) no.global.get("smallisloxfolderstructure");
		}else {
			smallisloxfolderstructure = new HashSet();
			no.global.put("smallisloxfolderstructure", smallisloxfolderstructure);
		}
		
		
		// All image paths are nasObject.imgDir plus a relative file name.
		root.setLineImage(new StringBuffer().append(nasObject.imgDir).append("directory/menu_line.png").toString());
		root.setRootImage(new StringBuffer().append(nasObject.imgDir).append("directory/folder_blue_opened.png").toString());
		root.setRootText("&nbsp;Root");
		root.setEmptyImage(new StringBuffer().append(nasObject.imgDir).append("directory/empty.png").toString());
		root.setTDAttributes("nowrap valign=\"top\" class=\"td-area-bookmarks-liste\"");
		root.setTRAttributes("height=\"1\"");
		
		// This node is the parent of every top-level folder. Its images are set before the loop
		// because each child is cloned from it.
		FolderNode first = new FolderNode();
		first.setFolder();
		
		
		first.setMiddleFolderImageClosed(new StringBuffer().append(nasObject.imgDir).append("directory/menu_plus.png").toString());
		first.setEndFolderImageClosed(new StringBuffer().append(nasObject.imgDir).append("directory/menu_plus_end.png").toString());
		first.setMiddleFolderImageOpen(new StringBuffer().append(nasObject.imgDir).append("directory/menu_minus.png").toString());
		first.setEndFolderImageOpen(new StringBuffer().append(nasObject.imgDir).append("directory/menu_minus_end.png").toString());
		first.setMiddleEntryImage(new StringBuffer().append(nasObject.imgDir).append("directory/menu_tline.png").toString());
		first.setEndEntryImage(new StringBuffer().append(nasObject.imgDir).append("directory/menu_lline.png").toString());
		
		root.setRoot(first);
		
		
		int id = 0;
		String title = "";
		String folderType = "";
		String area = "";
		String site = "";
		String img = "";
		
		try {
			NasResultSet nrs = new NasResultSet(no.con);
			// A sid of '0' marks a top-level folder. Rows come back sorted by title, and that is
			// the display order.
			ResultSet rs = nrs.getResultSet("select intfield01, field01, field02 from sys_folder where (sid like '0') order by field01 asc");
			
			while (rs.next()) {
			
				id = rs.getInt(1);
				
				// A NULL id is treated as 0. Such a row is then shown only if "0" is a key in the
				// readable map.
				if (rs.wasNull()) {
				
					id = 0;
					
					
					System.out.println("Empty folder id in database at folder overview.");
					
				
				}
				
				// Top-level folders are always listed. Only their children depend on the expanded
				// set.
				if(!readebleFoldersInPath.containsKey(String.valueOf(id))) continue;
				
					
				
					title = (rs.getString(2));
					
					if (rs.wasNull()) {
						
						title = "";
						
						System.out.println("Empty folder title in database at folder overview.");
					
					}else {
						title = TagConvert.removeSpecialTags(title);
					}
					
					// An unknown or NULL type matches none of the branches below. The entry then
					// gets no icon, no anchor and no link, only its title.
					folderType = rs.getString(3);
					
					if (rs.wasNull()) {
						
						folderType = "";
						
					}
					
					area = "";
					site = "";
					img = "";
					
					// Each known type gets an icon followed by an anchor named with the folder id.
					// The open and close links jump back to that anchor through their #id
					// fragment.
					if(folderType.equals("addr")){
				
						img = new StringBuffer("<img src=\"").append(nasObject.imgDir).append("folder/item_contacts.png\" border=\"0\" align=\"absmiddle\">").
							append("<a name=\"").append(id).append("\">&nbsp;</a>").
							toString();
						area = "addresses";
						site = "contacts/contact_list";
						
					}else if(folderType.equals("task")){
				
						img = new StringBuffer("<img src=\"").append(nasObject.imgDir).append("folder/item_tasks.png\" border=\"0\" align=\"absmiddle\">").
							append("<a name=\"").append(id).append("\">&nbsp;</a>").
							toString();
						area = "tasks";
						site = "tasks/tasks_list_all";
					
					}else if(folderType.equals("cal")){
					
						img = new StringBuffer("<img src=\"").append(nasObject.imgDir).append("folder/item_calendar.png\" border=\"0\" align=\"absmiddle\">").
							append("<a name=\"").append(id).append("\">&nbsp;</a>").
							toString();
							
						area = "calendar";
						site = new StringBuffer("calendar/").append(GlobalConfig.getParameter("calendar_start_page")).toString();
					
					}else if(folderType.equals("folder")){
				
						img = new StringBuffer("<img src=\"").append(nasObject.imgDir).append("directory/folder_blue_opened.png\" border=\"0\" align=\"absmiddle\">").
							append("<a name=\"").append(id).append("\">&nbsp;</a>").
							toString();
						area = "";
						site = "";
						
					}
					
					
					
					// A folder that is in the readable map but fails this per-folder read check is
					// still shown, but as grey bold italic text with no link. A readable folder is
					// linked through loadArea only when its type set a non-blank site. For
					// example, a "folder" type entry keeps its plain title.
					if(RightsHandle.hasAccessNonConsolidation(no.con, "sys_folder", "sys_folder_read", String.valueOf(id), (String) no.global.get("NAS_USER"), (String) no.global.get("memberingroups"))) {
						if(site != null && site.trim().length() > 0 && !site.trim().equals("")) {
							title = new StringBuffer().append(img).append("<a href=\"javascript:loadArea('").append(area).append("', '").append(String.valueOf(id)).append("', '").append(site).append("');\">").append(title).append("</a>").toString();
						}else {
							title = new StringBuffer().append(img).append(title).toString();
						}
					}else {
						title = new StringBuffer().append(img).append("<b><i><font color=\"#8e8e8e\">").append(title).append("</font></i></b>").toString();
					}
					
					
					// The node is attached to first before the recursion, so its subtree hangs
					// under an entry that is already in place.
					FolderNode temp = first.cloneWithImages(); 
					
					temp.setEntryText(title);
					first.addSubFolder(temp);	
					
					
					// Any SQLException thrown at any depth ends the whole render through the catch
					// below.
					getSubfolders(no, smallisloxfolderstructure, temp, id, nrs, rh, readebleFoldersInPath);
					
					// These setters run after getSubfolders has already cloned child nodes from
					// temp.
					temp.setMiddleFolderImageClosed(new StringBuffer().append(nasObject.imgDir).append("directory/menu_plus.png").toString());
					temp.setEndFolderImageClosed(new StringBuffer().append(nasObject.imgDir).append("directory/menu_plus_end.png").toString());
					temp.setMiddleFolderImageOpen(new StringBuffer().append(nasObject.imgDir).append("directory/menu_minus.png").toString());
					temp.setEndFolderImageOpen(new StringBuffer().append(nasObject.imgDir).append("directory/menu_minus_end.png").toString());
					temp.setMiddleEntryImage(new StringBuffer().append(nasObject.imgDir).append("directory/menu_tline.png").toString());
					temp.setEndEntryImage(new StringBuffer().append(nasObject.imgDir).append("directory/menu_lline.png").toString());
					
					
				
			}
			
		}catch (SQLException se) {
			
			// Returning here skips putFolders2, so a partial tree is never written.
			System.out.println("Error while getting folders from database.");
			return;

		}
		
		
		
		try {
		
			root.putFolders2(no.out);
		
		}catch (IOException ie) {
		
			System.out.println("Error while putting Folders on page.");
		
		}
		
	}
	
	
	
	/**
	 * Takes the node for folder id and handles its readable children. If id is expanded, every
	 * child is built, attached and recursed into, and the node gets a close link. If not, the node
	 * gets an open link at the first readable child and the loop stops. The node is only marked as
	 * a folder when it has at least one readable child, so a folder whose children are all
	 * unreadable shows as a plain entry. All calls share one NasResultSet.
	 */
	private final void getSubfolders(nasObject no, HashSet folderStructure, FolderNode root, int id, NasResultSet nrs, RightsHandle rh, HashMap readebleFoldersInPath) throws SQLException {
		
	
		String title = "";
		String folderType = "";
		String area = "";
		String site = "";
		String img = "";
		
	
		// The child rows are those whose sid equals the parent's id, sorted by title as on the top
		// level.
		ResultSet rs = nrs.getResultSet(new StringBuffer("select intfield01, field01, field02 from sys_folder where (sid like '").append(String.valueOf(id)).append("') order by field01 asc").toString());
		
		while(rs.next()) {
			
			int actid = rs.getInt(1);
			
			if (rs.wasNull()) {
				
				actid = 0;
							
				System.out.println("Empty folder id in database at folder overview.");
				
			
			}
			
			// An unreadable child neither appears nor makes its parent expandable.
			if(!readebleFoldersInPath.containsKey(String.valueOf(actid))) continue;
			
			// Calling this on each pass is harmless, because the first readable child is what
			// matters.
			root.setFolder();
			
			// The test uses the parent's id, so it gives the same answer for every child in this
			// loop. Example: with "5" in the set and readable children 7 and 9, both are built and
			// recursed into. Without "5", the loop stops at 7 and node 5 shows only an expand
			// link.
			if(folderStructure.contains(String.valueOf(id))) {
				
				title = rs.getString(2);
				
				
				if (rs.wasNull()) {
					
					title = "";
					
					System.out.println("Empty folder title in database at folder overview.");
				
				}else {
					title = TagConvert.removeSpecialTags(title);
				}
				
				folderType = rs.getString(3);
				
				if (rs.wasNull()) {
					
					folderType = "";
					
				}
				
				area = "";
				site = "";
				img = "";
				
				if(folderType.equals("addr")){
			
					img = new StringBuffer("<img src=\"").append(nasObject.imgDir).append("folder/item_contacts.png\" border=\"0\" align=\"absmiddle\">").
						append("<a name=\"").append(actid).append("\">&nbsp;</a>").
						toString();
					area = "addresses";
					site = "contacts/contact_list";
					
				}else if(folderType.equals("task")){
			
					img = new StringBuffer("<img src=\"").append(nasObject.imgDir).append("folder/item_tasks.png\" border=\"0\" align=\"absmiddle\">").
						append("<a name=\"").append(actid).append("\">&nbsp;</a>").
						toString();
					area = "tasks";
					site = "tasks/tasks_list_all";
				
				}else if(folderType.equals("cal")){
				
					img = new StringBuffer("<img src=\"").append(nasObject.imgDir).append("folder/item_calendar.png\" border=\"0\" align=\"absmiddle\">").
						append("<a name=\"").append(actid).append("\">&nbsp;</a>").
						toString();
						
					area = "calendar";
					site = new StringBuffer("calendar/").append(GlobalConfig.getParameter("calendar_start_page")).toString();
				
				}else if(folderType.equals("folder")){
			
					img = new StringBuffer("<img src=\"").append(nasObject.imgDir).append("directory/folder_blue_opened.png\" border=\"0\" align=\"absmiddle\">").
						append("<a name=\"").append(actid).append("\">&nbsp;</a>").
						toString();
					area = "";
					site = "";
					
				}
				
				
				
				if(RightsHandle.hasAccessNonConsolidation(no.con, "sys_folder", "sys_folder_read", String.valueOf(actid), (String) no.global.get("NAS_USER"), (String) no.global.get("memberingroups"))) {
					if(site != null && site.trim().length() > 0 && !site.trim().equals("")) {
						title = new StringBuffer().append(img).append("<a href=\"javascript:loadArea('").append(area).append("', '").append(String.valueOf(actid)).append("', '").append(site).append("');\">").append(title).append("</a>").toString();
					}else {
						title = new StringBuffer().append(img).append(title).toString();
					}
				}else {
					title = new StringBuffer().append(img).append("<b><i><font color=\"#8e8e8e\">").append(title).append("</font></i></b>").toString();
				}
				
					
				// This sets the link on the parent node, not on the child. Following it sends
				// closesmallfolder with the parent id and jumps to that parent's anchor.
				root.setHREF(new StringBuffer().append(no.getUrl()).
					append("?sessionID=").append(no.getId()).
					append("&NAS_ID=").append(no.getId()).
					append("&SITE=rightArea").
					append("&&closesmallfolder=").append(String.valueOf(id)).
					append('#').
					append(String.valueOf(id)).
					toString()
				);
				// The child is cloned from its parent node, so it carries the parent's images.
				FolderNode temp = root.cloneWithImages();
				temp.setEntryText(title);
				root.addSubFolder(temp);
			
				// A child's subtree is shown only if the child's own id is also in the expanded
				// set. Expansion therefore needs every ancestor to be open.
				getSubfolders(no, folderStructure, temp, actid, nrs, rh, readebleFoldersInPath);
			}else {
				// Following this link sends opensmallfolder with the parent id. The next render
				// adds that id to the set in writeFolderStructure and then lists the children.
				root.setHREF(new StringBuffer().append(no.getUrl()).
					append("?sessionID=").append(no.getId()).
					append("&NAS_ID=").append(no.getId()).
					append("&SITE=rightArea").
					append("&opensmallfolder=").append(String.valueOf(id)).
					append('#').
					append(String.valueOf(id)).
					toString()
				);
				
				// collapsed folder: one readable child is enough to mark it as a folder
				rs.last();
			}


			
		
		}
		
		
		
	}
	
	

}
