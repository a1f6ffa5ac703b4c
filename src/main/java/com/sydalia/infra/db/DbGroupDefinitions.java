/*
 * Holds a list of group definitions and provides static loaders that fill it, in row order, from
 * named queries in in_db_groups.xml. Each loader builds a DbGroupDefinition from a result row with
 * an empty prefix, and only loadAll may drop deleted rows. validateRule gathers the ids of groups
 * that hold the same entity, source and rule value through the finders of DbGroupDefinition. It
 * throws unless that set is empty or holds just the definition being checked.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.I3DbQuery;

import java.util.LinkedList;
import java.util.List;

public class DbGroupDefinitions {
	private static final String QUERIES_FILE = "in_db_groups.xml";


	// ////////////////////////////////////////////////////////////////////////////
	//
	// PRIVATE DATA MEMBERS
	//
	// ////////////////////////////////////////////////////////////////////////////

	private LinkedList<DbGroupDefinition> m_groups;

	// ////////////////////////////////////////////////////////////////////////////
	//
	// CONSTRUCTOR / LOADER
	//
	// ////////////////////////////////////////////////////////////////////////////

	public DbGroupDefinitions() {
		m_groups = new LinkedList<DbGroupDefinition>();
	}

	public void add(DbGroupDefinition group) {
		m_groups.add(group);
	}

	/**
	 * Returns the internal list itself, so a caller's changes to it change this collection.
	 */
	public LinkedList<DbGroupDefinition> getList() {
		return m_groups;
	}

	public static DbGroupDefinitions loadAll(boolean includeDeleted) throws PssInternalException {
		DbGroupDefinitions dbgroups = new DbGroupDefinitions();

		I3DbQuery query = new I3DbQuery("GetAll", QUERIES_FILE);

		// Loop on all received rows
		while (query.skipToNextRow()) {
			DbGroupDefinition group = new DbGroupDefinition(query.getCurrentRowValues(), "");

			// A row is kept unless it is deleted and includeDeleted is false. For example, a
			// deleted row is skipped by loadAll(false) but kept by loadAll(true).
			if (!(group.getDeleted() && !includeDeleted)) 
				dbgroups.add(group);
		}

		return dbgroups;
	}

	public static DbGroupDefinitions loadByProxy(DbProxy dbProxy) throws PssInternalException {
		DbGroupDefinitions dbGroups = new DbGroupDefinitions();

		Parameters parameters = new Parameters();
		parameters.setParameter(DbGroupDefinition.PROXY, dbProxy.getId());

		I3DbQuery query = new I3DbQuery("GetByProxy", QUERIES_FILE, parameters);

		// Loop on all received rows
		while (query.skipToNextRow()) {
			// Unlike loadAll, this adds every row whatever its deleted flag.
			DbGroupDefinition group = new DbGroupDefinition(query.getCurrentRowValues(), "");
			dbGroups.add(group);
		}

		return dbGroups;

	}

	/**
	 * definitionId must be non-null because it is unboxed. The method returns normally when no
	 * other group holds the rule value.
	 */
	public static void validateRule(Integer definitionId, int proxyId, String definitionEntity, String definitionSource, String ruleValue) throws PssInternalException {
		List<Integer> definitionsIds = new LinkedList<Integer>();
		// For the all-proxy id, a single search without a proxy filter runs. For a specific proxy,
		// matches on that proxy and on PROXY_ALL_ID are both collected, so a value held by an
		// all-proxy group also counts as a conflict.
		if (proxyId == DbProxy.PROXY_ALL_ID) {
			definitionsIds.addAll(DbGroupDefinition.findByEntitySourceAndRuleValue(definitionEntity, definitionSource, ruleValue));
		} else {
			definitionsIds.addAll(DbGroupDefinition.findByProxyEntityTechTypeAndRuleValue(proxyId, definitionEntity, definitionSource, ruleValue));
			definitionsIds.addAll(DbGroupDefinition.findByProxyEntityTechTypeAndRuleValue(DbProxy.PROXY_ALL_ID, definitionEntity, definitionSource, ruleValue));
		}


		// check if item already exists.
		if (definitionsIds.size() > 1 || (definitionsIds.size() > 0 && !(definitionsIds.contains(definitionId.intValue())))) {
			// This is reached with more than one match, or with a single match other than
			// definitionId. For example, [7] with definitionId 7 passes, while [9] or [7, 9]
			// fails. The reported name comes from the first id other than definitionId, if any.
			Integer conflictId = definitionsIds.get(0);
			for (Integer id : definitionsIds) {
				if (id.intValue() != definitionId.intValue()) {
					conflictId = id;
					break;
				}
			}
			// Loads the conflicting group with mandatory true only to put its name in the message.
			String definitionName = DbGroupDefinition.loadById(conflictId, true).getName();

	        final PssInternalException e = new PssInternalException("The item '" + ruleValue + "' is already included in the group '" + definitionName + "'");
	        e.setErrorNumber(11135);
	        e.setParameter("rule-value", ruleValue);
	        e.setParameter("name", definitionName);
	        e.setParameter("rule", "group");
	        throw e;
		}
	}
}
