/*
 * A container filter whose result joins the servers chosen by each of its child filters.
 */
package com.sydalia.infra.update.core.filter;

import com.sydalia.infra.db.DbServers;
import com.sydalia.shared.exception.PssInternalException;

import org.jdom.Element;

/**
 * Servers chosen by any of the child filters.
 */
public class UpdateFilterUnion extends UpdateFilterContainer {
	public static final String TYPE_UNION = "union";

	@Override
	protected String getType() {
		return TYPE_UNION;
	}

	@Override
	protected DbServers getServersFilter(boolean onlyMandatory) throws PssInternalException {
		DbServers result = new DbServers();
		// Each child is asked with the same onlyMandatory flag; with no child filter the result
		// stays empty.
		for (UpdateFilter filter : m_filters)
			result.addIfNotExist(filter.getServersFilter(onlyMandatory));
		return result;
	}

	@Override
	public Element toXml() throws PssInternalException {
		return toXml(TYPE_UNION);
	}
}
