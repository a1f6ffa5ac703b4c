package com.sydalia.shared.util.roles.core.login;

import org.jdom.Element;

/**
 * One instance row of an external-login answer (INSTANCE_ID, TECHNOLOGY_CODE, ...). The key is
 * the instance id.
 */
public class LoginInstance {
	private Element m_instance;

	public LoginInstance(Element instance) {
		m_instance = instance;
	}

	public String getKey() {
		return m_instance.getChildTextTrim("INSTANCE_ID");
	}

	/**
	 * Technology codes compare without regard to case.
	 */
	public boolean technology(String technologyCode) {
		String code = m_instance.getChildTextTrim("TECHNOLOGY_CODE");
		return code != null && code.equalsIgnoreCase(technologyCode);
	}
}
