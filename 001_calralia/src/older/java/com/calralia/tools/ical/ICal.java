package com.calralia.tools.ical;

import java.util.ArrayList;
import java.util.HashMap;

/** 
* This class represents a VCALENDAR object
* If you want to have an ICS file with several VEVENT Objects 
* generate an ICal object for every VEVENT, generate a root
* ICal object of desired type and add all VEVENT objects with 
* addChildObject(...)
*/

public class ICal {
  
  static final String VERSION = "2.0";
  static final String BUILD_NR = "01000";
  
  /**
   * data and valueobjects are parallel lists: the name at index i belongs to the value at index i.
   * Every add or remove must touch both lists, or lookups by name return another element's value.
   */
  private ArrayList data = new ArrayList();
  HashMap paramters = new HashMap();
  ArrayList childobjects = new ArrayList();
  ArrayList valueobjects = new ArrayList();
  String TYPE =  "VCALENDAR";
  StringBuffer sb = new StringBuffer();
  boolean linebreak = true;
  
  /**
   * Set the linebreak
   * @param linebreak true if the linebreak should be made
   */
  public void setLinebreak(boolean linebreak) {
    this.linebreak = linebreak;  
  }
    
  /**
   * Set the type
   * @param type
   * @throws Exception
   */
  public void setType(String TYPE) throws Exception {
    this.TYPE = TYPE;        
  }
  
  /**
   * Get the type of the current ICal obejct. (VCALENDAR, VEVENT, VTODO...)
   * @return
   */
  public String getType() {
    return this.TYPE;
  }
  
  /**
   * Adds a new iCal element; calld setElement()
   * @param name the name of the iCal element 
   * @param icalelement the ICalElement
   */
  public void addElement(String name,ICalElement icalelement) {
    setElement(name,icalelement);
  }  
  
  /**
   * Add a new element to the current iCal object
   * @param name the name of the iCal element 
   * @param icalelement the ICalelement you want to add
   */
  public void setElement(String name,ICalElement icalelement) {
    // Duplicate names are kept as separate entries in insertion order, so repeated properties such
    // as ATTENDEE or EXDATE each get their own slot.
    data.add(name);
    valueobjects.add(icalelement);
  }
  
  /**
   * Remove an element from the current iCal object
   * @param name
   */
  public void removeElement(String name) {
    // An unknown name gives indexOf -1, and the remove then throws IndexOutOfBoundsException. With
    // duplicate names only the first occurrence is removed.
    removeElementAtPos(data.indexOf(name));
  }
  
  
  /**
   * Remove an element from the current iCal object
   * @param pos the index of the element starting with 0
   */
  public void removeElementAtPos(int pos) {
    data.remove(pos);
    valueobjects.remove(pos);
  }
  
  /**
   * Get the value of the element at position pos
   * @param pos the index of the element starting with 0
   * @return the ICalElement
   */
  public ICalElement getElement(int pos) {
    return (ICalElement)valueobjects.get(pos);        
  }
  
  /**
   * Get a value for a special iCal element
   * @param name the name of the element like DTSTART or UID
   * @return the ICalElement
   */
  public ICalElement getElementByName(String name) {
    // Only the first element with this name is returned; use getElementsByName for repeated
    // properties.
    if (data.indexOf(name) != -1)
      return (ICalElement)valueobjects.get(data.indexOf(name));
    return null;    
  }
  
  /**
   * Get all ICalElements with the same name like ATTENDEE
   * @param name the name of the iCal element 
   * @return an array of ICalElements, or null if there is none
   */
  public ICalElement[] getElementsByName(String name) {
    ICalElement[] icals = null;
    int counter=0;
    // The first pass only counts matches so the array is sized exactly; the second pass fills it
    // in list order.
    for (int i=0;i<data.size();i++){
      if (data.get(i).toString().equals(name))
        counter++;
    }
    if (counter >0) {      
        icals = new ICalElement[counter];
        counter =0;
        for (int i=0;i<data.size();i++) {
          if (data.get(i).toString().equals(name)){
            icals[counter] = (ICalElement)valueobjects.get(i);
            counter++;
          }
        }
      return icals;
    }
    return icals;
  }
  
  /**
   * Returns all Names of the Elements in an ArrayList
   * @return The ArrayList of all iCal elements
   */
  public ArrayList getElementNames() {
    // This returns the live list, not a copy. Adding to or removing from it breaks the pairing
    // with valueobjects.
    return data;
  }  
    
  /**
   * Add an iCal obejct of type VEVENT, VTODO to the root VCALENDAR object
   * @param ical the iCal object to add
   */
  public void addChildObject(ICal ical) {
    childobjects.add(ical);        
  }
  
  /**
  * Remove a child object (VEVENT, VTODO) from the root object (VCALENDAR)
  * @param pos position of the child starting with 0
  */
  public void removeChildObject(int pos) {
    childobjects.remove(pos);
  }
  
  /**
   * Retturns all child objects (VEVENTs, VTODOs... of an ICal object as ArrayList
   * @return the ArrayList of all child objects
   */
  public ArrayList getChildObjects() {
    return childobjects;
  }
  
  /**
  * Retrurns a Child object (VEVENT, VTODO) from the root iCal object
  * @param type the type of the Child object (VEVENT or VTODO)
  */
  public ICal getChildObject(String type) {
    ICal ical =null;
    // The first child of the given type wins; null when there is none.
    for (int i=0;i<childobjects.size();i++) {
      if (((ICal)childobjects.get(i)).getType().equals(type)) {
        ical = (ICal)childobjects.get(i);
        break;
      }
    }
    return ical;
  }
  
  /**
   * Get the ICS content as string
   * @return The string of the ICS content
   * @throws Exception
   */
  public String getText() throws Exception{
    // The linebreak setting is handed to the writer before build so it applies to this rendering.
    ICalWriter icalwriter = new ICalWriter(this);
    icalwriter.setLinebreak(linebreak);
    icalwriter.build();
    return icalwriter.getString();
  }
  
  /**
   * Empty constructor for the case that you want to set 
   * the type later
   */    
  public ICal() {
    
  }   
  
  /**
  * Constructor
  */    
  public ICal(String TYPE) throws Exception {
    setType(TYPE);
  }    
    
}
