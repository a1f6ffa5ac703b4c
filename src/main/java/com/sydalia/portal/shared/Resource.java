package com.sydalia.portal.shared;

import java.util.ResourceBundle;

/**
 * The texts of a web application (column captions, icon legend descriptions), looked up by key
 * in the resource bundle the application hands in.
 */
public class Resource
{
	private ResourceBundle m_bundle;

	public Resource(ResourceBundle bundle)
	{
		m_bundle = bundle;
	}

	/**
	 * @return the text of the key, or the key itself when the bundle has no such key
	 */
	public String get(String key)
	{
		if (key != null && m_bundle.containsKey(key))
			return m_bundle.getString(key);
		return key;
	}
}
