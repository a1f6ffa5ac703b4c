/*
 * Maps a support-type name to the registry folder suffix that SupportManager checks. A null or
 * empty name keeps the default "products". Any other name, such as "x", gives "custom_support/x".
 */
package com.sydalia.infra.supportfiles.core;

import com.sydalia.shared.exception.PssInternalException;

import org.jdom.Element;

public class SupportType {
	public static final String ELEMENT_NAME = "support-type";
	private static final String PRODUCTS = "products";
	public static final String CUSTOMS_SUPPORTS = "custom_support/";
	private String m_customFolderPrefix = PRODUCTS;
	
	public static final SupportType REGULAR_SUPPORT_TYPE = new SupportType(""); 
	
	public static SupportType getSupportType (Element request) throws PssInternalException {
		return getSupportType(request.getChildText(ELEMENT_NAME));
	}
	
	public static SupportType getSupportType(String type) throws PssInternalException {
		if (type == null) return REGULAR_SUPPORT_TYPE;
		return new SupportType(type);
	}
	
	/**
	 * An empty string keeps the default prefix. A null here would throw NullPointerException, so
	 * getSupportType maps null to REGULAR_SUPPORT_TYPE first.
	 */
	public SupportType(String supportType) {
		if (supportType.equals("")){
			return;
		}
		else {
			m_customFolderPrefix = CUSTOMS_SUPPORTS + supportType;
		}
	}
	
	public String getCustomFolderPrefix() {
		return m_customFolderPrefix;
	}
}
