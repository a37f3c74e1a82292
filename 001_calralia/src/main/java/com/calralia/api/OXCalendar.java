package com.calralia.api;

import com.calralia.server.OCLPermission;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * Base of the calendar objects (OXAppointment, OXTask): the merged permission of their folder,
 * their participants and their recurrence.
 *
 * The recurrence of a series is kept in one column (the column of recurrence_type) as
 * "<type>[;interval=n][;days=n][;day_in_month=n][;month=n][;until=ms]", type being daily, weekly,
 * monthly or yearly; days is the weekday mask SU=1, MO=2, TU=4, WE=8, TH=16, FR=32, SA=64, and
 * 127 means "by day of month"; until is the last day in epoch ms.
 */
public abstract class OXCalendar extends OXSqlObject {

	/**
	 * The position in this array plus one is the number stored as recurrence_type (daily 1 to
	 * yearly 4), so getRecurringInformation depends on this order.
	 */
	private static final String[] recurrencetypes = { "daily", "weekly", "monthly", "yearly" };

	/**
	 * writeRecurrenceData appends these keys in this order; until always comes after them.
	 */
	private static final String[] recurrencekeys = { "interval", "days", "day_in_month", "month" };

	/** the user's merged permission in the folder of the object */
	protected OCLPermission oclp = null;

	/** the API name of each selected column, by position */
	protected String[] returnnames = null;

	/** participant uid -> Integer confirm (0 none, 1 accepted, 2 declined); null if none */
	protected HashMap users = null;

	/** participant groups; null if none */
	protected HashSet groups = null;

	/**
	 * A participant without confirmation (0).
	 */
	public void addParticipantUser(String uid) {
		addParticipantUser(uid, 0);
	}

	public void addParticipantUser(String uid, int confirm) {
		if (users == null)
			users = new HashMap();
		// Adding the same uid again replaces its confirm.
		users.put(uid, new Integer(confirm));
	}

	/**
	 * A group takes part through its users.
	 */
	public void addParticipantGroup(String group) {
		if (groups == null)
			groups = new HashSet();
		groups.add(group);
	}

	/**
	 * @return the confirm of a participant: 0 none, 1 accepted, 2 declined
	 */
	public int getParticipantConfirm(String uid) {
		// The uid must be a participant: with no users, or an unknown uid, the cast yields null
		// and intValue throws a NullPointerException.
		return ((Integer) users.get(uid)).intValue();
	}

	public Iterator getParticipantUsers() {
		// An empty iterator rather than null, so callers can loop without a check.
		if (users == null)
			return new HashSet().iterator();
		return users.keySet().iterator();
	}

	public Iterator getParticipantGroups() {
		if (groups == null)
			return new HashSet().iterator();
		return groups.iterator();
	}

	public void setFolderID(int folder_id) {
		set("folder_id", new Integer(folder_id));
	}

	private boolean isOwn() {
		// False while user is unset. created_by must hold a String equal to the uid, because
		// equals compares the two exactly.
		return user != null && user.equals(get("created_by"));
	}

	/**
	 * @return true if the user may read this object: all objects of its folder, or own ones
	 */
	public boolean canRead() throws Exception {
		// oclp must be set before any permission check.
		return oclp.canReadAllObjects() || (oclp.canReadOwnObjects() && isOwn());
	}

	/**
	 * @return true if the user may change this object: all objects of its folder, or own ones
	 */
	public boolean canWrite() throws Exception {
		return oclp.canWriteAllObjects() || (oclp.canWriteOwnObjects() && isOwn());
	}

	public int getObjectID() {
		return getInt("object_id");
	}

	public void setObjectID(int object_id) {
		set("object_id", new Integer(object_id));
	}

	public String getTitle() {
		return (String) get("title");
	}

	public void setTitle(String title) {
		set("title", title);
	}

	public String getNote() {
		return (String) get("note");
	}

	public void setNote(String note) {
		set("note", note);
	}

	/**
	 * An unset value counts as not private.
	 */
	public boolean isPrivate() {
		// A set value must be a Boolean.
		if (isNull("private"))
			return false;
		return ((Boolean) get("private")).booleanValue();
	}

	/**
	 * @return the alarm of the user, 0 for none
	 */
	public int getAlarm() {
		return getInt("alarm");
	}

	public Date getStart() {
		return (Date) get("start_date");
	}

	public void setStart(Date start) {
		set("start_date", start);
	}

	public Date getEnd() {
		return (Date) get("end_date");
	}

	public void setEnd(Date end) {
		set("end_date", end);
	}

	/**
	 * @return 1 daily, 2 weekly, 3 monthly, 4 yearly, 0 none
	 */
	public int getRecurrenceType() {
		return getInt("recurrence_type");
	}

	public int getInterval() {
		return getInt("interval");
	}

	/**
	 * @return the weekday mask (SU=1 ... SA=64), 127 for "by day of month"
	 */
	public int getRecurrenceDays() {
		return getInt("days");
	}

