/*
 * Holds a set of update ids that can be built from arguments, from a delimited "nice" string or
 * from an XML child element. It can be written back as a nice string, as a quoted list for an SQL
 * IN clause, or as XML.
 */
package com.sydalia.infra.update.core;

import com.sydalia.shared.util.collection.EnhancedSet;
import com.sydalia.shared.exception.PssInternalException;

import java.util.HashSet;

import org.jdom.Element;

@SuppressWarnings("serial")
public class UpdatesIds extends HashSet<UpdateId>
{
	private final static String UPDATES = "updates";
	private final static String UPDATE = "update";

	public UpdatesIds(UpdateId... updateIds)
	{
		for (UpdateId updateId : updateIds)
			add(updateId);
	}

	public UpdatesIds(String niceList) throws PssInternalException
	{
		for (String niceListItem : EnhancedSet.fromNiceString(niceList))
			add(new UpdateId(niceListItem));
	}

	public UpdatesIds(Element xml) throws PssInternalException
	{
		this(xml, UPDATES);
	}

	public UpdatesIds(Element xml, String tag) throws PssInternalException
	{
		// A missing tag leaves the set empty instead of failing.
		Element updatesXml = xml.getChild(tag);
		if (updatesXml == null)
			return;

		for (Object object : updatesXml.getChildren())
		{
			// Every child element is read as an update id, whatever its tag name.
			Element updateXml = (Element) object;
			add(new UpdateId(updateXml.getText()));
		}
	}

	public boolean contains(Update update)
	{
		return contains(update.getId());
	}

	@Override
	public String toString()
	{
		return new EnhancedSet<UpdateId>(this).toNiceString();
	}

	public String getListForInSql()
	{
		// For example, ids A and B become "'A', 'B'".
		return "'" + new EnhancedSet<UpdateId>(this).toNiceString("', '") + "'";
	}

	public Element toXml() throws PssInternalException
	{
		return toXml(UPDATES, UPDATE);
	}

	public Element toXml(String upperTag, String tag) throws PssInternalException
	{
		Element result = new Element(upperTag);

		for (UpdateId updateId : this)
			result.addContent(updateId.toXml(tag));

		return result;
	}

	public void renameAll(UpdateId oldUpdateId, UpdateId newUpdateId) throws PssInternalException
	{
		// When the old id is absent nothing changes, and the new id is not added either.
		if (contains(oldUpdateId) == false)
			return;

		remove(oldUpdateId);
		add(newUpdateId);
	}
}
