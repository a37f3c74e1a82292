/*
 * Converts OX appointments and tasks to iCalendar object trees and back. Export builds a root ICal
 * holding VERSION and one VEVENT or VTODO child: each entry point writes its own date and task
 * fields, then getICalFromOXCalendar adds the shared title, class, UID, note, alarm, RRULE and
 * attendees. Import goes from putObject2OXObject through putICal2OXObject to getCalendarValues,
 * which reads UID, type-specific fields, text, recurrence, alarm and attendees, then fills a
 * missing start or end from the other. Every step shares the date formats and weekday tables that
 * the constructor sets up once through initFields.
 */
package com.calralia.tools.ical;

import com.calralia.api.OXAppointment;
import com.calralia.api.OXCalendar;
import com.calralia.api.OXCommon;
import com.calralia.api.OXContact;
import com.calralia.api.OXTask;
import com.calralia.tools.DefaultTextObject;
import com.calralia.tools.DefaultTextObject2OXObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * Contacts are not converted; getObjectFromOXContact returns null.
 */
public class ICal2OXObject extends DefaultTextObject2OXObject {
	
	/**
	 * UTC timestamp format with a literal 'Z'. The constructor gives it the GMT zone, so the 'Z'
	 * it writes matches the clock time.
	 */
	private SimpleDateFormat sdf_app;
	/**
	 * The same pattern without 'Z', in the default time zone. It is used only as the second parse
	 * attempt in getDateFromICal, for floating times.
	 */
	private SimpleDateFormat sdf_vcal_without_gmt;
	
	/**
	 * Date-only format in the default time zone, used for all-day DTSTART/DTEND, RRULE UNTIL and
	 * EXDATE values.
	 */
	private SimpleDateFormat sdf;
	
	/**
	 * Weekday bit values, parallel to ical_days: index i holds bit 2^i, so index 2 is 4 and "TU".
	 */
	private int rec_days[];
	private String ical_days[];
	
	/**
	 * Applied only to sdf_app; the other two formats keep the default zone.
	 */
	private TimeZone gmt;
	
	public DefaultTextObject getObjectFromOXAppointment(OXAppointment oxapp) throws Exception {
		return getICalFromOXAppointment(oxapp);
	}

    /**
     * Each call makes a fresh root holding only VERSION, then the two-argument overload adds the
     * VEVENT child.
     */
    public ICal getICalFromOXAppointment(OXAppointment oxobject) throws Exception {
        ICal icalroot = new ICal();

        ICalElement icalelement = null;
        
        icalelement = new ICalElement();
        icalelement.addValue(icalroot.getVersion());
        icalroot.addElement("VERSION", icalelement);
        
        return getICalFromOXAppointment(oxobject, icalroot);
    }

	public DefaultTextObject getObjectFromOXTask(OXTask oxtask) throws Exception {
		return getICalFromOXTask(oxtask);
	}

	/**
	 * Same as the appointment entry point, but the child added is a VTODO.
	 */
	public ICal getICalFromOXTask(OXTask oxobject) throws Exception {
		ICal icalroot = new ICal();

		ICalElement icalelement = null;
		
		icalelement = new ICalElement();
		icalelement.addValue(icalroot.getVersion());
		icalroot.addElement("VERSION", icalelement);
		
		return getICalFromOXTask(oxobject, icalroot);
	}

