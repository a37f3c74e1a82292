package com.calralia.tools.ical;

import com.calralia.api.OXAppointment;
import com.calralia.api.OXCalendar;
import com.calralia.api.OXTask;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
* This class can be used to convert iCal objects to an open exchange appintments
* or tasks.
*/

public class ICal2OXObject {
  
  /**
  * For date/time format of iCal events
  */
  
  private SimpleDateFormat sdf_app = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
  /**
   * This is the local date-time form without Z, tried when the UTC form does not parse.
   */
  private SimpleDateFormat sdf_vcal_without_gmt = new SimpleDateFormat("yyyyMMdd'T'kkmmss");
  private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
  /**
   * rec_days[i] is the bit weight of weekday ical_days[i] (SU=1, MO=2 ... SA=64). The same weights
   * are used when reading BYDAY and writing RRULE, so the three places must agree.
   */
  private int[] rec_days = {1,2,4,8,16,32,64};
  private String[] ical_days ={"SU","MO","TU","WE","TH","FR","SA"};
  private TimeZone gmt = TimeZone.getTimeZone("GMT"); 
  
  /**
  * This function will generate an iCal object from an Open-Exchange object
  * @param oxobject The Open-Exchange object (NOT as XML)
  * @throws An Exception
  * @return The iCal Object
  */
  
  public ICal getICalFromOXAppointment(OXAppointment oxobject) throws Exception{
    // generate VCAL root object
    ICal icalroot = new ICal();
    ICalElement icalelement=null;
    
    // add the version
    icalelement = new ICalElement();
    // Only the root carries VERSION; the VEVENT or VTODO is attached as a child.
    icalelement.addValue(ICal.VERSION);
    icalroot.addElement("VERSION",icalelement);
    
    return getICalFromOXAppointment(oxobject,icalroot);
    
  }
  
  
  /**
  * This function will generate an iCal object from an Open-Exchange object
  * @param oxobject The Open-Exchange object (NOT as XML)
  * @throws An Exception
  * @return The iCal Object
  */
  
  public ICal getICalFromOXTask(OXTask oxobject) throws Exception{
    // generate VCAL root object
    ICal icalroot = new ICal();
    ICalElement icalelement=null;
    
    // add the version
    icalelement = new ICalElement();
    icalelement.addValue(ICal.VERSION);
    icalroot.addElement("VERSION",icalelement);
    
    return getICalFromOXTask(oxobject,icalroot);
    
  }  
  
  
  /**
  * This function will generate an iCal object from an Open-Exchange appointment object
  * @param oxobject The Open-Exchange object (NOT as XML) and an ICal object
  * @throws An Exception
  * @return The iCal Object
  */
  
  public ICal getICalFromOXAppointment(OXAppointment oxapp, ICal icalroot) throws Exception{    
    ICal ical = new ICal("VEVENT");    
    
    ICalElement icalelement=null;
    String name=null;
    String value=null;
    Date d = oxapp.getStart();
    
    if (d != null) {
      // For full-time appointments the parameter is put into the element name, and the value is
      // date-only yyyyMMdd. Otherwise a GMT yyyyMMdd'T'HHmmss'Z' value is written.
      if (oxapp.isFullTime()) {
        value = sdf.format(d);
        name = "DTSTART;VALUE=DATE";
      } else {
        value = sdf_app.format(d);
        name = "DTSTART";
      }
      
      icalelement = new ICalElement();
      icalelement.addValue(value.toString());    
      ical.addElement(name,icalelement);        
    }
    
    d = oxapp.getEnd();
    if (d!=null) {
      if (oxapp.isFullTime()) {
        value = sdf.format(d);
        name = "DTEND;VALUE=DATE";
      } else {
        value = sdf_app.format(d);
        name = "DTEND";
      }
      
      icalelement = new ICalElement();
      icalelement.addValue(value.toString());    
      ical.addElement(name,icalelement);        
    }
    
    value = oxapp.getLocation();
    if (value != null && value.length()>0) {
      icalelement = new ICalElement();
      icalelement.addValue(value.toString());    
      ical.addElement("LOCATION",icalelement);    
    }
    
    // Calendar Values
    ical = getICalFromOXCalendar(oxapp,ical);
    
    // check for deleted and changed exceptions
    Date[] exc = oxapp.getRecurrenceChangeExceptions();
    if (exc !=null) {
      for(int i=0;i<exc.length;i++) {
        // Both change and delete exceptions are written as EXDATE with a fixed T000000 time and no
        // Z, so they carry day granularity only.
        value = new StringBuffer().append(sdf.format(exc[i])).append("T000000").toString();
        icalelement = new ICalElement();
        icalelement.addValue(value);    
        ical.addElement("EXDATE",icalelement);    
      }
    }
    
    exc = oxapp.getRecurrenceDeleteExceptions();
    if (exc != null) {
      for(int i=0;i<exc.length;i++) {
        value = new StringBuffer().append(sdf.format(exc[i])).append("T000000").toString();
        icalelement = new ICalElement();
        icalelement.addValue(value);    
        ical.addElement("EXDATE",icalelement);    
      }
    }
    
    icalroot.addChildObject(ical);
    
    return icalroot;
  }
  
