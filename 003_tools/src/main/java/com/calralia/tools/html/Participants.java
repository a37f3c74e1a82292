package com.calralia.tools.html;

import com.calralia.groupware.ldap.ResourcesHandle;
import com.calralia.groupware.ldap.UserGroupHandle;
import com.calralia.thread.nasObject;

import java.util.HashMap;
import java.util.HashSet;

/**
 * The participants of an appointment or task while it is saved, collected into the members map
 * of its data object: the users under USERS and the resources under RESOURCES (HashSets). A
 * group adds its users. A participant's id (PUID) is the user's uid.
 */
public class Participants {

	public static final String USERS = "users";

	public static final String RESOURCES = "resources";

	private HashMap members;

	private UserGroupHandle ugh;

	public Participants() {
		// This map and handle belong to the object alone. Without setUserGroupHandle, addGroup and
		// getMail throw NullPointerException.
		this(new HashMap(), null, null, null);
	}

	/**
	 * @param members the map the participants are put into
	 * @param no the session (the participants need nothing of it)
	 * @param ugh for the users of groups and the users' mail addresses
	 * @param rh the resources (may be null; resources are taken by name)
	 */
	public Participants(HashMap members, nasObject no, UserGroupHandle ugh, ResourcesHandle rh) {
		// The caller's map is kept, not copied, so participants go straight into it. no and rh are
		// not stored.
		this.members = members;
		this.ugh = ugh;
	}

	public void setUserGroupHandle(UserGroupHandle ugh) {
		this.ugh = ugh;
	}

	private HashSet set(String key) {
		// The set for a key is made on first use. A value already under that key must be a
		// HashSet, or the cast throws ClassCastException.
		if (!members.containsKey(key))
			members.put(key, new HashSet());
		return (HashSet) members.get(key);
	}

	/**
	 * A set drops duplicates, so a user added directly and again through a group counts once.
	 */
	public void addParticipant(String uid) {
		set(USERS).add(uid);
	}

	public void addResource(String name) {
		set(RESOURCES).add(name);
	}

	/**
	 * Adds the users of the group.
	 */
	public void addGroup(String group) {
		set(USERS).addAll(ugh.getUsersInGroup(group));
	}

	public String getPUIDWithUID(String uid) {
		// The PUID is the uid unchanged.
		return uid;
	}

	/**
	 * @return the mail address of a participant, or null
	 */
	public String getMail(String puid) {
		return ugh.getMail(puid);
	}
}