	/**
	 * Bildet den Inhalt eines Appointments auf einem VEVENT ICal Objekt ab und fügt dieses dem uebergebenen root-ICal-Objekt bei.
	 * 
	 * @param oxapp Appointment
	 * @param icalroot root-ICal Objekt
	 * @return root-ICal Objekt mit den Inhalten des uebergebenen Objekts
	 */
	public ICal getICalFromOXAppointment(OXAppointment oxapp, ICal icalroot) throws Exception {
		// The event is filled here and attached to icalroot only at the end, after the shared
		// fields and exceptions have been added.
		ICal ical = new ICal("VEVENT");
		/**
		 * anzulegende Felder:
		 * DTSTAMP:20021120T011804Z					
		 * LAST-MODIFIED:20021120T011804Z
		 * DTSTART:20020809T080000Z
		 * DTEND:20020809T081500Z
		 * LOCATION
		 * EXDATE...
		 */
		
		ICalElement icalelement = null;
		String name = null;
		String value = null;
		Date d = null;
		
		// The creation and modification times go out in UTC, e.g. a creation at 01:18:04 GMT on 20
		// Nov 2002 gives DTSTAMP 20021120T011804Z.
		d = oxapp.getCreationTime();
		if (d != null) {
			value = sdf_app.format(d);
			name = "DTSTAMP";
			icalelement = new ICalElement();
			icalelement.addValue(value.toString());
			ical.addElement(name, icalelement);
		}
		d = oxapp.getLastModified();
		if (d != null) {
			value = sdf_app.format(d);
			name = "LAST-MODIFIED";
			icalelement = new ICalElement();
			icalelement.addValue(value.toString());
			ical.addElement(name, icalelement);
		}
		d = oxapp.getStart();
		if (d != null) {
			// An all-day start is written date-only, with the VALUE=DATE parameter placed in the
			// property name. isFullTime reads that parameter back on import to set full time
			// again.
			if (oxapp.isFullTime()) {
				value = sdf.format(d);
				name = "DTSTART;VALUE=DATE";
			} else {
				value = sdf_app.format(d);
				name = "DTSTART";
			}
			icalelement = new ICalElement();
			icalelement.addValue(value.toString());
			ical.addElement(name, icalelement);
		}
		d = oxapp.getEnd();
		if (d != null) {
			if (oxapp.isFullTime()) {
				value = sdf.format(d);
				name = "DTEND;VALUE=DATE";
			} else {
				value = sdf_app.format(d);
				name = "DTEND";
			}
			icalelement = new ICalElement();
			icalelement.addValue(value.toString());
			ical.addElement(name, icalelement);
		}
		
		// An empty or null location writes no LOCATION element.
		value = oxapp.getLocation();
		if (value != null && value.length() > 0) {
			icalelement = new ICalElement();
			icalelement.addValue(value.toString());
			ical.addElement("LOCATION", icalelement);
		}
		
		// The shared fields follow the event-specific ones, so SUMMARY, UID and the rest come
		// after DTEND and LOCATION.
		ical = getICalFromOXCalendar(oxapp, ical);
		
		//ChangeExceptions
		Date exc[] = oxapp.getRecurrenceChangeExceptions();
		if (exc != null) {
			for (int i=0; i<exc.length; i++) {
				value = new StringBuffer().append(sdf.format(exc[i])).append("T000000").toString();
				icalelement = new ICalElement();
				icalelement.addValue(value);
				ical.addElement("EXDATE", icalelement);
			}
		}
		//DeleteExceptions
		exc = oxapp.getRecurrenceDeleteExceptions();
		if (exc != null) {
			for (int i=0; i<exc.length; i++) {
				value = new StringBuffer().append(sdf.format(exc[i])).append("T000000").toString();
				icalelement = new ICalElement();
				icalelement.addValue(value);
				ical.addElement("EXDATE", icalelement);
			}
		}
		
		icalroot.addChildObject(ical);
		
		return icalroot;
	}

	/**
	 * Bildet den Inhalt eines Tasks auf einem VTODO ICal Objekt ab und fügt dieses dem uebergebenen root-ICal-Objekt bei.
	 * 
	 * @param oxobject Task
	 * @param icalroot root-ICal Objekt
	 * @return root-ICal Objekt mit den Inhalten des uebergebenen Objekts
	 */
	public ICal getICalFromOXTask(OXTask oxobject, ICal icalroot) throws Exception {
		// The task is filled here and attached to icalroot after the shared fields are added.
		ICal ical = new ICal("VTODO");
		/**
		 * anzulegende Felder:
		 * DTSTAMP:20021120T011804Z					
		 * LAST-MODIFIED:20021120T011804Z
		 * DTSTART:20020809T080000Z
		 * DUE:20020809T081500Z
		 * PRIORITY, STATUS, PERCENT-COMPLETE
		 */
		
		ICalElement icalelement = null;
		String name = null;
		String value = null;
		Date d = null;
		
		d = oxobject.getCreationTime();
		if (d != null) {
			value = sdf_app.format(d);
			name = "DTSTAMP";
			icalelement = new ICalElement();
			icalelement.addValue(value.toString());
			ical.addElement(name, icalelement);
		}
		d = oxobject.getLastModified();
		if (d != null) {
			value = sdf_app.format(d);
			name = "LAST-MODIFIED";
			icalelement = new ICalElement();
			icalelement.addValue(value.toString());
			ical.addElement(name, icalelement);
		}
		
		// A task start is always written as a UTC timestamp; tasks have no all-day form here.
		d = oxobject.getStart();
		if (d != null) {
			value = sdf_app.format(d);
			icalelement = new ICalElement();
			icalelement.addValue(value.toString());
			ical.addElement("DTSTART", icalelement);
		}
		
		// The task end goes out as DUE, and getTaskValues reads DUE back as the end.
		d = oxobject.getEnd();
		if (d != null) {
			value = sdf_app.format(d);
			icalelement = new ICalElement();
			icalelement.addValue(value.toString());
			ical.addElement("DUE", icalelement);
		}
		
		// OX priority 1, 2, 3 becomes iCal 9, 5, 1, where 1 is highest. getTaskValues folds 1-4
		// back to 3, 5 to 2 and 6-9 to 1, so the three levels survive a round trip. Any other
		// priority (0: none) writes no PRIORITY.
		int priority = oxobject.getPriority();
		value = null;
		if (priority == OXTask.LOW) {
			value = "9";
		} else if (priority == OXTask.NORMAL) {
			value = "5";
		} else if (priority == OXTask.HIGH) {
			value = "1";
		}
		if (value != null) {
			icalelement = new ICalElement();
			icalelement.addValue(value.toString());
			ical.addElement("PRIORITY", icalelement);
		}
		
		// Same three codes that getTaskValues maps back: 1, 2, 3. Any other status writes no STATUS.
		int status = oxobject.getStatus();
		value = null;
		if (status == OXTask.NOT_STARTED) {
			value = "NEEDS-ACTION";
		} else if (status == OXTask.IN_PROGRESS) {
			value = "IN-PROCESS";
		} else if (status == OXTask.DONE) {
			value = "COMPLETED";
		}
		if (value != null) {
			icalelement = new ICalElement();
			icalelement.addValue(value.toString());
			ical.addElement("STATUS", icalelement);
		}
		
		// Written even when the value is 0, so every exported task carries PERCENT-COMPLETE.
		icalelement = new ICalElement();
		icalelement.addValue(new StringBuffer().append(oxobject.getPercentComplete()).toString());
		ical.addElement("PERCENT-COMPLETE", icalelement);
		
		// Shared fields (title, UID, note, alarm, recurrence, attendees) are added last.
		ical = getICalFromOXCalendar(oxobject, ical);
		
		icalroot.addChildObject(ical);
		
		return icalroot;
	}
	