  /**
  * This function will generate an iCal object from an Open-Exchange task object
  * @param oxobject The Open-Exchange object (NOT as XML) and an ICal object
  * @throws An Exception
  * @return The iCal Object
  */
  
  public ICal getICalFromOXTask(OXTask oxtask, ICal icalroot) throws Exception{
    ICal ical = new ICal("VTODO");        
    ICalElement icalelement=null;
    String name=null;
    String value=null;    
    
    Date d = oxtask.getStart();
    
    // A task without start or end gets the current time, so DTSTART and DUE are always written.
    if (d==null) d= new Date();
    
    value = sdf_app.format(d);
    
    icalelement = new ICalElement();
    icalelement.addValue(value.toString());
    ical.addElement("DTSTART",icalelement);
    
    d = oxtask.getEnd();
    
    if (d==null) d= new Date();
    
    value = sdf_app.format(d);
    icalelement = new ICalElement();
    icalelement.addValue(value.toString());
    ical.addElement("DUE",icalelement);
    
    int priority = oxtask.getPriority();
    
    // OX priority 1, 2 and 3 map to iCal 9, 5 and 1; any other priority writes no PRIORITY.
    value = null;
    if (priority == 1) value ="9";
    else if (priority == 2) value = "5";
    else if (priority == 3) value ="1";
    
    if (value != null) {
      icalelement = new ICalElement();
      icalelement.addValue(value.toString());
      ical.addElement("PRIORITY",icalelement);
    }
    
    int status = oxtask.getStatus();
    
    // OX status 1, 2 and 3 map to NEEDS-ACTION, IN-PROCESS and COMPLETED; getTaskValues reads the
    // same mapping back. Any other status writes no STATUS.
    value = null;
    if (status == 1) value = "NEEDS-ACTION";
    else if (status == 2) value = "IN-PROCESS";
    else if (status == 3) value = "COMPLETED";
    
    if (value != null) {
      icalelement = new ICalElement();
      icalelement.addValue(value.toString());
      ical.addElement("STATUS",icalelement);
    }
    
    // percent complete
    
    icalelement = new ICalElement();
    icalelement.addValue(new StringBuffer("").append(oxtask.getPercentComplete()).toString());
    ical.addElement("PERCENT-COMPLETE",icalelement);
    
    // Calendar Values
    ical = getICalFromOXCalendar(oxtask,ical);
    
    icalroot.addChildObject(ical);
    
    return icalroot;
  }
  
  
  /**
  * This function will generate an iCal object from an Open-Exchange object
  * @param oxobject The Open-Exchange object (NOT as XML)
  * @throws An Exception
  * @return An iCal object
  */
  
