package com.sydalia.web.setup.components.types.method;

import com.sydalia.shared.util.collection.Code;

/**
 * HTTP authentication method the collector uses against a protected web server. Methods are
 * listed from the weakest to the strongest.
 */
public abstract class WebServerMethod extends Code implements Comparable<WebServerMethod> {
	private int m_strength;

	protected WebServerMethod(String code, int strength) {
		super(code);
		m_strength = strength;
	}

	public int compareTo(WebServerMethod other) {
		return Integer.compare(m_strength, other.m_strength);
	}

	@Override
	protected String getResourceTextPrefix() {
		return "WEB_SERVER_METHOD_";
	}
}