	/**
	 * Foegt den OXObject zum uebergebenen ICal (welches zuvor schon gefuellt wurde) 
	 * @param oxobject Appointment oder Task
	 * @param ical nicht leeres ical object
	 * @return das ergaenzte ical object
	 * @throws Exception
	 */
	private final ICal getICalFromOXCalendar(OXCalendar oxobject, ICal ical) throws Exception {
		
		// The caller passes an ICal that already holds its type-specific fields; this method
		// appends the shared ones and returns the same object.
		StringBuffer sb = null;
		String name = null;
		String value = null;
		StringTokenizer st = null;
		ICalElement icalelement = null;
		
		//SUMMARY:Meeting
		value = oxobject.getTitle();
		if (value != null && value.length() > 0) {
			sb = new StringBuffer();
			for (int i=0; i<value.length(); i++) {
				if (value.charAt(i) == '\n') {
					sb.append("\\n");
				} else if (value.charAt(i) == '\r') {
					sb.append("\\r");
				} else if (value.charAt(i) == ',') {
					sb.append("\\,");
				} else {
					sb.append(value.charAt(i));
				}
			}
			value = sb.toString();
			icalelement = new ICalElement();
			icalelement.addValue(value.toString());
			ical.addElement("SUMMARY", icalelement);
		}
		
		//CLASS:PRIVATE
		if (oxobject.isPrivate()) {
			icalelement = new ICalElement();
			icalelement.addValue("PRIVATE");
			ical.addElement("CLASS", icalelement);
		}
		
		//UID:123445
		int object_id = oxobject.getObjectID();
		icalelement = new ICalElement();
		icalelement.addValue(new StringBuffer().append(object_id).toString());
		ical.addElement("UID", icalelement);
		
		//DESCRIPTION
		value = oxobject.getNote();
		if (value != null && value.length() > 0) {
			sb = new StringBuffer();
			for (int i=0; i<value.length(); i++) {
				if (value.charAt(i) == '\n') {
					sb.append("\\n");
				} else if (value.charAt(i) == '\r') {
					sb.append("\\r");
				} else if (value.charAt(i) == ',') {
					sb.append("\\,");
				} else {
					sb.append(value.charAt(i));
				}
			}
			value = sb.toString();
			icalelement = new ICalElement();
			icalelement.addValue(value.toString());
			ical.addElement("DESCRIPTION", icalelement);
		}
		
		//BEGIN:VALARM
		//TRIGGER:-PT15M
		//ACTION:DISPLAY
		//END:VALARM
		int alarm = oxobject.getAlarm();
		// A positive alarm writes its minutes as the trigger. The VALARM is written as BEGIN/END
		// elements inside this object, not as a child object.
		if (alarm > 0) {
			// For example, alarm 15 writes TRIGGER -PT15M with ACTION DISPLAY.
			name = "VALARM";
			//Trigger Zeit bestimmen
			value = "-PT" + alarm + "M";
			icalelement = new ICalElement();
			icalelement.addValue(name);
			ical.addElement("BEGIN", icalelement);
			icalelement = new ICalElement();
			icalelement.addValue(value);
			ical.addElement("TRIGGER", icalelement);
			icalelement = new ICalElement();
			icalelement.addValue("DISPLAY");
			ical.addElement("ACTION", icalelement);
			icalelement = new ICalElement();
			icalelement.addValue(name);
			ical.addElement("END", icalelement);
		}
		
		// Only recurrence types 1 to 4 (daily, weekly, monthly, yearly in getRecurrenceValues)
		// produce an RRULE; any other type writes none.
		int recurrence_type = oxobject.getRecurrenceType();
		if (recurrence_type >= 1 && recurrence_type <= 4 ) {
			value = getRecurrenceValues(oxobject);
			if (value != null) {
				icalelement = new ICalElement();
				icalelement.addValue(value.toString());
				ical.addElement("RRULE", icalelement);
			}
		}
		
		// Each participant's toString is prefixed with MAILTO:. On import, everything up to the
		// first colon is stripped again.
		for (Iterator it = oxobject.getParticipantUsers(); it.hasNext();) {
			icalelement = new ICalElement();
			icalelement.addValue(new StringBuffer("MAILTO:").append(it.next().toString()).toString());
			ical.addElement("ATTENDEE", icalelement);
		}
		
		return ical;
	}

