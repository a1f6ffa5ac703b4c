/*
 * Implements SupportMatrixDAO without reading any data: each method ignores its arguments and
 * returns a fixed value.
 */
package com.sydalia.autodiscovery.supportMatrix;

import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.gui.discoverServers.topology.tree.I3Settings;
import com.sydalia.autodiscovery.topology.Instance;
import com.sydalia.autodiscovery.topology.Server;
import com.sydalia.autodiscovery.topology.dao.ADDBContext;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class SupportMatrixDAOStub implements SupportMatrixDAO {

	@Override
	public Set<I3Product> getBASupportStatus(Server server)
			throws ADException {
		// Returns null rather than an empty set, as do the other set, list, timestamp and settings
		// queries here, so any result must be null-checked before use.
		return null;
	}

	@Override
	public List<String> getI3Versions() throws ADException {
		return null;
	}

	@Override
	public Timestamp getLastUpdateTime() throws ADException {
		return null;
	}

	@Override
	public Set<I3Product> getProductSupportStatus(Server server,
			Technology technology, I3Product i3Product)
			throws ADException {
		return null;
	}

	@Override
	public I3Settings getServerI3Settings(Server server) {
		return null;
	}

	@Override
	public Set<I3Product> getProductSupportStatus(Server server,
			Technology technology) throws ADException {
		return null;
	}

    @Override
    public List<String[]> getI3ProductsInstanceSupportMatrix(
            ADDBContext context, Instance instance) throws ADException {
        // This is the only method that returns a non-null result: a new, empty, mutable list, so
        // callers can iterate it without a null check.
        return new ArrayList<String[]>();
    }

}
