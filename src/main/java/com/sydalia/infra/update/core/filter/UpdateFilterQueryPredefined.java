/*
 * Filters servers with a named query read from a given file. Both the name and the file are
 * required attributes of the filter element, and toXml writes them back unchanged.
 */
package com.sydalia.infra.update.core.filter;

import com.sydalia.infra.update.core.UpdateId;
import com.sydalia.shared.util.dbms.I3DbResultSetQuery;
import com.sydalia.shared.exception.PssInternalException;

import org.jdom.Element;

public class UpdateFilterQueryPredefined extends UpdateFilterQuery {
	public static final String TYPE_QUERY_PREDEFINED = "query-predefined";
	private static final String FILE = "file";
	private static final String NAME = "name";
	
	private String m_queryName;
	private String m_queryFile;
	
	@Override
	public void init(UpdateId updateId, Element filterElement) throws PssInternalException {
		super.init(updateId, filterElement);
		// If either attribute is missing, init throws, so both fields are non-null after a
		// successful init.
		m_queryName = getFilterElementData(filterElement, NAME, true);
		m_queryFile = getFilterElementData(filterElement, FILE, true);
	}
	
	@Override
	protected I3DbResultSetQuery getQuery() throws PssInternalException {
		// A new query object is built on each call, because UpdateFilterQuery frees the query
		// after reading it.
		return new I3DbResultSetQuery(m_queryName, m_queryFile);
	}
	
	@Override
	public Element toXml() throws PssInternalException {
		Element result = new Element(TYPE_QUERY_PREDEFINED);
		result.setAttribute(NAME, m_queryName);
		result.setAttribute(FILE, m_queryFile);
		return result;
	}
	
	@Override
	public String toString() {
		// The text shows the file first and then the name, for example query F N.
		return "query " + m_queryFile + " " + m_queryName;
	}
}