	/**
	 * Bildet den Inhalt des uebergebenen ICal Objekts ab auf das übergebene OXCalendar Objekt.
	 * 
	 * @param object ICal Objekt
	 * @param oxobject OXCalendar Objekt
	 * @return client id (UID) oder null
	 * @throws Exception
	 */
	public String putObject2OXObject(DefaultTextObject object, OXCommon oxobject) throws Exception {
		// The casts require an ICal and an OXCalendar; other argument types fail with
		// ClassCastException.
		return putICal2OXObject((ICal)object, (OXCalendar)oxobject);
	}
	
	 /**
	  * Bildet den Inhalt des uebergebenen ICal Objekts ab auf das übergebene OXCalendar Objekt.
	  * Bei einem VCALENDAR wird das erste VEVENT verarbeitet, sonst das erste VTODO.
	  * 
	  * @param ical
	  * @param oxobject
	  * @return client id (UID) oder null
	  * @throws Exception
	  */
	 public String putICal2OXObject(ICal ical, OXCalendar oxobject) throws Exception {
	 	// Stays null unless the processed object has a UID, or when the type is none of the
	 	// handled ones.
	 	String client_id = null;
		String type = ical.getType();
		// In a VCALENDAR, a VEVENT wins over a VTODO. The oxobject is cast to match the child
		// found, so the caller must pass an appointment or task of that kind.
		if (type.equals("VCALENDAR")) {
			ICal ical_child = null;
			//VEVENT
			ical_child = ical.getChildObject("VEVENT");
			if (ical_child == null) {
				//VTODO
				ical_child = ical.getChildObject("VTODO");
				if (ical_child == null) {
					throw new Exception("Can't find valid iCal object");
				} else {
					client_id = getCalendarValues(ical_child, (OXTask)oxobject);
				}
			} else {
				client_id = getCalendarValues(ical_child, (OXAppointment)oxobject);
			}
		} else {
			// A bare VEVENT or VTODO is read directly. Any other type leaves oxobject untouched
			// and returns null.
			if (type.equals("VEVENT")) {
				client_id = getCalendarValues(ical, (OXAppointment)oxobject);
			} else if (type.equals("VTODO")) {
				client_id = getCalendarValues(ical, (OXTask)oxobject);
			}
		}
	 	return client_id;
	 }
	 
