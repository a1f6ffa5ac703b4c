package com.sydalia.shared.util.authentication;

import org.jdom.Element;

/**
 * A user whose name and password the i3 FocalPoint accepted, with the login answer it sent.
 */
public class I3AuthenticatedUser {
	private String  m_userName;
	private Element m_loginData;

	public I3AuthenticatedUser(String userName) {
		m_userName = userName;
	}

	public String getUserName() {
		return m_userName;
	}

	public Element getLoginData() {
		return m_loginData;
	}

	public void setLoginData(Element loginData) {
		m_loginData = loginData;
	}
}
