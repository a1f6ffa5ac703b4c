package com.sydalia.shared.util.ui;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

import org.jdom.Element;

/**
 * Writes a UiMessage as an element named by the caller and reads such an element back.
 */
public class UiMessageXml {
	public static Element toXml(UiMessage message, String elementName) {
		return message.toXml(elementName);
	}

	/**
	 * xml is the message element itself, as toXml wrote it. A missing element gives null, or an
	 * exception naming elementName when it is mandatory.
	 */
	public static UiMessage getUiMessage(Element xml, boolean mandatory, String elementName) throws PssInternalException {
		if (xml == null) {
			if (mandatory) {
				throw new InfraException(null, elementName + " element is missing");
			}
			return null;
		}
		return new UiMessage(xml, false, elementName);
	}
}
