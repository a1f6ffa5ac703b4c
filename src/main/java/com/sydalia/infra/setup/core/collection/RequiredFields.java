/*
 * Keeps an ordered list of field names, which may repeat, and answers membership questions about
 * it. setRequiredFields replaces the list with the child element names under a request's
 * required-response-elements child, and the add methods append. containsAll and containsPartial
 * compare this list with another instance's list.
 */
package com.sydalia.infra.setup.core.collection;

import java.util.Iterator;
import java.util.LinkedList;

import org.jdom.Element;

public class RequiredFields
{
	private LinkedList<String> m_requiredFields;
	public static final String REQUIRED_RESPONSE_FIELDS = "required-response-elements";

	public RequiredFields()
	{
		super();
		m_requiredFields = new LinkedList<String>();
	}

	public RequiredFields(String field)
	{
		this();
		addRequiredField(field);
	}

	public void setRequiredFields(Element request)
	{
		// Clears first, so a request without the list element leaves this empty instead of keeping
		// earlier names.
		m_requiredFields.clear();
		Element list = request.getChild(REQUIRED_RESPONSE_FIELDS);
		if (list == null)
			return;
		Iterator<?> it = list.getChildren().iterator();
		while (it.hasNext())
		{
			Element element = (Element)it.next();
			String name = element.getName();
			m_requiredFields.add(name);
		}
	}

	public void addRequiredField(String field)
	{
		m_requiredFields.addLast(field);
	}

	public void addRequiredFields(LinkedList<String> fields)
	{
		m_requiredFields.addAll(fields);
	}

	public boolean isFieldRequired(String field)
	{
		return m_requiredFields.contains(field);
	}
	
	/**
	 * Checks every name in the other list; an empty other list yields true.
	 */
	public boolean containsAll(RequiredFields otherFields)
	{
		Iterator<String> it = otherFields.m_requiredFields.iterator();
		while (it.hasNext())
		{
			String field = it.next();
			if (!m_requiredFields.contains(field))
				return false;
		}
		return true;
	}
	
	/**
	 * Returns true on the first shared name; an empty other list yields false.
	 */
	public boolean containsPartial(RequiredFields otherFields)
	{
		Iterator<String> it = otherFields.m_requiredFields.iterator();
		while (it.hasNext())
		{
			String field = it.next();
			if (m_requiredFields.contains(field))
				return true;
		}
		return false;
	}
}
