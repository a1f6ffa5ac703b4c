/*
 * Reads the two codes of one installation element through Technology.getMandatory, so a missing or
 * blank code stops construction with an exception.
 */
package com.sydalia.infra.generator;

import org.jdom.Element;

/**
 * One installation that the generator adds to every instance of a technology:
 * &lt;installation&gt;&lt;product-code&gt;..&lt;/product-code&gt;&lt;installation-code&gt;..&lt;/installation-code&gt;&lt;/installation&gt;
 */
public class Installation {

	private String m_productCode;
	private String m_installationCode;

	/**
	 * Both children are trimmed before the check, so a value of only spaces counts as missing.
	 */
	public Installation(Element element) throws Exception {
		m_productCode = Technology.getMandatory(element, "product-code");
		m_installationCode = Technology.getMandatory(element, "installation-code");
	}

	public String getProductCode() {
		return m_productCode;
	}

	public String getInstallationCode() {
		return m_installationCode;
	}
}
