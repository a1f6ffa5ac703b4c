/*
 * Defines a fixed set of named dialog button values and reads one from the "button" child of an
 * XML element. Lookups go through the shared enum base, keyed by the names given to the constants
 * below.
 */
package com.sydalia.shared.util.ui;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.enums.base.I3Enum;

import org.jdom.Element;

public class ButtonType extends I3Enum {
	private static final String ELEMENT_NAME	= "button";

	private ButtonType(String name) { super(ButtonType.class,name); }
	
	public static ButtonType getEnumByName(String name) throws PssInternalException {
		return (ButtonType)I3Enum.getEnumByValue(ButtonType.class, name);
	}
	
	/**
	 * Returns null when the element has no button child. Otherwise the child text is handed
	 * unchanged to getEnumByName, so <button>Retry</button> looks up "Retry".
	 */
	public static ButtonType getFromXml(Element xml) throws PssInternalException {
		String button = xml.getChildText(ELEMENT_NAME);
		
		if (button == null) {
			return null;
		}
		
		return getEnumByName(button);
	}
	
	/**
	 * Each constructor call registers the name with the enum base under ButtonType.class.
	 */
	public static final ButtonType SKIP		= new ButtonType("Skip");
	public static final ButtonType IGNORE 	= new ButtonType("Ignore");
	public static final ButtonType ABORT 	= new ButtonType("Abort");
	public static final ButtonType RETRY 	= new ButtonType("Retry");
	public static final ButtonType CANCEL 	= new ButtonType("Cancel");
	public static final ButtonType OK 		= new ButtonType("Ok");
	public static final ButtonType YES 		= new ButtonType("Yes");
	public static final ButtonType NO 		= new ButtonType("No");
	public static final ButtonType X 		= new ButtonType("x");
}
