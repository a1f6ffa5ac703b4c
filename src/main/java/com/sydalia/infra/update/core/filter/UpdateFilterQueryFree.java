/*
 * Filters servers with SQL text taken from the filter element's body and run as a free query.
 */
package com.sydalia.infra.update.core.filter;

import com.sydalia.infra.update.core.UpdateId;
import com.sydalia.shared.util.dbms.I3DbFreeQuery;
import com.sydalia.shared.util.dbms.I3DbResultSetQuery;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

import org.jdom.Element;

public class UpdateFilterQueryFree extends UpdateFilterQuery {
	private String m_sql;
	public static final String TYPE_QUERY_FREE = "query-free";
	
	@Override
	public void init(UpdateId updateId, Element filterElement) throws PssInternalException {
		super.init(updateId, filterElement);
		// getText returns the element's text content, which may include surrounding whitespace.
		m_sql = filterElement.getText();
	}
	
	@Override
	protected I3DbResultSetQuery getQuery() throws PssInternalException {
		// Trimming happens only here, so toXml and toString show the raw body until a query has
		// been built.
		if (m_sql != null)
			m_sql = m_sql.trim();
		
		// SQL text that is missing or blank after trimming throws InfraException rather than
		// running a query.
		if (new EnhancedString(m_sql).isEmptyOrNull())
			throw new InfraException(null, "missing sql text");
		
		I3DbFreeQuery query = new I3DbFreeQuery(m_sql);
		return query;
	}
	
	@Override
	public Element toXml() throws PssInternalException {
		Element result = new Element(TYPE_QUERY_FREE);
		result.setText(m_sql);
		return result;
	}
	
	@Override
	public String toString() {
		return "query " + m_sql;
	}
}