	 /**
	  * Order matters: type-specific values (start and end) are set before RRULE is read, because
	  * monthly and yearly rules without BYDAY take the day of the month from getStart().
	  */
	 private final String getCalendarValues(ICal ical, OXCalendar oxobject) throws Exception {
		//Eigentliche Werte bestimmen
		String client_id = null;
		
		//UID:...
		ICalElement icalelement = ical.getElementByName("UID");
		if (icalelement != null) {
			try {
				oxobject.setObjectID(Integer.parseInt(icalelement.getValue()));
				client_id = icalelement.getValue();
			} catch (NumberFormatException nfexc){
				client_id = icalelement.getValue();
			}
		}
		
		//Typ-spezifische Werte
		if (oxobject instanceof OXAppointment) {
			getAppointmentValues(ical, (OXAppointment)oxobject);
		} else if (oxobject instanceof OXTask) {
			getTaskValues(ical, (OXTask)oxobject);
		} else {
			throw new Exception("unknown OXObject");
		}
		
		//SUMMARY:Meeting
		icalelement = ical.getElementByName("SUMMARY");
		if (icalelement != null) {
			StringBuffer sb_tmp = new StringBuffer();
			String value = icalelement.getValue();
			//Ersetzungen
			sb_tmp = replaceString(value, "\\n", "\n");
			sb_tmp = replaceString(sb_tmp.toString(), "\\r", "\r");
			sb_tmp = replaceString(sb_tmp.toString(), "\\,", ",");
			oxobject.setTitle(sb_tmp.toString());
		} else {
			oxobject.setTitle(null);
		}
		
		//DESCRIPTION
		icalelement = ical.getElementByName("DESCRIPTION");
		if (icalelement != null) {
			StringBuffer sb_tmp = new StringBuffer();
			String value = icalelement.getValue();
			//Ersetzungen
			sb_tmp = replaceString(value, "\\n", "\n");
			sb_tmp = replaceString(sb_tmp.toString(), "\\r", "\r");
			sb_tmp = replaceString(sb_tmp.toString(), "\\,", ",");
			oxobject.setNote(sb_tmp.toString());
		} else {
			oxobject.setNote(null);
		}
		
		
		//RRULE
		icalelement = ical.getElementByName("RRULE");
		if (icalelement != null) {
			//eigentliche Daten bestimmen und als convenience funktion bzw. alle set.. funktionen aufrufen
			String type = null;
			Date until = null;
			int interval = 1; // without INTERVAL: every time (RFC 2445)
			// Sum of weekday bits for weekly rules, or the single bit for a monthly or yearly
			// BYDAY.
			int days = 0;
			// -1 means no BYDAY ordinal was seen. Monthly and yearly rules then fall back to the
			// start's day of the month.
			int day_in_month = -1;
			int month = -1;
			StringTokenizer st = null;
			String token = null;
			String name = null;
			String value = null;
			
			// Parts split on ';' and then at the first '='. For example,
			// FREQ=WEEKLY;INTERVAL=2;BYDAY=TU,TH gives type WEEKLY, interval 2 and days 4+16=20.
			st = new StringTokenizer(icalelement.getValue(), ";");
			while (st.hasMoreTokens()) {
				token = st.nextToken();
				name = token.substring(0, token.indexOf("="));
				value = token.substring(token.indexOf("=")+1, token.length());	
				if (name.equals("FREQ")) { //WEEKLY, DAILY, MONTHLY, YEARLY
					type = value.toUpperCase();
				} else if (name.equals("UNTIL")) {
					// UNTIL is read with the date-only format. DateFormat.parse(String) need not
					// use the whole text, so a trailing time such as T000000Z is ignored.
					until = sdf.parse(value);
				} else if (name.equals("INTERVAL")) {
					interval = Integer.parseInt(value);
				} else if (name.equals("BYMONTH")) {
					month = Integer.parseInt(value);
				} else if (name.equals("BYDAY")) {
					// BYDAY is read according to the FREQ already parsed, so FREQ has to come
					// before BYDAY in the rule.
					if (type.equals("WEEKLY")) {
						//(TU,WE,TH)
						StringTokenizer st_byday = new StringTokenizer(value, ",");
						while (st_byday.hasMoreTokens()) {
							value = st_byday.nextToken();
							//binaere weekdays (1-127) => (so,mo,di,mi,do,fr,sa)
							if (value.equals("SU")) {
								days += 1;
							} else if (value.equals("MO")) {
								days += 2;
							} else if (value.equals("TU")) {
								days += 4;
							} else if (value.equals("WE")) {
								days += 8;
							} else if (value.equals("TH")) {
								days += 16;
							} else if (value.equals("FR")) {
								days += 32;
							} else if (value.equals("SA")) {
								days += 64;
							}
						}
					} else { //monthly, yearly (1st, 2nd, ..., -1st: the last)
						// The ordinal is all before the weekday, and -1 (the last) is stored as 5. For
						// example, "2TU" gives day_in_month=2 and days=4, "-1FR" 5 and 32.
						day_in_month = Integer.parseInt(value.substring(0, value.length()-2));
						if (day_in_month == -1) day_in_month = 5;
						// The last two characters are the weekday code; what comes before them has
						// already been read as the ordinal.
						value = value.substring(value.length()-2, value.length());
						if (value.equals("SU")) {
							days = 1;
						} else if (value.equals("MO")) {
							days = 2;
						} else if (value.equals("TU")) {
							days = 4;
						} else if (value.equals("WE")) {
							days = 8;
						} else if (value.equals("TH")) {
							days = 16;
						} else if (value.equals("FR")) {
							days = 32;
						} else if (value.equals("SA")) {
							days = 64;
						}
					}
				}
			}
			
			//convenience funktionen aufrufen
			if (type.equals("DAILY")) {
				oxobject.setDailyRecurrence(interval);
			} else if (type.equals("WEEKLY")) {
				oxobject.setWeeklyRecurrence(interval, days);
			} else if (type.equals("MONTHLY")) {
				// Without an ordinal, the start set earlier decides the day, e.g. a start on the
				// 15th gives setMonthlyRecurrence(interval, 15). Calendar.getInstance uses the
				// default time zone.
				if (day_in_month == -1) {
					Calendar c = Calendar.getInstance();
					c.setTime(oxobject.getStart());
					oxobject.setMonthlyRecurrence(interval, c.get(Calendar.DAY_OF_MONTH));
				} else {
					oxobject.setMonthlyRecurrence(interval, days, day_in_month);
				}
			} else if (type.equals("YEARLY")) {
				if (day_in_month == -1) {
					Calendar c = Calendar.getInstance();
					c.setTime(oxobject.getStart());
					// month is the BYMONTH value, or -1 when the rule has none.
					oxobject.setYearlyRecurrence(interval, c.get(Calendar.DAY_OF_MONTH), month);
				} else {
					oxobject.setYearlyRecurrence(interval, days, day_in_month, month);
				}
			}
			//until
			oxobject.set("until", until);
		}
		
		//VALARM (TRIGGER:-PT15M)
		int alarm = getICalAlarmValues(ical);
		if (alarm != -1) {
			oxobject.set("alarm", new Integer(alarm));
		}
		
		
		/**
		 * ATTENDEES
		 * ATTENDEE:MAILTO:...
		 * ATTENDEE;RSVP=TRUE;PARTSTAT=NEEDS-ACTION;ROLE=REQ-PARTICIPANT:MAILTO:...
		 * Der Teil nach dem ersten ':' wird als Teilnehmer uebernommen.
		 */
		ICalElement participants[] = ical.getElementsByName("ATTENDEE");
		if (participants != null) {
			String participant = null;
			for (int i=0; i<participants.length; i++) {
				participant = participants[i].getValue();
				// For example, MAILTO:x becomes x. A value without a colon is added as it is.
				if (participant.indexOf(":") != -1) {
					participant = participant.substring(participant.indexOf(":")+1, participant.length());
					oxobject.addParticipantUser(participant);
				} else {
					oxobject.addParticipantUser(participant);	
				}
			}
		}
		
		//Fehlendes Start- bzw. Enddatum ergaenzen
		if (oxobject.getStart() != null && oxobject.getEnd() == null) {
			oxobject.setEnd(oxobject.getStart());
		}
		if (oxobject.getEnd() != null && oxobject.getStart() == null) {
			oxobject.setStart(oxobject.getEnd());
		}
		
		return client_id;
	 }
	 
