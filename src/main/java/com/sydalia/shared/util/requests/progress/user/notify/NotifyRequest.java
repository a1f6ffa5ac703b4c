/*
 * Base of the user notification requests; subclasses call this toXml first and append their own
 * children to the returned user-action element.
 */
package com.sydalia.shared.util.requests.progress.user.notify;

import com.sydalia.shared.exception.PssInternalException;

import org.jdom.Element;

public abstract class NotifyRequest {

	public static final String USER_ACTION = "user-action";
	
	public NotifyRequest() {
	}

	public Element toXml() throws PssInternalException {
		return new Element(USER_ACTION);
	}
}
