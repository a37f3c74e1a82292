/*
 * Keeps the state of a form for picking resource groups and resources, and renders it as HTML. The
 * state lives in a caller-supplied HashMap as five sets: selected and unselected groups, selected
 * and unselected resources, and open folder names. initiateTempData must run first to create those
 * sets. updateTempData then changes them from the request parameters in nasObj.user, and putHTML
 * runs a template parser that calls back replace for each tag, rendering option lists, echoed
 * search text or a folder tree from the same map.
 */
package com.calralia.tools;

import com.calralia.groupware.ldap.ResourcesHandle;
import com.calralia.thread.nasObject;
import com.calralia.tools.html.Folder;
import com.calralia.tools.html.FolderNode;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Extends the template filler adapter, so the parser drives output by calling replace with each
 * tag name it meets.
 */
public class HTMLResourcesSelect extends com.calralia.tools.file.TagFillerAdapter {

	/**
	 * Source of every group and resource lookup and search, and of the size-limit and availability
	 * flags; set once by the constructor.
	 */
	private ResourcesHandle resourcesHandle;

	/**
	 * Holds the localized text for code hrs001 after any lookup reports a size limit; nothing
	 * shown here resets it, so it stays set on this instance.
	 */
	private String error = null;

	private com.calralia.tools.file.TemplateParser templateParser = null;

	/**
	 * Copied from the putHTML arguments because replace receives only the tag name and needs the
	 * request and state to answer.
	 */
	private nasObject nasObj;

	private HashMap tempData;

	/**
	 * Puts five new empty sets into tempData, replacing any earlier ones, so calling it again
	 * resets the whole selection.
	 */
	public void initiateTempData(final nasObject nasObj, final HashMap tempData) {

		HashSet groups = new HashSet();	// HashSet selektierter Gruppen
		HashSet groupu = new HashSet();	// HashSet ungewählter Gruppen

		HashSet ress = new HashSet();	// HashSet selektierter Resourcen
		HashSet resu = new HashSet();	// HashSet ungewählter Resourcen

		HashSet opendir = new HashSet();	// HashSet mit offenen Ordner

		tempData.put("groups",groups);
		tempData.put("groupu",groupu);
		tempData.put("ress",ress);
		tempData.put("resu",resu);
		tempData.put("opendir",opendir);

		// Lists every group as unselected, so the group list is full before any search is made.
		groupu.addAll(resourcesHandle.getGroups());

	}

	/**
	 * The getters and setters copy the set, so later changes on either side do not reach the
	 * other; a missing key makes the copy constructor throw NullPointerException.
	 */
	public static HashSet getSelectedGroups(final HashMap tempData) {
		return new HashSet((HashSet)tempData.get("groups"));
	}
	public static HashSet getSelectedResources(final HashMap tempData) {
		return new HashSet((HashSet)tempData.get("ress"));
	}
	public static void setSelectedGroups(final HashMap tempData, final HashSet groups) {
		tempData.put("groups",new HashSet(groups));
	}
	public static void setSelectedResources(final HashMap tempData, final HashSet resources) {
		tempData.put("ress",new HashSet(resources));
	}

	public String getError() {
	return error; }

