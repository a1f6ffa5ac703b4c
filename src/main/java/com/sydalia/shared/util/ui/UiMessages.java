/*
 * Holds an ordered list of UiMessage objects built in code or parsed from XML, and renders them as
 * XML, joined text, a print stream or a string. The XML constructor and toXml take the same list
 * and line element names, so a list written out can be read back with the same titles.
 */
package com.sydalia.shared.util.ui;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

import java.io.PrintStream;
import java.util.LinkedList;

import org.jdom.Element;

public class UiMessages
{
	private static final String ELEMENT_NAME = "resources";
	private LinkedList<UiMessage> m_messages;
	
	public UiMessages()
	{
		m_messages = new LinkedList<UiMessage>();
	}
	
	/**
	 * With isContainer the list is the child named listTitle, or "resources" by default; otherwise
	 * xml itself is the list. Each child named lineTitle, by default "resource", becomes one
	 * message.
	 */
	public UiMessages(Element xml, boolean isContainer, String listTitle, String lineTitle) throws PssInternalException
	{
		m_messages = new LinkedList<UiMessage>();
		
		Element data;
		
		if (isContainer)
		{
			if (listTitle != null)
			{
				data = xml.getChild(listTitle);
			}
			else
			{
				data = xml.getChild(ELEMENT_NAME);
			}
		}
		else
		{
			data = xml;
		}
		
		if (lineTitle == null)
		{
			lineTitle = "resource";
		}
		for (Object object : data.getChildren(lineTitle))
		{
			Element parameter = (Element)object;
			this.add(new UiMessage(parameter, false, lineTitle));
		}
	}
	
	public void add(UiMessage m) throws PssInternalException
	{
		if (m == null)
		{
			throw new InfraException(null, "message is null");
		}
		
		m_messages.add(m);
	}
	
	public void add(UiMessages messages) throws PssInternalException
	{
		if (messages == null)
		{
			return;
		}
		
		for (UiMessage m : messages.m_messages)
		{
			this.add(m);
		}
	}
	
	public int size()
	{
		return m_messages.size();
	}
	
	public Element toXml()
	{
		return this.toXml(ELEMENT_NAME, null);
	}
	
	public Element toXml(String listTitle, String lineTitle)
	{
		Element main = new Element(listTitle);
		
		for (UiMessage notification : m_messages)
		{
			Element notificationXml = notification.toXml(lineTitle);
			main.addContent(notificationXml);
		}
		
		return main;
	}
	

	public String getText(UiLanguage uiLanguage, boolean isHtml) throws PssInternalException
	{
		String result = "";

		for (UiMessage notification : m_messages)
		{
			// Every message, including the last, is followed by a separator, so a non-empty result
			// ends with one.
			result += notification.getText(uiLanguage, isHtml) + UiMessage.getSeparator(isHtml);
		}
		
		return result;
	}
	
	public void print(PrintStream out)
	{
		for (UiMessage m : m_messages)
		{
			m.print(out);
			out.print(UiMessage.getSeparator(false));
		}
	}

	@Override
	public String toString()
	{
		String result = "";
		for (UiMessage m : m_messages)
		{
			if (result.length() > 0)
				result += "\n";
			result += m.toString();
		}
		return result;
	}

	/**
	 * Returns the live list, so changes by the caller bypass the null check in add.
	 */
	public LinkedList<UiMessage> getMessages()
	{
		return m_messages;
	}

	public void addIfNotExist(UiMessage message) throws PssInternalException
	{
		// Duplicates are judged by UiMessage equality through contains.
		if (m_messages.contains(message))
			return;
		
		this.add(message);
	}
}
