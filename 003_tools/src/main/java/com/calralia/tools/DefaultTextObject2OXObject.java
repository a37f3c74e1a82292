package com.calralia.tools;

import com.calralia.api.OXAppointment;
import com.calralia.api.OXCommon;
import com.calralia.api.OXContact;
import com.calralia.api.OXTask;

/**
 * @title DefaultTextObject2OXObject
 * @description Base of the converters between the API's objects and text objects (iCal, vCard);
 * a converter returns null for a kind of object it does not convert
 */
public abstract class DefaultTextObject2OXObject {

	/**
	 * A converter that handles only some kinds of object answers null from the other getters, so
	 * callers must check each result for null.
	 */
	public abstract DefaultTextObject getObjectFromOXAppointment(OXAppointment oxapp) throws Exception;

	public abstract DefaultTextObject getObjectFromOXTask(OXTask oxtask) throws Exception;

	public abstract DefaultTextObject getObjectFromOXContact(OXContact contact) throws Exception;

	/**
	 * Fills the API object from the text object.
	 * @return the client's id of the object (UID), or null
	 */
	public abstract String putObject2OXObject(DefaultTextObject object, OXCommon oxobject) throws Exception;

}
