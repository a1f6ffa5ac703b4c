/*
 * Groups child filters under one element type. init builds one child per XML child element through
 * FactoryUpdateFilter and passes each the same update id. toXml writes each child back under the
 * given root. Subclasses supply the type name and decide how the children's servers combine.
 */
package com.sydalia.infra.update.core.filter;

import com.sydalia.infra.update.core.UpdateId;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;

public abstract class UpdateFilterContainer extends UpdateFilter {
	protected List<UpdateFilter> m_filters = new LinkedList<UpdateFilter>();
	
	protected abstract String getType();
	
	@Override
	public void init(UpdateId updateId, Element filterElement) throws PssInternalException {
		super.init(updateId, filterElement);
		
		for (Object child : filterElement.getChildren()) {
			Element childXml = (Element) child;
			UpdateFilter filter = FactoryUpdateFilter.produceFromFilter(getUpdateId(), childXml);
			m_filters.add(filter);
		}
	}
	
	public void add(UpdateFilter filter) {
		m_filters.add(filter);
	}
	
	public Element toXml(String root) throws PssInternalException {
		Element result = new Element(root);
		for (UpdateFilter filter : m_filters)
			result.addContent(filter.toXml());
		
		return result;
	}
	
	public List<UpdateFilter> getFilters() {
		return m_filters;
	}
	
	@Override
	public String toString() {
		// A single child is shown as itself, with no type header.
		if (m_filters.size() == 1)
			return m_filters.get(0).toString();
		
		try {
			StringBuilder result = new StringBuilder(getType() + "\n");
			for (UpdateFilter filter : m_filters) {
				String filterString = filter.toString();
				// Each line of a child's text is indented by two spaces under the type header. If
				// any step fails, the result falls back to the default Object text.
				result.append(new EnhancedString(filterString).appendLinesPrefix("  "));
			}
			
			return result.toString();
		} catch (Exception e) {
			return super.toString();
		}
	}
	
}
