/*
 * Contract for deciding, per element, whether a filter deletes it.
 */
package com.sydalia.infra.infraRequest;

import org.jdom.Element;

public interface XMLFilterOperation {
	
	public static int INCLUDE_OPERATION = 1;
	
	public static int EXCLUDE_OPERATION = 2;

	public boolean isDelete(Element el);
	
}