	public int getRecurrenceDayInMonth() {
		return getInt("day_in_month");
	}

	public int getRecurrenceMonth() {
		return getInt("month");
	}

	public Date getUntil() {
		return (Date) get("until");
	}

	public void setDailyRecurrence(int interval) {
		setRecurrence(1, interval, null, null, null);
	}

	/**
	 * @param days weekday mask, SU=1 ... SA=64
	 */
	public void setWeeklyRecurrence(int interval, int days) {
		setRecurrence(2, interval, new Integer(days), null, null);
	}

	/**
	 * On that day of each interval-th month.
	 */
	public void setMonthlyRecurrence(int interval, int day_in_month) {
		// 127 selects "by day of month", so day_in_month is the day number, e.g. 15 for the 15th.
		setMonthlyRecurrence(interval, 127, day_in_month);
	}

	/**
	 * On the day_in_month-th of the weekdays in days (5 the last) of each interval-th month.
	 */
	public void setMonthlyRecurrence(int interval, int days, int day_in_month) {
		// Example: interval 1, days 4 (TU), day_in_month 2 is the second Tuesday of every month;
		// day_in_month 5 is the last Tuesday.
		setRecurrence(3, interval, new Integer(days), new Integer(day_in_month), null);
	}

	/**
	 * On that day of the month (1-12) of each interval-th year.
	 */
	public void setYearlyRecurrence(int interval, int day_in_month, int month) {
		setYearlyRecurrence(interval, 127, day_in_month, month);
	}

	/**
	 * On the day_in_month-th of the weekdays in days of the month (1-12) of each interval-th year.
	 */
	public void setYearlyRecurrence(int interval, int days, int day_in_month, int month) {
		setRecurrence(4, interval, new Integer(days), new Integer(day_in_month), new Integer(month));
	}

	/**
	 * A null argument leaves the value set before in place, so a former days, day_in_month or
	 * month stays next to the new type. until is not touched.
	 */
	private void setRecurrence(int type, int interval, Integer days, Integer day_in_month, Integer month) {
		set("recurrence_type", new Integer(type));
		set("interval", new Integer(interval));
		if (days != null)
			set("days", days);
		if (day_in_month != null)
			set("day_in_month", day_in_month);
		if (month != null)
			set("month", month);
	}

	/**
	 * @return the Integer value of that name, 0 if unset
	 */
	private int getInt(String name) {
		// Because unset reads as 0, recurrence_type 0 means none and alarm 0 means no alarm.
		if (isNull(name))
			return 0;
		return ((Integer) get(name)).intValue();
	}

	/**
	 * Reads the stored recurrence (the raw value of recurrence_type) into recurrence_type
	 * (Integer 1-4, 0 for none), interval, days, day_in_month, month (Integer) and until (Date).
	 */
	protected HashMap getRecurringInformation(HashMap data) {
		Object stored = data.get("recurrence_type");
		// Set to 0 first, so a missing recurrence or an unknown type name reads as none.
		data.put("recurrence_type", new Integer(0));
		if (stored == null)
			return data;
		// Example: "weekly;interval=2;days=10" gives recurrence_type 2, interval 2 and days 10 (MO
		// and WE).
		StringTokenizer st = new StringTokenizer(stored.toString(), ";");
		if (!st.hasMoreTokens())
			return data;
		String type = st.nextToken();
		for (int i = 0; i < recurrencetypes.length; i++) {
			if (recurrencetypes[i].equals(type))
				data.put("recurrence_type", new Integer(i + 1));
		}
		while (st.hasMoreTokens()) {
			String pair = st.nextToken();
			// Each pair needs an '=', and its value must be numeric; otherwise substring or the
			// number parse throws.
			String key = pair.substring(0, pair.indexOf('='));
			String value = pair.substring(pair.indexOf('=') + 1);
			// until becomes a Date from epoch ms; every other key becomes an Integer.
			if (key.equals("until"))
				data.put(key, new Date(Long.parseLong(value)));
			else
				data.put(key, new Integer(value));
		}
		return data;
	}

	/**
	 * The stored form of the recurrence in data (recurrence_type by name, daily to yearly).
	 * @return the key "recurrence" with the value to keep in the recurrence column
	 */
	protected HashMap writeRecurrenceData(HashMap data) {
		// recurrence_type must be present, by name. Values may be Integers or numeric strings;
		// both pass through parseInt.
		StringBuffer sb = new StringBuffer(data.get("recurrence_type").toString());
		for (int i = 0; i < recurrencekeys.length; i++) {
			if (data.get(recurrencekeys[i]) != null)
				sb.append(';').append(recurrencekeys[i]).append('=').append(Integer.parseInt(data.get(recurrencekeys[i]).toString()));
		}
		if (data.get("until") != null)
			sb.append(";until=").append(((Date) data.get("until")).getTime());
		HashMap retval = new HashMap();
		// The result is a new map holding only "recurrence"; data itself is left unchanged.
		retval.put("recurrence", sb.toString());
		return retval;
	}
}