  private ICal getICalFromOXCalendar(OXCalendar oxobject,ICal ical) throws Exception {
    
    // temporary variables
    StringBuffer sb=null;
    String name=null;
    String value=null;
    StringTokenizer st = null;
    ICalElement icalelement=null;
    
    value = oxobject.getTitle();
    
    if ( value != null && value.length()>0 ) {
      // StringTokenizer skips empty tokens, so blank lines are dropped. A one-line title is left
      // as is; otherwise every line, including the last, is followed by a literal backslash-n. For
      // example "a", newline, "b" becomes a\nb\n.
      st = new StringTokenizer(value,"\n");
      if (st.countTokens()>1){
        sb = new StringBuffer();
        while(st.hasMoreTokens()) sb.append(new StringBuffer().append(st.nextToken()).append("\\n").toString());            
        value = sb.toString();
      }
      
      icalelement = new ICalElement();
      icalelement.addValue(value.toString());    
      ical.addElement("SUMMARY",icalelement);        
    }
    
    if (oxobject.isPrivate()) {
      icalelement = new ICalElement();
      icalelement.addValue("PRIVATE");    
      ical.addElement("CLASS",icalelement);    
    }
    
    int object_id = oxobject.getObjectID();
    icalelement = new ICalElement();
    // UID is the decimal object ID; getCalendarValues parses it back with Integer.parseInt.
    icalelement.addValue(new StringBuffer("").append(object_id).toString());
    ical.addElement("UID",icalelement);
    
    value = oxobject.getNote();
    
    if ( value != null && value.length() > 0 ) {
      st = new StringTokenizer(value,"\n");
      // Any non-empty note yields at least one token, so even a single-line note ends with a
      // literal backslash-n.
      if (st.countTokens()>0){
        sb = new StringBuffer();
        while(st.hasMoreTokens()) sb.append(new StringBuffer().append(st.nextToken()).append("\\n").toString());
        value = sb.toString();
      }
      
      icalelement = new ICalElement();
      icalelement.addValue(value.toString());    
      ical.addElement("DESCRIPTION",icalelement);
    }
    
    // alarm, written with its minutes as the trigger
    int alarm =oxobject.getAlarm();
    // The alarm is written as flat BEGIN, TRIGGER, ACTION and END elements in this object, not as
    // a child ICal.
    if (alarm>0) {
      name ="VALARM";
      
      icalelement = new ICalElement();
      icalelement.addValue(name);
      ical.addElement("BEGIN",icalelement);
      
      icalelement = new ICalElement();
      icalelement.addValue("-PT" + alarm + "M");
      ical.addElement("TRIGGER",icalelement);
      
      icalelement = new ICalElement();
      icalelement.addValue("DISPLAY");
      ical.addElement("ACTION",icalelement);
      
      icalelement = new ICalElement();
      icalelement.addValue(name);
      ical.addElement("END",icalelement);
      
    }
    
    // Reccurence
    int recurrence_type = oxobject.getRecurrenceType();
    // Only recurrence types 1 to 4 produce an RRULE; getRecurrenceValues returns null for any
    // other type.
    if (recurrence_type >=1 && recurrence_type <=4) {
      value = getRecurrenceValues(oxobject);
      if (value !=null) {
        icalelement = new ICalElement();
        icalelement.addValue(value.toString());
        ical.addElement("RRULE",icalelement);
      }
    }
    
    
    // participants mailto:
    Iterator it = oxobject.getParticipantUsers();
    while(it.hasNext()) {
      icalelement = new ICalElement();
      // Each participant becomes MAILTO: followed by its string form; reading strips everything up
      // to the first colon.
      icalelement.addValue(new StringBuffer("MAILTO:").append(it.next().toString()).toString());
      ical.addElement("ATTENDEE",icalelement);
    }
    
    return ical;
  }
  
  /**
  * This function will set mandatory values and convert an iCal object to a Open-Exchangen object
  * @param ical The ICal object you want to convert
  * @oxobject The object (most of them are inherited from OXCalendar)
  * @throws An Exception
  * @return The client id
  */
  
  public String putICal2OXObject(ICal ical, OXCalendar oxobject) throws Exception {
    String client_id=null;
    String type = ical.getType();
    // For a VCALENDAR, the first VEVENT child is used, and only if there is none the first VTODO.
    // The cast throws ClassCastException when oxobject is not the matching kind. Other types
    // return null without touching oxobject.
    if (type.equals("VCALENDAR")) {
      ICal ical_child = ical.getChildObject("VEVENT");
      if (ical_child != null)
        client_id = getCalendarValues(ical_child,(OXAppointment)oxobject);
      else {
        ical_child = ical.getChildObject("VTODO");
        if (ical_child != null)
          client_id = getCalendarValues(ical_child,(OXTask)oxobject);
        else
          throw new Exception("Can't find valid iCal object");
      }
    } else if (type.equals("VEVENT")){
      client_id =getCalendarValues(ical,(OXAppointment)oxobject);
    } else if (type.equals("VTODO")){
      client_id =getCalendarValues(ical,(OXTask)oxobject);
    } 
    return client_id;
  }
  