	/**
	 * Handles one action per request, chosen by the first matching button key in this order:
	 * search, add groups, delete groups, show group resources, add resources, delete resources,
	 * add from tree. Multi-valued fields come as a base key plus numbered keys key0, key1 and so
	 * on, read until the first missing index: with hrsgroup, hrsgroup0 and hrsgroup1 present,
	 * three values are used, and a gap at hrsgroup1 would stop after two.
	 */
	public void updateTempData(final nasObject nasObj, final HashMap tempData) {
		// A search replaces the unselected lists with the results, and one submit can search
		// groups and resources together.
		if(nasObj.user.containsKey("hrssearchsubmit")) {

			if(nasObj.user.containsKey("hrsgroupsearch")) {

				/* Resource groups found */
				HashSet groupu = new HashSet();
				groupu.addAll(resourcesHandle.searchGroups((String)nasObj.user.get("hrsgroupsearch")));
				// The size-limit flag is read right after the search it concerns, so it reflects
				// that call.
				if(resourcesHandle.isSizeLimit()) error = nasObj.getCode("hrs001");
				tempData.put("groupu",groupu);
			}

			if(nasObj.user.containsKey("hrsressearch")) {

				/* Resources found */
				HashSet resu = new HashSet();
				resu.addAll(resourcesHandle.searchResources((String)nasObj.user.get("hrsressearch")));
				if(resourcesHandle.isSizeLimit()) error = nasObj.getCode("hrs001");
				tempData.put("resu",resu);
			}

		} else if(nasObj.user.containsKey("hrsgroupstoselected") && nasObj.user.containsKey("hrsgroup")) {

			HashSet groups = (HashSet)tempData.get("groups");
			String resgroup = (String)nasObj.user.get("hrsgroup");
			// Groups flagged as not available are skipped here, so they cannot enter the selected
			// set by this path.
			if(!resourcesHandle.isResGroupNotAvailable(resgroup)) groups.add(resgroup);
			int index = 0;
			while(nasObj.user.containsKey(new StringBuffer("hrsgroup").append(String.valueOf(index)).toString())) {
				resgroup = (String)nasObj.user.get(new StringBuffer("hrsgroup").append(String.valueOf(index)).toString());
				if(!resourcesHandle.isResGroupNotAvailable(resgroup)) groups.add(resgroup);
				index++;
			}

		} else if(nasObj.user.containsKey("hrsdeletegroups") && nasObj.user.containsKey("hrsgroupselected")) {

			HashSet groups = (HashSet)tempData.get("groups");
			groups.remove((String)nasObj.user.get("hrsgroupselected"));
			int index = 0;
			while(nasObj.user.containsKey(new StringBuffer("hrsgroupselected").append(String.valueOf(index)).toString())) {
				groups.remove((String)nasObj.user.get(new StringBuffer("hrsgroupselected").append(String.valueOf(index)).toString()));
				index++;
			}

		} else if(nasObj.user.containsKey("hrsgroupshowres") && nasObj.user.containsKey("hrsgroup")) {
			/* Resources found */
			HashSet resu = new HashSet();
			// Builds the union of the resources of all chosen groups and replaces the unselected
			// resource list with it.
			resu.addAll(resourcesHandle.getResourcesInGroup((String)nasObj.user.get("hrsgroup")));
			if(resourcesHandle.isSizeLimit()) error = nasObj.getCode("hrs001");
			int index = 0;
			while(nasObj.user.containsKey(new StringBuffer("hrsgroup").append(String.valueOf(index)).toString())) {
				resu.addAll(resourcesHandle.getResourcesInGroup((String)nasObj.user.get(new StringBuffer("hrsgroup").append(String.valueOf(index)).toString())));
				if(resourcesHandle.isSizeLimit()) error = nasObj.getCode("hrs001");
				index++;
			}
			tempData.put("resu",resu);

		} else if(nasObj.user.containsKey("hrsrestoselected") && nasObj.user.containsKey("hrsres")) {

			// Resources are added as sent, with no availability check.
			HashSet ress = (HashSet)tempData.get("ress");
			ress.add((String)nasObj.user.get("hrsres"));
			int index = 0;
			while(nasObj.user.containsKey(new StringBuffer("hrsres").append(String.valueOf(index)).toString())) {
				ress.add((String)nasObj.user.get(new StringBuffer("hrsres").append(String.valueOf(index)).toString()));
				index++;
			}

		} else if(nasObj.user.containsKey("hrsdeleteres") && nasObj.user.containsKey("hrsresselected")) {

			HashSet ress = (HashSet)tempData.get("ress");
			ress.remove((String)nasObj.user.get("hrsresselected"));
			int index = 0;
			while(nasObj.user.containsKey(new StringBuffer("hrsresselected").append(String.valueOf(index)).toString())) {
				ress.remove((String)nasObj.user.get(new StringBuffer("hrsresselected").append(String.valueOf(index)).toString()));
				index++;
			}

		} else if(nasObj.user.containsKey("hrstoselected")) {

			// Handles the tree checkboxes named hrsdirgrp and hrsdirres.
			HashSet groups = (HashSet)tempData.get("groups");
			HashSet ress = (HashSet)tempData.get("ress");

			if(nasObj.user.containsKey("hrsdirgrp"))
				groups.add(nasObj.user.get("hrsdirgrp"));
			if(nasObj.user.containsKey("hrsdirres"))
				ress.add(nasObj.user.get("hrsdirres"));

			// The loop goes on while either numbered key exists at the index, so the two lists may
			// have different lengths.
			int index = 0;
			while(nasObj.user.containsKey(new StringBuffer("hrsdirgrp").append(String.valueOf(index)).toString())
			||	nasObj.user.containsKey(new StringBuffer("hrsdirres").append(String.valueOf(index)).toString())) {
				if(nasObj.user.containsKey(new StringBuffer("hrsdirgrp").append(String.valueOf(index)).toString()))
					groups.add(nasObj.user.get(new StringBuffer("hrsdirgrp").append(String.valueOf(index)).toString()));
				if(nasObj.user.containsKey(new StringBuffer("hrsdirres").append(String.valueOf(index)).toString()))
					ress.add(nasObj.user.get(new StringBuffer("hrsdirres").append(String.valueOf(index)).toString()));
				index++;
			}
		}

		/* Open directories */

		HashSet opendir = (HashSet)tempData.get("opendir");
		// Runs after every branch: the clicked folder name toggles between open and closed, so
		// clicking folder A twice opens it and then closes it.
		if(nasObj.user.containsKey("hrsdir")) {
			String dir = (String)nasObj.user.get("hrsdir");
			if(opendir.contains(dir)) opendir.remove(dir);
				else opendir.add(dir);
		}
	}

