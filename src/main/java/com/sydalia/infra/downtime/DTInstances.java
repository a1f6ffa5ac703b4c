/*
 * Lists the instances from the GetInstances query, grouped by technology code, keeping only those
 * the given user may administrate-view. The constructor runs the query once; toXML filters and
 * groups its rows into the technologies map, and makeXMLResult then builds one technology element
 * per code holding one instance element per kept row.
 */
package com.sydalia.infra.downtime;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeInstance;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

import org.jdom.Element;

public class DTInstances
{
	private Element main;
	/**
	 * Maps each technology code to its permitted rows, kept in the order the query returned them.
	 */
	private Hashtable<String,LinkedList<Element>> technologies = new Hashtable<String,LinkedList<Element>>();

	public DTInstances() throws PssInternalException
	{
		main = DTUtils.runQuery("GetInstances",null);
	}

	/***********************************************************************************************
	<instances>
		<technology code='jdbc'>
			<instance id='1' name='instance1' server-name='server1' proxy-alias='proxy1'/>
			<instance id='5' name='instance2' server-name='server1' proxy-alias='proxy1'/>
		</technology>
	</instances>
	***********************************************************************************************/
	public Element toXML(String userId) throws PssInternalException
	{
		Iterator<?> rows = main.getChild("rowset").getChildren("row").iterator();
		while (rows.hasNext())
		{
			Element row = (Element)rows.next();
			processRow(row, userId);
		}
		return makeXMLResult();
	}

	// sort all rows to their technologies
	private void processRow(Element row, String userId) throws PssInternalException
	{
		// Columns are looked up in upper case with underscores, so instance-id is read as
		// INSTANCE_ID.
		String instanceId = row.getChildText(DTUtils.toDBColumn("instance-id"));
		String techId = row.getChildText(DTUtils.toDBColumn("technology-code"));
		UserPermissionsManager user = new UserPermissionsManager(userId);
		// A permission manager is created for each row, and a row whose instance the user may not
		// administrate-view is dropped before grouping.
		if(!user.hasPermission(ResourceTypeInstance.getInstance(), instanceId, new Permission[]{UserPermissionsManager.ADMINISTRATE_VIEW}))
			return;
		LinkedList<Element> rows = technologies.get(techId);
		// The first row of a technology starts a new list; later rows put back the same list.
		if (rows == null)
			rows = new LinkedList<Element>();
		rows.addLast(row);
		technologies.put(techId,rows);
	}

	private Element makeXMLResult()
	{
		Element result = new Element("instances");
		// Technologies appear in Hashtable key order, which need not match query order, while
		// instances within one keep query order.
		Iterator<String> technologiesIterator = technologies.keySet().iterator();
		while (technologiesIterator.hasNext())
		{
			String technology = technologiesIterator.next();
			addTechnologyData(result,technology);
		}
		return result;
	}

	private void addTechnologyData(Element result, String technology)
	{
		Element technologyElement = new Element("technology");
		technologyElement.setAttribute("code",technology);
		Iterator<?> rowsIterator = technologies.get(technology).iterator();
		while (rowsIterator.hasNext())
		{
			Element row = (Element)rowsIterator.next();
			addInstanceData(technologyElement,row);
		}
		result.addContent(technologyElement);
	}

	private void addInstanceData(Element result, Element row)
	{
		// Each column of the row becomes an attribute of the instance element.
		String instanceId = row.getChildText(DTUtils.toDBColumn("instance-id"));
		String instanceName = row.getChildText(DTUtils.toDBColumn("instance-name"));
		String serverName = row.getChildText(DTUtils.toDBColumn("server-name"));
		String proxy = row.getChildText(DTUtils.toDBColumn("proxy-alias"));
		Element instance = new Element("instance");
		instance.setAttribute("id",instanceId);
		instance.setAttribute("name",instanceName);
		instance.setAttribute("server-name",serverName);
		instance.setAttribute("proxy-alias",proxy);
		result.addContent(instance);
	}
}