  /**
  * Convert a VEVENT or VTODO iCal object to an Open-Exchange object
  * @param ical The ICal object you want to convert
  * @oxobject The object (most of them are inherited from OXCalendar)
  * @throws An Exception
  * @return The client id
  */
  
  private String getCalendarValues(ICal ical, OXCalendar oxobject) throws Exception {
    String client_id=null;
    ICalElement icalelement = ical.getElementByName("UID");
    if (icalelement != null) {
      try {
        // A numeric UID also becomes the object ID. A non-numeric UID is only returned as the
        // client id. In both cases the raw UID string is returned.
        oxobject.setObjectID(Integer.parseInt(icalelement.getValue()));
        client_id = icalelement.getValue();
      } catch (NumberFormatException nfexc) {
        client_id = icalelement.getValue();
      }
    }
    
    icalelement = ical.getElementByName("SUMMARY");
    if (icalelement != null) {
      StringBuffer sb_tmp = new StringBuffer();
      String value = icalelement.getValue();
      int p = 0;
      int startpos=0;
      
      // Reverses the escaping done on output: each two-character backslash-n becomes a real
      // newline, hence startpos = p+2. For example a\nb gives "a", newline, "b"; a trailing escape
      // leaves a trailing newline.
      while ((p = value.indexOf("\\n",startpos))!= -1) {
        sb_tmp.append(new StringBuffer().append(value.substring(startpos,p)).append("\n").toString());
        startpos=p+2;
      }
      sb_tmp.append(value.substring(startpos,value.length()));
      
      oxobject.setTitle(sb_tmp.toString());
    }
    
    icalelement = ical.getElementByName("DESCRIPTION");
    if (icalelement != null) {
      StringBuffer sb_tmp = new StringBuffer();
      String value = icalelement.getValue();
      int p = 0;
      int startpos=0;
      
      while ((p = value.indexOf("\\n",startpos))!= -1) {
        sb_tmp.append(new StringBuffer().append(value.substring(startpos,p)).append("\n").toString());
        startpos=p+2;
      }
      
      sb_tmp.append(value.substring(startpos,value.length()));
      
      oxobject.setNote(sb_tmp.toString());
    }
    
    // The concrete subtype decides which type-specific fields are read; any other OXCalendar
    // subclass is rejected. The RRULE below takes the day from the start read here.
    if (oxobject instanceof OXAppointment) {
      getAppointmentValues(ical,(OXAppointment)oxobject);
    } else if (oxobject instanceof OXTask) {
      getTaskValues(ical,(OXTask)oxobject);
    } else {
      throw new Exception("unknown OXObject");
    }
    
    icalelement = ical.getElementByName("RRULE");
    
    if (icalelement != null) {
      String type = null;
      Date until = null;
      int interval = 1; // without INTERVAL: every time (RFC 2445)
      StringTokenizer st,st_byday;
      int days = 0;
      int day_in_month = -1;
      int month = -1;
      
      // Each part is NAME=VALUE, split at the first '='. A part without '=' makes substring throw
      // StringIndexOutOfBoundsException.
      st = new StringTokenizer(icalelement.getValue(),";");
      while (st.hasMoreTokens()) {
        String token = st.nextToken();
        String name = token.substring(0,token.indexOf("="));
        String value = token.substring(token.indexOf("=")+1,token.length());
        
        if (name.equals("FREQ")) type = value.toUpperCase();
        else if (name.equals("UNTIL")) until = sdf.parse(value);
        else if (name.equals("INTERVAL")) interval = Integer.parseInt(value);
        else if (name.equals("BYMONTH")) month = Integer.parseInt(value);
        else if (name.equals("BYDAY")) {
          // FREQ must come before BYDAY in the rule, since type is still null until FREQ is read.
          if (type.equals("WEEKLY")) {
            st_byday = new StringTokenizer(value,",");
            while (st_byday.hasMoreTokens()) {
              String day = st_byday.nextToken();
              // Weekday weights are summed into a bitmask: BYDAY=MO,WE,FR gives 2+8+32 = 42.
              if (day.equals("SU")) days ++;
              else if (day.equals("MO")) days +=2;
              else if (day.equals("TU")) days +=4;
              else if (day.equals("WE")) days +=8;
              else if (day.equals("TH")) days +=16;
              else if (day.equals("FR")) days +=32;
              else if (day.equals("SA")) days +=64;
            }
          } else {
            // Outside WEEKLY, BYDAY is read as an ordinal plus a day code, -1 (the last) stored as
            // 5: 2TU gives day_in_month 2 and days 4, -1FR gives 5 and 32.
            day_in_month = Integer.parseInt(value.substring(0,value.length()-2));
            if (day_in_month == -1) day_in_month = 5;
            value = value.substring(value.length()-2,value.length());
            if (value.equals("SU")) days =1;
            else if (value.equals("MO")) days =2;
            else if (value.equals("TU")) days =4;
            else if (value.equals("WE")) days =8;
            else if (value.equals("TH")) days =16;
            else if (value.equals("FR")) days =32;
            else if (value.equals("SA")) days =64;
          }
        }
      }
      
      if (type.equals("DAILY")) {
        oxobject.setDailyRecurrence(interval);
      } else if (type.equals("WEEKLY")) {
        oxobject.setWeeklyRecurrence(interval,days);
      } else if (type.equals("MONTHLY")){
        if (day_in_month ==-1) {
          Calendar c = Calendar.getInstance();
          c.setTime(oxobject.getStart());
          oxobject.setMonthlyRecurrence(interval,c.get(Calendar.DAY_OF_MONTH));
        } else {
          oxobject.setMonthlyRecurrence(interval,days,day_in_month);
        }
      } else if(type.equals("YEARLY")){
        if (day_in_month ==-1) {
          Calendar c = Calendar.getInstance();
          c.setTime(oxobject.getStart());
          oxobject.setYearlyRecurrence(interval,c.get(Calendar.DAY_OF_MONTH),month);
        } else {
          oxobject.setYearlyRecurrence(interval,days,day_in_month,month);
        }
      }
      
    }
    
    
    // get all attendees, if any
    ICalElement[] icalelements = ical.getElementsByName("ATTENDEE");
    if (icalelements != null) {
      String participant = null;
      for (int i=0;i<icalelements.length;i++) {
        participant = icalelements[i].getValue();
        // Only the text after the first colon is kept, so MAILTO:x gives x; a value without a
        // colon is used as is.
        if (participant.indexOf(":")!= -1) {
          participant = participant.substring(participant.indexOf(":")+1,participant.length());
          oxobject.addParticipantUser(participant);
        } else {
          oxobject.addParticipantUser(participant);
        }
      }
    }
    
    // check for start and end date
    if (oxobject.getStart() !=null && oxobject.getEnd() == null)
      oxobject.setEnd(oxobject.getStart());
    // Runs after the type-specific values, so a lone DTSTART, DTEND or DUE is copied to the
    // missing side and both dates end up set.
    if (oxobject.getEnd() != null && oxobject.getStart() == null)
      oxobject.setStart(oxobject.getEnd());
    
    
    return client_id;    
  }
  
