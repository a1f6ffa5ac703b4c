/*
 * Loads every location definition, location rule and proxy once when constructed and keeps them as
 * a snapshot for a locations import. It exposes the existing location names and all proxies. It
 * finds the stored rules that would clash with a new IP range on a given proxy. A rule clashes
 * when its IP range overlaps the new one and its location's proxy matches.
 */
package com.sydalia.infra.cli.drivers.settingsadmin.locations;

import com.sydalia.infra.db.DbLocationDefinition;
import com.sydalia.infra.db.DbLocationDefinitions;
import com.sydalia.infra.db.DbLocationRule;
import com.sydalia.infra.db.DbLocationRules;
import com.sydalia.infra.db.DbProxies;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

import java.util.HashMap;
import java.util.HashSet;

public class ImportLocationsData {
	/**
	 * Field initializers run before the constructor body, so proxies and rules load alongside the
	 * definitions; none are reloaded later.
	 */
	private DbProxies	m_proxies		= DbProxies.loadAll(true);
	private DbLocationRules	m_rules			= DbLocationRules.loadAll();
	private HashSet<String>	m_allLocationsNames;
	/**
	 * Keyed by definition id so each rule can be resolved to its location's proxy.
	 */
	private HashMap<Integer, DbLocationDefinition>	m_locations;
	
	public ImportLocationsData() throws PssInternalException {
		m_allLocationsNames = new HashSet<String>();
		m_locations = new HashMap<Integer, DbLocationDefinition>();
		DbLocationDefinitions locationDefinitions = DbLocationDefinitions.loadAll();
		for(DbLocationDefinition existing : locationDefinitions.getList()) {
			m_allLocationsNames.add(existing.getName());
			m_locations.put(existing.getId(), existing);
		}
	}

	/**
	 * Returns the set itself, not a copy.
	 */
	public HashSet<String> getLocationsNames() {
		return m_allLocationsNames;
	}

	public DbProxies getAllProxies() {
		return m_proxies;
	}

	/**
	 * For example, a rule overlapping start..end whose location has proxy 5 is returned for
	 * proxyId 5 or -1, not for 3.
	 */
	public DbLocationRules getConflictingLocationRules(int proxyId, long start, long end) throws PssInternalException {
		DbLocationRules rules = new DbLocationRules();
		for(DbLocationRule rule : m_rules.getList()) {
			if(isConflicting(rule, proxyId, start, end)) {
				rules.add(rule);
			}
		}
		return rules;
	}
	
	private boolean isConflicting(DbLocationRule rule, int proxyId, long start, long end) throws PssInternalException {
		if(LocationIpRange.isConflicting(start, end, rule.getStartIp(), rule.getEndIp(), false) == false) {
			return false;
		}
		if(isDifferentProxy(rule, proxyId) == true) {
			return false;
		}
		return true;
	}

	private boolean isDifferentProxy(DbLocationRule rule, int proxyId) throws PssInternalException {
		DbLocationDefinition location = m_locations.get(rule.getDefinitionId());
		if(location == null) {
			throw new InfraException(null, "location not found " + rule.getDefinitionId());
		}
		// A -1 proxy on either side matches any proxy.
		if(location.getProxyId() == -1 || proxyId == -1) {
			return false;
		}
		if(proxyId == location.getProxyId()) {
			return false;
		}
		return true;
	}

}
