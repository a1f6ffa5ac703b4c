/*
 * Turns a JDOM message element into a SchemaScript that installs or uninstalls the schema, chosen
 * by an exact, case-sensitive match on the element's action attribute.
 */
package com.sydalia.infra.sdk.core;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

import org.jdom.Element;

public class SdkMessageFactory {

	/**
	 * Maps the action attribute to a schema service; any other action value throws.
	 */
	public static SdkMessage getMessage(Element message) throws PssInternalException {
		if (message.getAttributeValue("action").equals("install ddml")) {
			return new SchemaScript("pw-install-schema");
		}
		if (message.getAttributeValue("action").equals("uninstall ddml")) {
			return new SchemaScript("pw-uninstall-schema");
		}
		// The action is appended with no space between, so the action "drop" gives the message "no
		// valid message typedrop".
		throw new InfraException(new Exception(), "no valid message type" + message.getAttributeValue("action"));
	}
}