  /**
  * Convert a VEVENT iCal object to an Open-Exchange object
  * @param ical The ICal object you want to convert
  * @oxobject The object (most of them are inherited from OXCalendar)
  */
  
  private void getAppointmentValues(ICal ical, OXAppointment oxobject) throws Exception {
    ICalElement icalelement = ical.getElementByName("LOCATION");
    if (icalelement != null) {
      oxobject.setLocation(icalelement.getValue());
    }
    
    
    icalelement = ical.getElementByName("DTSTART");
    if (icalelement != null) {
      oxobject.setStart(getDateFromICal(icalelement));
      oxobject.setFullTime(this.isFullTime(icalelement));
    }
    
    icalelement = ical.getElementByName("DTEND");
    if (icalelement != null) {
      oxobject.setEnd(getDateFromICal(icalelement));
    }
  }
  
  /**
  * Convert a VTODO iCal object to an Open-Exchange object
  * @param ical The ICal object you want to convert
  * @oxobject The object (most of them are inherited from OXCalendar)
  */
  
  private void getTaskValues(ICal ical, OXTask oxobject) throws Exception {
    ICalElement icalelement = ical.getElementByName("DTSTART");
    if (icalelement != null) {
      oxobject.setStart(getDateFromICal(icalelement));
    }
    
    icalelement = ical.getElementByName("DTEND");
    if (icalelement != null) {
      oxobject.setEnd(getDateFromICal(icalelement));
    }
    
    // due date
    icalelement = ical.getElementByName("DUE");
    if (icalelement != null) {
      oxobject.setEnd(getDateFromICal(icalelement));
    }
    
    // Percent complete
    icalelement = ical.getElementByName("PERCENT-COMPLETE");
    if (icalelement != null) {
      oxobject.setPercentComplete(Integer.parseInt(icalelement.getValue()));
    }
    
    // status
    icalelement = ical.getElementByName("STATUS");
    if (icalelement != null) {
      if (icalelement.getValue().equals("NEEDS-ACTION"))
        oxobject.setStatus(1);
      else if (icalelement.getValue().equals("IN-PROCESS"))
        oxobject.setStatus(2);
      else if (icalelement.getValue().equals("COMPLETED"))
        oxobject.setStatus(3);
    }
    
    
    // priority
    icalelement = ical.getElementByName("PRIORITY");
    if (icalelement != null) {
      int priority = Integer.parseInt(icalelement.getValue());
      // iCal priority 1-4 maps to 1, 5 to 2 and 6-9 to 3. Zero or any other value leaves the
      // priority untouched.
      if (priority >=1 && priority <=4) oxobject.setPriority(1);
      else if (priority == 5) oxobject.setPriority(2);
      else if (priority >=6 && priority <=9) oxobject.setPriority(3);
    }
  }
  
