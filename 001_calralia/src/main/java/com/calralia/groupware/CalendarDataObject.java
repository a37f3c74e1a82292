package com.calralia.groupware;

import com.calralia.tools.html.Participants;

import java.util.HashMap;

/**
 * The values of an appointment on their way to CalendarEdit: the columns of its row under
 * "rs1.prg_dates.&lt;column&gt;" (fillValuesForUpdate reads the stored row into them) and the
 * values by name: startDate, endDate (epoch ms), mresponse (the alarm), gtz ("yes": full time),
 * mailtomembers, oxfolder_id (the folder), recurrence (OXCalendar.writeRecurrenceData), recpos (the
 * occurrence of a series to change) and spu (the whole series). The participants are in the
 * members map (Participants.USERS, Participants.RESOURCES), their confirmations in setConfirmation.
 */
public class CalendarDataObject {

	private HashMap data = new HashMap();

	private HashMap members = new HashMap();

	/** member -> confirm ("n", "t", "f") */
	private HashMap confirmations = new HashMap();

	/** member -> reason of the confirmation */
	private HashMap reasons = new HashMap();

	/**
	 * @return the map the participants are collected into (see Participants)
	 */
	public HashMap getMembers() {
		// The map itself is returned, and callers fill it in place.
		return members;
	}

	public Object getData(String key) {
		return data.get(key);
	}

	public void updateData(String key, String value) {
		// Values go in only as Strings through here.
		data.put(key, value);
	}

	public void deleteData(String key) {
		data.remove(key);
	}

	/**
	 * @param confirm "n" (none), "t" (accepted) or "f" (declined)
	 * @param pc the participants of the appointment (the member is added to them by the caller)
	 * @param reason the reason of the confirmation, or null
	 */
	public void setConfirmation(String member, String confirm, Participants pc, String reason) {
		confirmations.put(member, confirm);
		// A null reason leaves any reason stored before for the member in place.
		if (reason != null)
			reasons.put(member, reason);
	}

	/**
	 * @return true if setConfirmation was called for the member
	 */
	public boolean hasConfirmation(String member) {
		// Distinguishes "never set" from a confirmation that was set to null.
		return confirmations.containsKey(member);
	}

	public String getConfirmation(String member) {
		return (String) confirmations.get(member);
	}

	public String getReason(String member) {
		return (String) reasons.get(member);
	}
}