	 /**
	  * Uebernimmt LOCATION, DTSTART (inkl. Ganztaegigkeit) und DTEND.
	  * @param ical
	  * @param oxobject
	  * @throws Exception
	  */
	 private final void getAppointmentValues(ICal ical, OXAppointment oxobject) throws Exception {
		// LOCATION is set only when present, so unlike the title, an absent location leaves the
		// old value.
		ICalElement icalelement = null;
				
		//LOCATION
		icalelement = ical.getElementByName("LOCATION");
		if (icalelement != null) {
			oxobject.setLocation(icalelement.getValue());
		}
		//DTSTART:19980818T090000
		icalelement = ical.getElementByName("DTSTART");
		if (icalelement != null) {
			// The full-time flag follows DTSTART's VALUE parameter. DTEND is parsed by its own
			// parameter and does not change the flag.
			oxobject.setStart(getDateFromICal(icalelement));
			oxobject.setFullTime(isFullTime(icalelement));
		}
		//DTEND:19980818T090000
		icalelement = ical.getElementByName("DTEND");
		if (icalelement != null) {
			oxobject.setEnd(getDateFromICal(icalelement));
		}
		
	 }
	 
	 private final void getTaskValues(ICal ical, OXTask oxobject) throws Exception {
		// Reads start, end, percent, status and priority. Absent elements leave the task's current
		// values.
		ICalElement icalelement = null;
		
		//DTSTART:19980818T090000
		icalelement = ical.getElementByName("DTSTART");
		if (icalelement != null) {
			oxobject.setStart(getDateFromICal(icalelement));
		}
		//DTEND:19980818T090000
		icalelement = ical.getElementByName("DTEND");
		// DTEND sets the end of a task; a DUE below takes its place.
		if (icalelement != null) {
			oxobject.setEnd(getDateFromICal(icalelement));
		}
		//DUE:19980818T090000
		icalelement = ical.getElementByName("DUE");
		if (icalelement != null) {
			oxobject.setEnd(getDateFromICal(icalelement));
		}
		
		//PERCENT-COMPLETE:39
		icalelement = ical.getElementByName("PERCENT-COMPLETE");
		if (icalelement != null) {
			// A non-numeric value throws NumberFormatException out to the caller.
			oxobject.setPercentComplete(Integer.parseInt(icalelement.getValue()));
		}
		//STATUS:NEEDS-ACTION
		icalelement = ical.getElementByName("STATUS");
		if (icalelement != null) {
			// Any status other than these three leaves the task status unchanged.
			if (icalelement.getValue().equals("NEEDS-ACTION")) {
				oxobject.setStatus(OXTask.NOT_STARTED);
			} else if (icalelement.getValue().equals("IN-PROCESS")) {
				oxobject.setStatus(OXTask.IN_PROGRESS);
			} else if (icalelement.getValue().equals("COMPLETED")) {
				oxobject.setStatus(OXTask.DONE);
			}
		}
		//PRIORITY:1 (1-4) High (5) Normal  (6 - 9) Low
		icalelement = ical.getElementByName("PRIORITY");
		if (icalelement != null) {
			// Values outside 1 to 9, such as 0, leave the priority unchanged. A non-numeric value
			// throws NumberFormatException.
			int priority = Integer.parseInt(icalelement.getValue());
			if (priority >= 1 && priority <= 4) {
				oxobject.setPriority(OXTask.HIGH);
			} else if (priority == 5) {
				oxobject.setPriority(OXTask.NORMAL);
			} else if (priority >= 6 && priority <= 9) {
				oxobject.setPriority(OXTask.LOW);
			}
		}
	}
	 
