package com.sydalia.infra.tree.core;

import com.sydalia.infra.parameters.list.ObjectWithParametersList;
import com.sydalia.shared.exception.PssInternalException;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;

import org.jdom.Element;

/**
 * Represents a list of TreeObjects for printing.
 * 
 * @see InterfaceTreeObject
 */
public class TreeObjects<Type extends InterfaceTreeObject> extends LinkedList<Type>
{

	/**
	 * Prints the list of tree objects to the desired output stream
	 * 
	 * @param request - the request element that includes data from the variable definition view.
	 * @param output - the output stream that the data will be printed into.
	 * @throws PssInternalException 
	 * 
	 * @see I3Objects#printList()
	 */
	public void print(Element request, PrintStream output) throws PssInternalException
	{
		// The objects are copied into an ObjectWithParametersList to reuse its list and filter
		// request handling.
		ObjectWithParametersList<InterfaceTreeObject> list = new ObjectWithParametersList<InterfaceTreeObject>();
		
		list.addAll(this);
		// TODO: temp solution, we print the list in advanced way only if it's needed for this view
		LinkedList<String> complexItems = new LinkedList<String>();
		// These two columns are named as complex items for handleListOrFilterRequest; all other
		// columns are handled without that treatment.
		complexItems.add("ENVIRONMENTS_LINKS");
		complexItems.add("INSTANCES");
		list.handleListOrFilterRequest(request, output, null, null, complexItems, null);
	}
		
	/**
	 * Keeps only the objects whose field, a comma separated list, holds the value.
	 */
	public void filterByField(String fieldName, Object value) throws PssInternalException
	{
		String wanted = String.valueOf(value);
		Iterator<Type> objects = iterator();
		while (objects.hasNext())
		{
			String field = objects.next().getParameters(null).getParameterValue(fieldName, false);
			if (field == null || !Arrays.asList(field.split("\\s*,\\s*")).contains(wanted))
				objects.remove();
		}
	}
}
