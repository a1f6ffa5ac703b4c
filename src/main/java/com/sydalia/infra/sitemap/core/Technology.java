package com.sydalia.infra.sitemap.core;

import com.sydalia.infra.parameters.list.ObjectWithParametersFieldGetter;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.infra.tree.core.I3Instance;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.collection.ListElementCompare;
import com.sydalia.shared.util.ui.UiLanguage;

import java.util.Collections;
import java.util.LinkedList;

import org.jdom.Element;

/**
 * Holds one technology code and the instances filed under it, kept in insertion order. It renders
 * the technology as an XML row (code plus localized name) and its instances as a rowset sorted by
 * instance name.
 */
public class Technology 
{
	private TechnologyCode m_code;
	private LinkedList<I3Instance> m_instances = new LinkedList<I3Instance> ();

	public Technology (TechnologyCode technologyCode) throws PssInternalException
	{
		m_code = technologyCode;
	}
	
	public void add (I3Instance instance)
	{
		m_instances.add (instance);
	}

	public Element getTechnology (UiLanguage language) throws PssInternalException
	{
		Element technology = new Element ("row");
		technology.addContent(new Element("TECHNOLOGY_CODE").setText(m_code.getCode()));
		// The localized name comes from getResourceTextSafe for the given language.
		technology.addContent(new Element ("TECHNOLOGY_NAME").setText(m_code.getResourceTextSafe(language)));
		
		return technology;
	}

	public static String getTechnologyCode (Element request)
	{
		// Returns null when the request has no TECHNOLOGY_CODE child.
		return request.getChildText("TECHNOLOGY_CODE");
	}

	public Element getInstances (UiLanguage language) throws PssInternalException
	{
		Element technology = new Element ("rowset");

		// A copy is sorted so that m_instances keeps insertion order between calls.
		LinkedList<I3Instance> sorted = new LinkedList<I3Instance>();
		sorted.addAll(m_instances);

		// Sort the instances by name.
		ListElementCompare<I3Instance> instanceComperator = new ListElementCompare<I3Instance>(new ObjectWithParametersFieldGetter(null), "INSTANCE_NAME", true, false);
		Collections.sort(sorted, instanceComperator);

		for (I3Instance instance : sorted)
		{
			// Each instance renders itself as one row element.
			technology.addContent (instance.toXml("row"));
		}

		return technology;
	}
}
