/*
 * Groups the instances a user may view under monitor-view permission by technology, and renders
 * the technology list as XML rows sorted for the user's language. The constructor walks the user's
 * tree once and files each instance under the technology produced for its code. After that,
 * getTechnology looks up one group, whose instances Technology renders.
 */
package com.sydalia.infra.sitemap.core;

import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.infra.tree.core.I3Instance;
import com.sydalia.infra.tree.core.InterfaceTreeObject;
import com.sydalia.infra.tree.core.TreeNodeRoot;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.collection.CodeResourceComparator;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.ui.UiLanguage;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;

import org.jdom.Element;

public class Technologies 
{
	/**
	 * One Technology per code; only codes with at least one visible instance are present.
	 */
	private HashMap<TechnologyCode, Technology>	m_technologies = new HashMap<TechnologyCode, Technology> ();

	public Technologies (String userId, UiLanguage language) throws PssInternalException
	{
		TreeNodeRoot root = new TreeNodeRoot (userId, language, UserPermissionsManager.MONITOR_VIEW);

		for (InterfaceTreeObject treeObject : root.getObjects())
		{
			// Every tree object is cast to I3Instance, so any other type stops construction with a
			// ClassCastException.
			I3Instance i3Object = (I3Instance)treeObject;
			add (i3Object);
		}
	}
	
	private void add (I3Instance instance) throws PssInternalException
	{
		TechnologyCode technologyCode = RegisteredProducts.getInstance().produceTechnology(instance.getTechnologyCode());
		
		Technology technology = m_technologies.get(technologyCode);
		if (technology == null)
		{
			// The group is created the first time its code is seen, and later instances are
			// appended to it.
			technology = new Technology (technologyCode);
			m_technologies.put (technologyCode, technology);
		}
		technology.add (instance);
	}

	public Element getTechnologies (UiLanguage language) throws PssInternalException
	{		
		Element technologies = new Element ("rowset");
		LinkedList<TechnologyCode> sorted = new LinkedList<TechnologyCode>();
		sorted.addAll(m_technologies.keySet());
		
		// Sort the technology codes.
		Collections.sort(sorted, new CodeResourceComparator(language));
		
		for (TechnologyCode technologyCode : sorted)
		{
			Technology technology = m_technologies.get(technologyCode);
			technologies.addContent (technology.getTechnology(language));
		}		

		return technologies;
	}
	
	public Technology getTechnology(String code) throws PssInternalException
	{
		TechnologyCode technologyCode = RegisteredProducts.getInstance().produceTechnology(code);
		// Returns null when the user has no visible instance of that technology.
		return m_technologies.get(technologyCode);
	}
}