	/**
	 * Reads the template and writes to nasObj.out, both as UTF-8. An IOException is printed to
	 * standard output and not passed on, and if parse throws, close is skipped.
	 */
	public void putHTML(final nasObject nasObj, final HashMap tempData, final File file) {
		try {
			templateParser = new com.calralia.tools.file.TemplateParser("UTF-8", "UTF-8", file, nasObj.out);
			this.nasObj = nasObj;
			this.tempData = tempData;
			templateParser.parse(this);
			templateParser.close();
		}catch(IOException e) {
			System.out.println("Error while reading/writing usergroupselect template!");
			System.out.println(e.getMessage());
		}
	}

	/**
	 * Both variants render through putHTML, so only the template file given decides which tags
	 * appear.
	 */
	public void putHTMLSearchSelect(final nasObject nasObj, final HashMap tempData, final File file) {
		putHTML(nasObj,tempData,file);
	}

	public void putHTMLDirectorySelect(final nasObject nasObj, final HashMap tempData, final File file) {
		putHTML(nasObj,tempData,file);
	}

	public String replace(final String Tag) {
		return replaceTag(Tag, nasObj, tempData);
	}

	/**
	 * Lists are built by sorting the set contents with Arrays.sort, that is by the natural String
	 * order. Values inside attributes go through escapeAttribute and visible text through
	 * removeSpecialTags.
	 */
	private String replaceTag(final String Tag, final nasObject nasObj, final HashMap tempData) {
		StringBuffer sb = new StringBuffer();
		if(Tag.equals("hrsgroup")) {
			/* Resource groups found */
			Object groupu [] = ((HashSet)tempData.get("groupu")).toArray();
			Arrays.sort(groupu);
			for(int j = 0; j < groupu.length; j++) {
				sb.append("<option value=\"");
				sb.append(escapeAttribute(String.valueOf(groupu[j])));
				// Unavailable groups stay in the list but are shown in grey.
				if(resourcesHandle.isResGroupNotAvailable((String)groupu[j]))
					sb.append("\" style=\"color:#b3b3b3\"");
				else sb.append("\"");
				sb.append(">");
				sb.append(com.calralia.tools.tag.TagConvert.removeSpecialTags((String)groupu[j]));
				sb.append("</option>\n");
			}
		} else if(Tag.equals("hrsgroupselected")) {
			/* Array of selected */
			Object groups [] = ((HashSet)tempData.get("groups")).toArray();
			Arrays.sort(groups);
			for(int j = 0; j < groups.length; j++) {
				sb.append("<option value=\"");
				sb.append(escapeAttribute(String.valueOf(groups[j])));
				sb.append("\">");
				sb.append(com.calralia.tools.tag.TagConvert.removeSpecialTags((String)groups[j]));
				sb.append("</option>\n");
			}
		} else if(Tag.equals("hrsgroupsearch")) {
			// Echoes the search text only when this same request submitted a search, so the field
			// is empty on other actions.
			if(nasObj.user.containsKey("hrssearchsubmit") && nasObj.user.containsKey("hrsgroupsearch"))
				sb.append(com.calralia.tools.tag.TagConvert.removeSpecialTags((String)nasObj.user.get("hrsgroupsearch")));
		} else if(Tag.equals("hrsres")) {
			/* Array of non selected */
			Object resu [] = ((HashSet)tempData.get("resu")).toArray();
			Arrays.sort(resu);
			for(int j = 0; j < resu.length; j++) {
				sb.append("<option value=\"");
				sb.append(escapeAttribute(String.valueOf(resu[j])));
				sb.append("\">");
				sb.append(com.calralia.tools.tag.TagConvert.removeSpecialTags((String)resu[j]));
				sb.append("</option>\n");
			}
		} else if(Tag.equals("hrsresselected")) {
			/* Array of selected */
			Object ress [] = ((HashSet)tempData.get("ress")).toArray();
			Arrays.sort(ress);
			for(int j = 0; j < ress.length; j++) {
				sb.append("<option value=\"");
				sb.append(escapeAttribute(String.valueOf(ress[j])));
				sb.append("\">");
				sb.append(com.calralia.tools.tag.TagConvert.removeSpecialTags((String)ress[j]));
				sb.append("</option>\n");
			}
		} else if(Tag.equals("hrsressearch")) {
			if(nasObj.user.containsKey("hrssearchsubmit") && nasObj.user.containsKey("hrsressearch"))
				sb.append(com.calralia.tools.tag.TagConvert.removeSpecialTags((String)nasObj.user.get("hrsressearch")));
		} else if(Tag.equals("directory")) {
			// Builds a tree with one folder per group from getGroups, not from the search results.
			// Every node is cloned from root so it inherits the line and folder images set on it.
			String imagedir = new StringBuffer().append(nasObject.imgDir).append("directory/").toString();
			Folder fold =  new Folder();
			fold.setEmptyImage(new StringBuffer().append(imagedir).append("empty.png").toString());
			fold.setLineImage(new StringBuffer().append(imagedir).append("menu_line.png").toString());
			fold.setRootImage(new StringBuffer().append(imagedir).append("menu_root.png").toString());
			fold.setTDAttributes("nowrap");
			fold.setSorted(true);
			FolderNode root = new FolderNode();
			fold.setRoot(root);
			root.setFolder();
			root.setMiddleFolderImageClosed(new StringBuffer().append(imagedir).append("menu_plus.png").toString());
			root.setMiddleFolderImageOpen(new StringBuffer().append(imagedir).append("menu_minus.png").toString());
			root.setMiddleEntryImage(new StringBuffer().append(imagedir).append("menu_tline.png").toString());
			root.setEndFolderImageClosed(new StringBuffer().append(imagedir).append("menu_plus_end.png").toString());
			root.setEndFolderImageOpen(new StringBuffer().append(imagedir).append("menu_minus_end.png").toString());
			root.setEndEntryImage(new StringBuffer().append(imagedir).append("menu_lline.png").toString());
			Object gruppen [] = resourcesHandle.getGroups().toArray();
			HashSet opendir = (HashSet)tempData.get("opendir");
			for(int j = 0; j < gruppen.length; j++) {
				boolean offen = opendir.contains(gruppen[j]);
				FolderNode group = root.cloneWithImages();
				group.setFolder();
				group.setSortText((String)gruppen[j]);
				// Resources are fetched even for closed folders because their count goes into the
				// label: a group with three resources reads "Name (3)".
				Object res[] = resourcesHandle.getResourcesInGroup((String)gruppen[j]).toArray();
				String entrytext = new StringBuffer()
					.append("<input type=\"checkbox\" name=\"hrsdirgrp\" value=\"").append(escapeAttribute((String)gruppen[j]))
					.append("\" align=\"middle\"").toString();
				// An unavailable group gets a disabled checkbox.
				if(resourcesHandle.isResGroupNotAvailable((String)gruppen[j]))
					entrytext = new StringBuffer().append(entrytext).append(" disabled").toString();
				entrytext = new StringBuffer().append(entrytext).append(">&nbsp;")
					.append(com.calralia.tools.tag.TagConvert.removeSpecialTags((String)gruppen[j]))
					.append(" (").append(String.valueOf(res.length)).append(")").toString();
				group.setEntryText(entrytext);
				// A click stores the group name in the hrsdir field and submits the form, and
				// updateTempData then toggles that folder.
				group.setHREF(new StringBuffer()
					.append("javascript:document.forms[0].hrsdir.value='").append(com.calralia.tools.html.HTMLTools.escapeScriptString((String)gruppen[j]))
					.append("';document.forms[0].submit();").toString());
				if(offen) {

					/* Show error */
					if(resourcesHandle.isSizeLimit()) {
						FolderNode fres = root.cloneWithImages();
						fres.setEntry();
						// The message entry gets sort text "1" so that it is sorted together with
						// the resource entries.
						fres.setSortText("1");
						fres.setEntryText(new StringBuffer("&nbsp;").append(nasObj.getCode("hrs001")).toString());
						group.addSubFolder(fres);
					}

					for(int i = 0; i < res.length; i++) {
						FolderNode fres = root.cloneWithImages();
						fres.setEntry();
						fres.setSortText((String)res[i]);
						fres.setEntryText(new StringBuffer()
							.append("<input type=\"checkbox\" name=\"hrsdirres\" value=\"").append(escapeAttribute((String)res[i]))
							.append("\" align=\"middle\">&nbsp;")
							.append(com.calralia.tools.tag.TagConvert.removeSpecialTags((String)res[i]))
							.toString());
						group.addSubFolder(fres);
					}
				}
				root.addSubFolder(group);
			}
			sb.append(fold.getFolders2());

		} else {
			// An unknown tag is written into the page as LANG-ERR with the tag name in brackets.
			sb.append("LANG-ERR [");
			sb.append(Tag);
			sb.append("]");
		}
		return sb.toString();
	}

	/**
	 * Replaces the five characters that can end or break an HTML attribute, and returns an empty
	 * string for null. For example a"b&c becomes a&quot;b&amp;c.
	 */
	private static String escapeAttribute(final String value) {
		if(value == null) return "";
		StringBuffer out = new StringBuffer(value.length());
		for(int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch(c) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}

	public HTMLResourcesSelect(final ResourcesHandle resourcesHandle) {
		this.resourcesHandle = resourcesHandle;
	}

}
