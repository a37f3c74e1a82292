package com.calralia.tools;

/**
 * @title DefaultTextObjectParser
 * @description Base of the parsers that read text objects one at a time
 */
public abstract class DefaultTextObjectParser {

	/**
	 * getNextObject
	 * @return DefaultTextObject the next object, null at the end of the input
	 */
	public abstract DefaultTextObject getNextObject() throws Exception;

}
