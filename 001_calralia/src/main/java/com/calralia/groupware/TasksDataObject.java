package com.calralia.groupware;

import java.util.HashMap;

/**
 * The values of a task while it is saved (TasksNewEdit): its columns under the keys
 * "rs1.prg_tasks.&lt;column&gt;" and the keys "notification" (the alarm of the user), "recurrence"
 * (the stored form of the recurrence) and "mailtomembers", all as Strings; the participants that
 * Participants collects; the stored members of the task and the folder it is saved into.
 */
public class TasksDataObject {

	/** the id of the folder the task is saved into */
	public String folderID = null;

	/**
	 * Only Strings go in through updateData, so the cast in getData holds.
	 */
	private HashMap data = new HashMap();

	private HashMap participants = new HashMap();

	private HashMap members = new HashMap();

	/**
	 * @return the map Participants fills: the users under Participants.USERS; no such key if no
	 * participants are given
	 */
	public HashMap getParticipants() {
		// This is the live map; Participants fills it in place.
		return participants;
	}

	/**
	 * @return the stored members of the task (TasksNewEdit.fillParticipantObject): uid -&gt;
	 * String[] { confirm, reason, pfid }
	 */
	public HashMap getMembers() {
		// fillParticipantObject fills this live map; writeMembers uses it to choose between update
		// and insert.
		return members;
	}

	public void updateData(String key, String value) {
		data.put(key, value);
	}

	public void removeData(String key) {
		data.remove(key);
	}

	/**
	 * @return the value, or null
	 */
	public String getData(String key) {
		return (String) data.get(key);
	}

	/**
	 * @return the value to show, "" if there is none
	 */
	public String dataToSite(String key) {
		String value = getData(key);
		// An empty value and a missing one both show as "".
		return value == null ? "" : value;
	}
}