	 /**
	  * True only when the VALUE parameter is exactly DATE; a missing parameter means a timed
	  * value.
	  */
	 private final boolean isFullTime(ICalElement icalelement) {
		String parameter = null;
		
		parameter = icalelement.getParameter("VALUE");
		if (parameter != null) {
			if (parameter.equals("DATE")) {
				return true;
			}
		}
		
		return false;
	 }
	 
	 /**
	  * Returns null for values starting with '-' and for text no format accepts; callers then set
	  * a null start or end.
	  */
	 private final Date getDateFromICal(ICalElement ical){
		String value = ical.getValue();
		if (!value.startsWith("-")) {
			if (isFullTime(ical)) {
				try {
					//yyyyMMdd
					return sdf.parse(value);
				} catch (ParseException exc) {
					return null;
				}	
			} else {
				try {
					//yyyyMMdd'T'HHmmss'Z'
					return sdf_app.parse(value);
				} catch (ParseException exc) {
					try {
						//yyyyMMdd'T'HHmmss
						return sdf_vcal_without_gmt.parse(value);
					} catch (ParseException excc) {
						return null;
					}
				}
			}
		}
		return null;		 
	 }
	
	private final int getICalAlarmValues(ICal ical) { 
		int minuten = -1;
		String value = null;
		String param = null;
		String tmp = null;
		// The alarm is looked up as a VALARM child object of the given event or task.
		ICal alarm = ical.getChildObject("VALARM");
		if (alarm != null) {
			ICalElement icalelement = alarm.getElementByName("TRIGGER");
			if (icalelement != null) {
				value = icalelement.getValue();
				param = icalelement.getParameter("RELATED");
				if (param == null) {
					param = "START";
				}
				try {
					//TRIGGER:-PT15M
					minuten = Integer.parseInt(value.substring(value.indexOf("PT")+2, value.length()-1));
					tmp = value.substring(value.length()-1, value.length());
					if (tmp.equals("H")) {
						minuten *= 60;
					} else if (tmp.equals("D")) {
						minuten *= 60 * 24;
					}
					return minuten;
				} catch (NumberFormatException exc){
					// An unparsable number prints a message and falls through to return -1.
					System.out.println("Can't set reminder: " + exc);
				}
			}
		}
		return -1;
	}
	