  /**
   * True only when the element carries the parameter VALUE=DATE.
   */
  private boolean isFullTime(ICalElement icalelement) {
    String parameter = icalelement.getParameter("VALUE");
    if (parameter !=null && parameter.equals("DATE")) return true;
    return false;
  }
  
  /**
  * General function to get the date from the an ICalElement.
  * It will look if the date is a full-day date or a date-time date.
  * @param icalelement The ICalElement
  */
  
  private Date getDateFromICal(ICalElement icalelement) {
    
    String value = icalelement.getValue();
    // A value starting with '-' returns null. Parse failures also fall through to null, so callers
    // may set a null date.
    if (!value.startsWith("-")) {
      if(isFullTime(icalelement)){
        
        try {
          return sdf.parse(value);
        } catch (ParseException exc) {
          
        }
        
      } else {
        try {
          // The UTC form with Z is tried first, then the local form without Z.
          return sdf_app.parse(value);
        } catch (ParseException exc) {
          // not in GMT form, try the local date-time form
          try {
            return sdf_vcal_without_gmt.parse(value);
          } catch (ParseException excc) {
            
          }
        }
      }
    }
    
    return null;
  }
  
  
  /**
  * The alarm informations are stored in a Child object
  */
  
  private int getICalAlarmValues(ICal ical) {
    ICal alarm = ical.getChildObject("VALARM");
    if (alarm !=null) {
      ICalElement icalelement = alarm.getElementByName("TRIGGER");
      if (icalelement != null) {
        String value = icalelement.getValue();
        String param = icalelement.getParameter("RELATED");
        
        if (param == null)
          param = "START";
        try {
          // The number runs from after "PT" to the last character, and that character is the unit:
          // PT15M gives 15, PT2H gives 120. Without "PT", indexOf -1 plus 2 starts at index 1, so
          // P1D gives 1440.
          int minuten = Integer.parseInt(value.substring(value.indexOf("PT")+2,value.length()-1));
          String tmp = value.substring(value.length()-1,value.length());
          
          if (tmp.equals("H")) minuten *=60;
          else if (tmp.equals("D")) minuten *=60*24;
          return minuten;
        } catch (NumberFormatException exc) {
          System.out.println("Can't set reminder: "+exc);
        }
      }
    }
    return -1;
  }
  
