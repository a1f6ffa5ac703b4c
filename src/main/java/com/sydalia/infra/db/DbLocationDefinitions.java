/*
 * Holds lists of location definitions, loaded either all at once or for one proxy, each built from
 * a result row of in_db_locations.xml. validateIpRange searches for locations overlapping a
 * proposed IP range and throws a PssInternalException naming a conflicting location, with error
 * number 11133.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.I3DbQuery;

import java.util.LinkedList;
import java.util.List;

public class DbLocationDefinitions {
	private static final String QUERIES_FILE = "in_db_locations.xml";
	
	private LinkedList<DbLocationDefinition> m_locations;
	
	public DbLocationDefinitions() {
		m_locations = new LinkedList<DbLocationDefinition>();
	}

	public void add(DbLocationDefinition l) {
		m_locations.add(l);
	}
	
	/**
	 * Returns the internal list itself, not a copy.
	 */
	public LinkedList<DbLocationDefinition> getList() {
		return m_locations;
	}
	
	public static DbLocationDefinitions loadAll() throws PssInternalException {
		DbLocationDefinitions result = new DbLocationDefinitions();
		I3DbQuery query = new I3DbQuery("GetAll", QUERIES_FILE);
		while (query.skipToNextRow()) {
			DbLocationDefinition l = new DbLocationDefinition(query.getCurrentRowValues(), "");
			result.add(l);
		}
		return result;
	}
	
	public static DbLocationDefinitions loadByProxy(DbProxy p) throws PssInternalException {
		DbLocationDefinitions result = new DbLocationDefinitions();
		Parameters parameters = new Parameters();
		// The proxy's id is bound to LOCATION_PROXY; a null proxy throws NullPointerException
		// here.
		parameters.setParameter("LOCATION_PROXY", p.getId());
		I3DbQuery query = new I3DbQuery("GetByProxy", QUERIES_FILE, parameters);
		while (query.skipToNextRow()) {
			DbLocationDefinition l = new DbLocationDefinition(query.getCurrentRowValues(), "");
			result.add(l);
		}
		return result;
	}
	
	public static void validateIpRange(Integer locationId, int proxyId, Long rule_start, Long rule_end, String rule_start_str, String rule_end_str) throws PssInternalException {
		List<Integer> locIds = new LinkedList<Integer>();
		if(proxyId == DbProxy.PROXY_ALL_ID) {
			// For PROXY_ALL_ID every location is searched regardless of its proxy.
			locIds.addAll(DbLocationDefinition.findIdByIpRange(rule_start, rule_end));
		} else {
			// Collect all overlapping locations:
			// 1. Locations on the same proxy
			// 2. Locations defined for any proxy (-1)
			locIds.addAll(DbLocationDefinition.findIdByProxyAndIpRange(proxyId, rule_start, rule_end));
			locIds.addAll(DbLocationDefinition.findIdByProxyAndIpRange(DbProxy.PROXY_ALL_ID, rule_start, rule_end));	
		}
				
		// When more than one location overlaps, the name reported is the first id found other than
		// locationId. loadById is called with mustExist true.
		if (locIds.size() > 1 || (locIds.size()>0 && !locIds.contains(locationId))) {
			// Stays the first id when every id equals locationId, for example [5, 5].
			Integer conflictId = locIds.get(0);
			for (Integer id : locIds) {
				if (!id.equals(locationId)) {
					conflictId = id;
					break;
				}
			}
			String name = DbLocationDefinition.loadById(conflictId, true).getName();
			// The message uses the display strings of the range, while the overlap search used the
			// numeric bounds.
			PssInternalException e = new PssInternalException("The range '" + rule_start_str + "' - '" + rule_end_str + "' is overlapping with range in Location '" + name + "'");
			e.setErrorNumber(11133);
			e.setParameter("ip_range_start", rule_start_str);
			e.setParameter("ip_range_end", rule_end_str);
			e.setParameter("name", name);			
			throw e;
		}
		
	}
}
