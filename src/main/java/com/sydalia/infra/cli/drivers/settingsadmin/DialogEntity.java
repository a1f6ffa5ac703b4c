/*
 * Base for a dialog's settings entity. It holds a name, a proxy id, a last-update text and a list
 * of rules of type T, all set through plain setters.
 */
package com.sydalia.infra.cli.drivers.settingsadmin;

import com.sydalia.shared.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class DialogEntity <T extends DialogEntityRule>
{
	private String m_name;
	private int m_proxyId;
	private String m_lastUpdate;
	private List<T> m_dialogEntityRules = new ArrayList<>();
	
	public static final String NAME = "name";
	
	public String getName() 
	{
		return m_name;
	}

	public void setName(String name) 
	{
		// Single quotes become backquotes, so "it's" is stored as "it`s". The name must not be
		// null, because indexOf is called on it.
		if (name.indexOf("'") != -1)
		{
			name = StringUtil.findAndReplace(name, "'", "`");
		}
		m_name = name;
	}

	public int getProxy() 
	{
		return m_proxyId;
	}

	public void setProxy(int proxyId) 
	{
		m_proxyId = proxyId;
	}

	public List<T> getDialogEntityRules()
	{
		// Returns the held list itself, so callers who add to it change this entity.
		return m_dialogEntityRules;
	}

	public void setDialogEntityRules(List<T> dialogEntityRules)
	{
		m_dialogEntityRules = dialogEntityRules;
	}

	public String getLastUpdate() 
	{
		return m_lastUpdate;
	}

	public void setLastUpdate(String update) 
	{
		m_lastUpdate = update;
	}
	
}