  /**
  * Here we need to create the RRULE-itchy String
  */
  
  private String getRecurrenceValues(OXCalendar oxobject) throws Exception {

    int type = oxobject.getRecurrenceType();
    int interval = oxobject.getInterval();
    Date until = oxobject.getUntil();
    
    String value=null;
    
    // A series without until (no end) is written without UNTIL.
    if (type == 1) {
      value = new StringBuffer().append("FREQ=DAILY").append(until == null ? "" : ";UNTIL=" + sdf.format(until)).append(";INTERVAL=").append(interval).toString();
    } else if (type == 2) {
      int days =  oxobject.getRecurrenceDays();
      
      StringBuffer sb_days = new StringBuffer();
      
      // Weights are taken greedily from the highest: 42 yields FR, WE and MO, giving "FR,WE,MO"
      // once the trailing comma is cut. If days is 0 the buffer is empty and substring(0,-1)
      // throws.
      if (days >=64 ) {
        sb_days.append("SA,");
        days-=64;
      }
      if (days >=32) {
        sb_days.append("FR,");
        days-=32;
      }
      if (days >=16) {
        sb_days.append("TH,");
        days-=16;
      }
      if (days >=8) {
        sb_days.append("WE,");
        days-=8;
      }
      if (days >=4) {
        sb_days.append("TU,");
        days-=4;
      }
      if (days >=2) {
        sb_days.append("MO,");
        days-=2;
      }
      if (days >=1) {
        sb_days.append("SU,");
        days-=1;
      }
      
      String byday = sb_days.substring(0,sb_days.length()-1);
      value = new StringBuffer().append("FREQ=WEEKLY").append(until == null ? "" : ";UNTIL=" + sdf.format(until)).append(";INTERVAL=").append(interval).append(";BYDAY=").append(byday).toString();
    } else if (type == 3) {
      int days =  oxobject.getRecurrenceDays();
      int day_in_month = oxobject.getRecurrenceDayInMonth();
      // 127 is the sum of all seven weights and marks a by-day-of-month rule, written as
      // BYMONTHDAY. Otherwise days is matched against single weights to build a positional BYDAY
      // such as 2TU; the 5th (the last) is written -1, e.g. -1FR.
      if (days == 127) {
        value = new StringBuffer().append("FREQ=MONTHLY").append(until == null ? "" : ";UNTIL=" + sdf.format(until)).append(";INTERVAL=").append(interval).append(";BYMONTHDAY=").append(day_in_month).toString();
      } else {
        String byday=null;
        for (int i=0; i<rec_days.length;i++) {
          if (days == rec_days[i]) 
            byday = new StringBuffer().append(day_in_month == 5 ? -1 : day_in_month).append(ical_days[i]).toString();    
        }
        value = new StringBuffer().append("FREQ=MONTHLY").append(until == null ? "" : ";UNTIL=" + sdf.format(until)).append(";INTERVAL=").append(interval).append(";BYDAY=").append(byday).toString();    
      }
    } else if (type == 4) {
      int month = oxobject.getRecurrenceMonth();
      value = new StringBuffer().append("FREQ=YEARLY").append(until == null ? "" : ";UNTIL=" + sdf.format(until)).append(";INTERVAL=").append(interval).append(";BYMONTH=").append(month).toString();      
      // a series by weekday (not 127): BYDAY as the monthly branch writes it, e.g. 2TU
      for (int i=0; i<rec_days.length;i++) {
        if (oxobject.getRecurrenceDays() == rec_days[i])
          value = value + ";BYDAY=" + (oxobject.getRecurrenceDayInMonth() == 5 ? -1 : oxobject.getRecurrenceDayInMonth()) + ical_days[i];
      }
    }       
    
    return value;
  }
  
  /** 
  * Constructor
  */  
  
  public ICal2OXObject() {
    // Only sdf_app is switched to GMT, matching its literal Z suffix. sdf and sdf_vcal_without_gmt
    // keep the default time zone.
    sdf_app.setTimeZone(gmt);
  }
  
}
