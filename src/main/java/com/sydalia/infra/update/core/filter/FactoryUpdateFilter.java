/*
 * Turns the filter XML of an update manifest into an UpdateFilter: produceFromManifest finds the
 * root filter element, and produceFromFilter picks the filter class from an element's name and
 * hands the element to init.
 */
package com.sydalia.infra.update.core.filter;

import com.sydalia.infra.update.core.UpdateId;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

import org.jdom.Element;

/**
 * Builds update filters from manifest XML; the element name is the filter type.
 */
public class FactoryUpdateFilter {
	/**
	 * The manifest must hold a filter element.
	 */
	public static UpdateFilter produceFromManifest(UpdateId updateId, Element manifest) throws PssInternalException {
		// Only a direct child named filter is looked up; a filter element nested deeper is not
		// found, and the update id is used only in the error text.
		Element filterElement = manifest.getChild(UpdateFilterRoot.TYPE_ROOT);
		if (filterElement == null)
			throw new InfraException(null, "update filter missing for update " + updateId);
		return produceFromFilter(updateId, filterElement);
	}

	public static UpdateFilter produceFromFilter(UpdateId updateId, Element filterElement) throws PssInternalException {
		String type = filterElement.getName();
		UpdateFilter filter;
		// Names are compared exactly and case-sensitively; any other name throws before a filter
		// object is made.
		if (type.equals(UpdateFilterRoot.TYPE_ROOT))
			filter = new UpdateFilterRoot();
		else if (type.equals(UpdateFilterUnion.TYPE_UNION))
			filter = new UpdateFilterUnion();
		else if (type.equals(UpdateFilterAgent.TYPE_AGENT))
			filter = new UpdateFilterAgent();
		else if (type.equals(UpdateFilterOs.TYPE_OS))
			filter = new UpdateFilterOs();
		else if (type.equals(UpdateFilterQueryFree.TYPE_QUERY_FREE))
			filter = new UpdateFilterQueryFree();
		else if (type.equals(UpdateFilterQueryPredefined.TYPE_QUERY_PREDEFINED))
			filter = new UpdateFilterQueryPredefined();
		else
			throw new InfraException(null, "unknown update filter type: " + type);
		// Filters are built with no arguments, so init with the update id and element must run
		// before the filter is returned or used.
		filter.init(updateId, filterElement);
		return filter;
	}
}
