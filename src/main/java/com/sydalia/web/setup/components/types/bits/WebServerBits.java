/*
 * Base for web server bitness options whose codes are numeric strings, ordered by their numeric
 * value.
 */
package com.sydalia.web.setup.components.types.bits;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.collection.Code;

public class WebServerBits extends Code implements
		Comparable<WebServerBits> {
	protected WebServerBits(String code) throws PssInternalException {
		super(code);
	}

	/**
	 * Codes are parsed as integers, so a non-numeric code throws NumberFormatException; for
	 * example "32" sorts before "64".
	 */
	public int compareTo(WebServerBits other) {
		Integer us = new Integer(getCode());
		Integer others = new Integer(other.getCode());
		
		return us.compareTo(others);
	}

	protected String getResourceTextPrefix() {
		return "WEB_SERVER_BITS_";
	}
}
