package com.calralia.tools;

/**
 * @title DefaultTextObject
 * @description Base of the text objects (iCal, vCard) that a DefaultTextObjectParser hands out
 */
public abstract class DefaultTextObject {

	/**
	 * getType
	 * @return String the component type, e.g. VEVENT or VCARD
	 */
	public abstract String getType();

}
