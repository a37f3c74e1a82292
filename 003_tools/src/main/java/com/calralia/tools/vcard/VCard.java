package com.calralia.tools.vcard;

import com.calralia.tools.DefaultTextObject;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * One vCard: its properties by name, each a VCardElement, in the order they were added (a name
 * may occur more than once).
 */
public class VCard extends DefaultTextObject {
	/**
	 * Set to "2.1" by initialize.
	 */
	String VERSION;
	ArrayList names;
	ArrayList elements;

	public String getVersion() {
		return VERSION;
	}

	/**
	 * @return "VCARD"
	 */
	public String getType() {
		return "VCARD";
	}

	/**
	 * A name may carry parameters after ';' ("TEL;WORK;VOICE", "NOTE;CHARSET=UTF-8"), as a vCard
	 * line does: they become parameters of the element (WORK with an empty value), and the
	 * property is kept by its bare name (TEL), as VCard2OXObject looks it up.
	 */
	public void addElement(String name, VCardElement element) {
		// "TEL;WORK;VOICE" gives TEL with WORK="" and VOICE="", and "NOTE;CHARSET=UTF-8" gives
		// NOTE with CHARSET=UTF-8. A parameter is split at its first '='. An empty name, or one of
		// only ';', makes nextToken throw NoSuchElementException.
		StringTokenizer st = new StringTokenizer(name, ";");
		name = st.nextToken();
		while (st.hasMoreTokens()) {
			String s = st.nextToken();
			if (s.indexOf('=') != -1)
				element.addParameter(s.substring(0, s.indexOf('=')), s.substring(s.indexOf('=') + 1));
			else
				element.addParameter(s, "");
		}
		// Added together, so index i of names belongs to index i of elements.
		names.add(name);
		elements.add(element);
	}

	/**
	 * The live list of names, parallel to the elements (getElement).
	 */
	public ArrayList getElementNames() {
		// Changing this list without changing elements breaks the pairing.
		return names;
	}

	public VCardElement getElement(int pos) {
		return (VCardElement) elements.get(pos);
	}

	private final void initialize() {
		VERSION = "2.1";
		names = new ArrayList();
		elements = new ArrayList();
	}

	public VCard() {
		initialize();
	}
}
