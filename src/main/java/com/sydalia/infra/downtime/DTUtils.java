package com.sydalia.infra.downtime;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.retriever.RetrieverException;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.string.EnhancedString;

import java.util.Iterator;

import org.jdom.Element;

/********************************************************************************
this class has a set of static utility functions for the downtime managment.
********************************************************************************/
public class DTUtils
{
	/****************************************************************************
	extracts a data element of type string from an xml structure (sub elements)
	****************************************************************************/
	public static String getSubElementString(Element main, String name) throws PssInternalException
	{
		// getChildText returns null only when the child is missing. An empty element passes as "",
		// and number parsing of "" then fails.
		String sub = main.getChildText(name);
		if (sub == null)
			throw new InfraException(null,name + " element missing");
		return sub;
	}

	/****************************************************************************
	extracts a data element of type integer from an xml structure (sub elements)
	****************************************************************************/
	public static int getSubElementInteger(Element main, String name) throws PssInternalException
	{
		// new Integer throws NumberFormatException, not PssInternalException, for empty or
		// non-numeric text.
		String result = getSubElementString(main,name);
		return new Integer(result);
	}

	/****************************************************************************
	extracts a data element of type boolean from an xml structure (sub elements)
	****************************************************************************/
	public static boolean getSubElementBoolean(Element main, String name) throws PssInternalException
	{
		// Gives true only for "true" in any case. Any other text, empty included, gives false with
		// no error.
		String result = getSubElementString(main,name);
		return new Boolean(result);
	}

	/****************************************************************************
	extracts a data element of type DTTime from an xml structure (sub elements)
	****************************************************************************/
	public static DTTime getSubElementDTTime(Element main, String name) throws PssInternalException
	{
		String result = getSubElementString(main,name);
		return new DTTime(result);
	}

	/****************************************************************************
	extracts a data element of type DTHour from an xml structure (sub elements)
	****************************************************************************/
	public static DTHour getSubElementDTHour(Element main, String name) throws PssInternalException
	{
		String result = getSubElementString(main,name);
		return new DTHour(result);
	}

	/****************************************************************************
	extracts a data element of type DTWeekDay from an xml structure (sub elements)
	****************************************************************************/
	public static DTWeekDay getSubElementDTWeekDay(Element main, String name) throws PssInternalException
	{
		String result = getSubElementString(main,name);
		return new DTWeekDay(result);
	}

	/***************************************************************************
	runs the query, and verifies that no errors occured during query run.
	returns the result element of the query.
	***************************************************************************/
	public static Element runQuery(String queryName, Parameters parms) throws PssInternalException
	{return I3DbQuery.runAndCheck(queryName,"in_downtime.xml",parms);}

	/**************************************************************************
	returns true for null values coming from database which will be 
	represented as empty tags
	**************************************************************************/
	public static boolean isDBNull(String value)
	{
		// null, "" and "null" in any case all count as database null, so a stored string "NULL"
		// reads as null too.
		if (value == null)
			return true;
		if (value.length() == 0)
			return true;
		if (value.equalsIgnoreCase("null"))
			return true;
		return false;
	}

	/**
	 * For query parameter names: "start-time" becomes "start_time", with case kept.
	 */
	public static String toDBName(String name)
	{
		return name.replace('-','_');
	}

	/**
	 * For reading result columns: "instance-id" becomes "INSTANCE_ID".
	 */
	public static String toDBColumn(String name)
	{
		String ret = name.replace('-','_');
		return EnhancedString.upper(ret);
	}

	/********************************************************************
	ths function converts database name to xml name. in db map the names
	are upper case and sepeared by underscore, but in xml names are lower
	case and seperated by dash.
	********************************************************************/
	private static String convertElementName(String name)
	{
		// Inverse of toDBColumn: "START_TIME" becomes "start-time".
		String ret = EnhancedString.lower(name);
		ret = ret.replace('_','-');
		return ret;
	}

	/*******************************************************************************
	for comming data from database, this functions clones the xml data and changes
	the database column names ('-' instead of '_', and lower case') to xml names.
	*******************************************************************************/
	public static Element convertDBData(Element row)
	{
		// Builds a new element rather than changing the row. Only each direct child's text is
		// copied; attributes and deeper elements are dropped.
		Element data = new Element(convertElementName(row.getName()));
		Iterator<?> children = row.getChildren().iterator();
		while (children.hasNext())
		{
			Element child = (Element)children.next();
			String newName = convertElementName(child.getName());
			data.addContent(new Element(newName).setText(child.getText()));
		}
		return data;
	}

	/**
	 * Wraps RetrieverException so callers deal only with PssInternalException.
	 */
	public static String getRowColumn(Element result, String name) throws PssInternalException
	{
		try
		{
			return I3DbQuery.getRowColumn(result,name);
		}
		catch (RetrieverException e)
		{throw new InfraException(e,"cannot get row column");}
	}
}
