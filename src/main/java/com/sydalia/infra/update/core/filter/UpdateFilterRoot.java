package com.sydalia.infra.update.core.filter;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbServers;
import com.sydalia.shared.exception.PssInternalException;

import org.jdom.Element;

/**
 * The filter element of a manifest: the servers chosen by every one of its child filters. With no
 * child filter no server is chosen.
 */
public class UpdateFilterRoot extends UpdateFilterContainer {
	public static final String TYPE_ROOT = "filter";

	@Override
	protected String getType() {
		return TYPE_ROOT;
	}

	@Override
	protected DbServers getServersFilter(boolean onlyMandatory) throws PssInternalException {
		DbServers result = new DbServers();
		if (m_filters.isEmpty())
			return result;
		result.addIfNotExist(m_filters.get(0).getServersFilter(onlyMandatory));
		for (UpdateFilter filter : m_filters.subList(1, m_filters.size())) {
			DbServers chosen = filter.getServersFilter(onlyMandatory);
			DbServers kept = new DbServers();
			for (DbServer server : result) {
				if (chosen.contains(server))
					kept.add(server);
			}
			result = kept;
		}
		return result;
	}

	@Override
	public Element toXml() throws PssInternalException {
		return toXml(TYPE_ROOT);
	}
}
