/*
 * An iCalendar-style object that keeps named properties in two parallel lists: names in data and
 * values in valueobjects, matched by index. It also keeps nested ICal children, each tagged with a
 * type string. Lookups by name scan the name list, and removals delete the same index from both
 * lists so the two stay aligned. getText passes the object to ICalWriter, which builds the text.
 * Both constructors call initialize first, so every instance starts as type VCALENDAR, version
 * 2.0.
 */
package com.calralia.tools.ical;

import com.calralia.tools.DefaultTextObject;

import java.util.ArrayList;
import java.util.HashMap;

public class ICal extends DefaultTextObject {
    public final static String VCALENDAR = "VCALENDAR";
    public final static String VEVENT = "VEVENT";
    public final static String VTODO = "VTODO";
    private final static String BUILD_NR = "01000";

    private String VERSION;
    /**
     * Element names in insertion order, with duplicates allowed; entry i names valueobjects entry
     * i.
     */
    private ArrayList data;
    HashMap paramters; // current paramters
    ArrayList childobjects;
    ArrayList valueobjects;
    String TYPE; // vcard or vcalndar or ...
    String METHOD;
    StringBuffer sb;

    boolean linebreak;

    /* Methods: */
    public void setLinebreak(boolean linebreak) {
        this.linebreak = linebreak;
    }

    public String getVersion() {
        return VERSION;
    }

    public void setVersion(String v) {
        VERSION = v;
        // Only the first stored VERSION element is updated, so getText reflects the new value.
        ICalElement ice = getElementByName("VERSION");
        if (ice != null) {
            ice.setValue(v);
        }
    }

    public void setType(String TYPE) throws Exception {
        this.TYPE = TYPE;
    }

    public String getType() {
        return TYPE;
    }

    public void setMethod(String m) {
        METHOD = m;
    }

    public String getMethod() {
        return METHOD;
    }

    public void addElement(String name, ICalElement ice) {
        setElement(name, ice);
    }

    public void setElement(String name, ICalElement ice) {
        // Appends even when the name already exists, so repeated calls add more entries with that
        // name rather than replacing one.
        data.add(name);
        valueobjects.add(ice);
    }

    public void removeElement(String name) {
        // The name must be present, because indexOf returns -1 for an absent name and
        // ArrayList.remove rejects that index with an exception.
        removeElementAtPos(data.indexOf(name));
    }

    public void removeElementAtPos(int pos) {
        data.remove(pos);
        valueobjects.remove(pos);
    }

    public ICalElement getElement(int pos) {
        return (ICalElement) valueobjects.get(pos);
    }

    public ICalElement getElementByName(String name) {
        if (data.indexOf(name) != -1) {
            // When several elements share the name, only the first one is returned.
            return (ICalElement) valueobjects.get(data.indexOf(name));
        } else {
            return null;
        }
    }

    public ICalElement[] getElementsByName(String name) {
        ICalElement[] ice = null;
        int counter = 0;
        // A first pass counts the matches to size the array, and a second pass fills it in order.
        // With names [DTSTART, ATTENDEE, ATTENDEE], asking for ATTENDEE gives an array of two
        // taken from indexes 1 and 2. If nothing matches, the result is null rather than an empty
        // array.
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).toString().equals(name)) {
                counter++;
            }
        }
        if (counter > 0) {
            ice = new ICalElement[counter];
            counter = 0;
            for (int i = 0; i < data.size(); i++) {
                if (data.get(i).toString().equals(name)) {
                    ice[counter] = (ICalElement) valueobjects.get(i);
                    counter++;
                }
            }
            return ice;
        }
        return ice;
    }

    public ArrayList getElementNames() {
        // Returns the internal list itself, so a caller changing it must change valueobjects at
        // the same index.
        return data;
    }

    public void addChildObject(ICal object) {
        childobjects.add(object);
    }

    public void removeChildObject(int pos) {
        childobjects.remove(pos);
    }

    public ArrayList getChildObjects() {
        return childobjects;
    }

    public ICal getChildObject(String type) {
        ICal child = null;
        for (int i = 0; i < childobjects.size(); i++) {
            // Picks the first child whose type matches, or returns null if none does.
            if (((ICal) childobjects.get(i)).getType().equals(type)) {
                child = (ICal) childobjects.get(i);
                break;
            }
        }
        return child;
    }

    public String getText() throws Exception {
        ICalWriter ici;
        ici = new ICalWriter(this);
        // The flag is set before build so that it affects the output.
        ici.setLinebreak(linebreak);
        ici.build();
        return ici.getString();
    }
    /* Frame - not accessible */

    private final void initialize() {
        VERSION = "2.0";
        data = new ArrayList();
        paramters = new HashMap();
        childobjects = new ArrayList();
        valueobjects = new ArrayList();
        TYPE = "VCALENDAR";
        METHOD = null;
        sb = new StringBuffer();
        linebreak = true;
    }

///	Constructors
    public ICal() {
        initialize();
    }

    public ICal(String type) throws Exception {
        initialize();
        setType(type);
    }
}
