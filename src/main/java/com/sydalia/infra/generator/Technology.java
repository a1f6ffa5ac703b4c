/*
 * Parses one technology element into fields at construction and stops at the first missing
 * mandatory child. getMandatory is shared with Installation, which reads its own element by the
 * same rule.
 */
package com.sydalia.infra.generator;

import java.util.Iterator;
import java.util.LinkedList;

import org.jdom.Element;

/**
 * The generator settings of one technology, an element under &lt;consts&gt; of the parameters file:
 * technology-code, product-code, apptier-id, apptier-name, apptier-type and an optional
 * &lt;installations&gt; list of &lt;installation&gt; elements.
 */
public class Technology {

	private String m_technologyCode;
	private String m_productCode;
	private int m_appTierId;
	private String m_appTierName;
	private String m_appTierType;
	private LinkedList<Installation> m_installations = new LinkedList<Installation>();

	@SuppressWarnings("unchecked")
	public Technology(Element element) throws Exception {
		m_technologyCode = getMandatory(element, "technology-code");
		m_productCode = getMandatory(element, "product-code");
		// Integer.parseInt throws NumberFormatException for text that is not a whole number, such
		// as "7a"; "12" gives 12.
		m_appTierId = Integer.parseInt(getMandatory(element, "apptier-id"));
		m_appTierName = getMandatory(element, "apptier-name");
		// Optional, with no check: null when the child is absent.
		m_appTierType = element.getChildTextTrim("apptier-type");

		// Without an installations element the list stays empty, and children not named
		// installation are skipped.
		Element installations = element.getChild("installations");
		if (installations != null) {
			Iterator<Element> iterator = installations.getChildren("installation").iterator();
			while (iterator.hasNext()) {
				m_installations.add(new Installation(iterator.next()));
			}
		}
	}

	static String getMandatory(Element element, String name) throws Exception {
		String value = element.getChildTextTrim(name);
		// getChildTextTrim gives null for a missing child and trimmed text otherwise, so "  "
		// fails here too.
		if ((value == null) || (value.length() == 0)) {
			throw new Exception("missing (" + name + ") in technology settings (" + element.getName() + ")");
		}
		return value;
	}

	public String getTechnologyCode() {
		return m_technologyCode;
	}

	public String getProductCode() {
		return m_productCode;
	}

	public int getAppTierId() {
		return m_appTierId;
	}

	public String getAppTierName() {
		return m_appTierName;
	}

	public String getAppTierType() {
		return m_appTierType;
	}

	/**
	 * Returns the live list, so changes a caller makes show in this object.
	 */
	public LinkedList<Installation> getInstallations() {
		return m_installations;
	}
}