	/**
	 * Generiert aus dem Inhalt des Obejkts einen iCalstring für recurrence Daten
	 * 
	 * @param oxobject
	 * @return iCal string
	 * @throws Exception
	 */
	private final String getRecurrenceValues(OXCalendar oxobject) throws Exception { 
		// Builds the RRULE text for recurrence types 1 to 4; any other type returns null.
		int type = oxobject.getRecurrenceType();
		int interval = oxobject.getInterval();
		Date until = oxobject.getUntil();
		String value = null;
		// A series without until (no end) is written without UNTIL.
		if (type == 1) {
			//FREQ=DAILY;UNTIL=19971224;INTERVAL=2
			value = new StringBuffer().append("FREQ=DAILY")
				.append(until == null ? "" : ";UNTIL=" + sdf.format(until))
				.append(";INTERVAL=")
				.append(interval).toString();
		} else if (type == 2) {
			//FREQ=WEEKLY;UNTIL=19971007;INTERVAL=2;BYDAY=TH,TU
			int days = oxobject.getRecurrenceDays();
			StringBuffer sb_days = new StringBuffer();;
			// Bits are taken from highest to lowest, so the list runs SA down to SU. For example,
			// days 20 gives "TH,TU,", and the trailing comma is cut below.
			if (days >= 64) {
				sb_days.append("SA").append(",");
				days -= 64;
			}
			if (days >= 32) {
				sb_days.append("FR").append(",");
				days -= 32;
			}
			if (days >= 16) {
				sb_days.append("TH").append(",");
				days -= 16;
			}
			if (days >= 8) {
				sb_days.append("WE").append(",");
				days -= 8;
			}
			if (days >= 4) {
				sb_days.append("TU").append(",");
				days -= 4;
			}
			if (days >= 2) {
				sb_days.append("MO").append(",");
				days -= 2;
			}
			if (days >= 1) {
				sb_days.append("SU").append(",");
				days -= 1;
			}
			String byday = sb_days.substring(0, sb_days.length()-1); //letztes "," entfernen
			value = new StringBuffer().append("FREQ=WEEKLY")
				.append(until == null ? "" : ";UNTIL=" + sdf.format(until))
				.append(";INTERVAL=")
				.append(interval)
				.append(";BYDAY=")
				.append(byday).toString();
		} else if (type == 3) {
			//FREQ=MONTHLY;UNTIL=...;INTERVAL=2;BYDAY=1SU
			//FREQ=MONTHLY;UNTIL=...;INTERVAL=2;BYMONTHDAY=15
			int days = oxobject.getRecurrenceDays();
			int day_in_month = oxobject.getRecurrenceDayInMonth();
			// 127 (all weekday bits) marks a day-of-month series, e.g. day_in_month 15 gives
			// BYMONTHDAY=15.
			if (days == 127) {
				//BYMONTHDAY
				value = new StringBuffer().append("FREQ=MONTHLY")
					.append(until == null ? "" : ";UNTIL=" + sdf.format(until))
					.append(";INTERVAL=")
					.append(interval)
					.append(";BYMONTHDAY=")
					.append(day_in_month).toString();
			} else {
				//1SU
				String byday = null;
				// Only a value equal to exactly one weekday bit finds a match. byday is otherwise
				// left null. The 5th (the last) is written -1, e.g. -1FR.
				for (int i=0; i<rec_days.length; i++) {
					// For example, days 4 with day_in_month 2 gives 2TU, and days 32 with
					// day_in_month 5 gives -1FR.
					if (days == rec_days[i]){
						byday = new StringBuffer().append(day_in_month == 5 ? -1 : day_in_month).append(ical_days[i]).toString();
					}
				}
				value = new StringBuffer().append("FREQ=MONTHLY")
					.append(until == null ? "" : ";UNTIL=" + sdf.format(until))
					.append(";INTERVAL=")
					.append(interval)
					.append(";BYDAY=")
					.append(byday).toString();
				// The weekday form returns here; the BYMONTHDAY form reaches the final return.
				return value;
			}
		} else if (type == 4) {
			//FREQ=YEARLY;UNTIL=...;INTERVAL=1;BYMONTH=1
			int month = oxobject.getRecurrenceMonth();
			// BYMONTH is always written. BYDAY is appended only when the recurrence days equal
			// exactly one weekday bit.
			value = new StringBuffer().append("FREQ=YEARLY")
				.append(until == null ? "" : ";UNTIL=" + sdf.format(until))
				.append(";INTERVAL=")
				.append(interval)
				.append(";BYMONTH=")
				.append(month).toString();
			// a series by weekday (not 127): BYDAY as the monthly branch writes it, e.g. 2TU
			for (int i=0; i<rec_days.length; i++) {
				if (oxobject.getRecurrenceDays() == rec_days[i]) {
					value = value + ";BYDAY=" + (oxobject.getRecurrenceDayInMonth() == 5 ? -1 : oxobject.getRecurrenceDayInMonth()) + ical_days[i];
				}
			}
		}
		return value;
	}
	
	public DefaultTextObject getObjectFromOXContact(OXContact contact) throws Exception {
		return null;
	}
	
	/**
	 * Replaces every non-overlapping occurrence of s1, scanning left to right, in a new buffer.
	 * For example, s1 \, and s2 "," turn a\,b into a,b. A string without s1 comes back unchanged.
	 */
	private final StringBuffer replaceString(String value, String s1, String s2) {
		StringBuffer sb = new StringBuffer();
		int startpos = 0;
		int p = 0;
		while ((p=value.indexOf(s1, startpos)) != -1) {
			sb.append(value.substring(startpos, p)).append(s2);
			startpos = p+s1.length();
		}
		sb.append(value.substring(startpos, value.length()));
		return sb;
	}
	
	/**
	 * Format fuer isodate 20021121T011804Z
	 */
	private final void initFields() {
		// The SimpleDateFormat objects are created once per converter and reused by every
		// conversion call on it.
		sdf_app = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
		sdf_vcal_without_gmt = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
		
		sdf = new SimpleDateFormat("yyyyMMdd");
		
		// Parallel tables used by getRecurrenceValues to turn a single weekday bit into its
		// two-letter code.
		rec_days = new int[] { 1, 2, 4, 8, 16, 32, 64 };
		ical_days = new String[] { "SU", "MO", "TU", "WE", "TH", "FR", "SA" };
		
		gmt = TimeZone.getTimeZone("GMT");
	}
	
	public ICal2OXObject() {
		// initFields must run first, because it creates both sdf_app and gmt, which the next line
		// uses.
		initFields();
		sdf_app.setTimeZone(gmt);
	}
}
