/*
 * Loads location rules from the database into ordered holders. Each loader creates a fresh holder
 * and runs one named query from the location-rules queries file, with its parameters. It walks the
 * rows with skipToNextRow and appends one DbLocationRule per row, in row order. The two IP-range
 * finders wrap RetrieverException into DatabaseException with the search values in the message.
 * getConflictingLocationRules merges their results and picks which of them to run from the proxy
 * id.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.retriever.RetrieverException;
import com.sydalia.shared.util.dbms.I3DbQuery;

import java.util.LinkedList;
import java.util.List;

public class DbLocationRules
{
	private static final String QUERIES_FILE = "in_db_location_rules.xml";

	/**
	 * Kept in insertion order. getList hands out this same list, so callers that add to the
	 * returned list change this holder, and getConflictingLocationRules relies on that.
	 */
	private LinkedList<DbLocationRule> m_locationRules = new LinkedList<DbLocationRule>();

	public void add(DbLocationRule locationRule)
	{
		m_locationRules.add(locationRule);
	}

	public List<DbLocationRule> getList()
	{
		return m_locationRules;
	}

	public static DbLocationRules loadAll() throws PssInternalException
	{
		DbLocationRules dbLocationRules = new DbLocationRules();
		I3DbQuery query = new I3DbQuery("GetAll", QUERIES_FILE);

		// skipToNextRow is false once rows run out, so a query with no rows leaves the holder
		// empty rather than null.
		while (query.skipToNextRow())
		{
			DbLocationRule location = new DbLocationRule(query.getCurrentRowValues(), "");
			dbLocationRules.add(location);
		}
		return dbLocationRules;
	}

	public static DbLocationRules loadByDefinitionId(int definitionId) throws PssInternalException
	{
		DbLocationRules dbLocationRules = new DbLocationRules();
		Parameters queryParameters = new Parameters();

		queryParameters.setParameter("LOCATION_DEF_ID", definitionId);
		I3DbQuery query = new I3DbQuery("GetByDefId", QUERIES_FILE, queryParameters);

		while (query.skipToNextRow())
		{
			DbLocationRule location = new DbLocationRule(query.getCurrentRowValues(), "");
			dbLocationRules.add(location);
		}
		return dbLocationRules;
	}

	public static DbLocationRules loadByProxy(DbProxy dbProxy) throws PssInternalException
	{
		DbLocationRules dbLocations = new DbLocationRules();
		Parameters parameters = new Parameters();

		parameters.setParameter("GROUP_PROXY", dbProxy.getId());
		I3DbQuery query = new I3DbQuery("GetByProxy", QUERIES_FILE, parameters);

		while (query.skipToNextRow())
		{
			DbLocationRule location = new DbLocationRule(query.getCurrentRowValues(), "");
			dbLocations.add(location);
		}
		return dbLocations;
	}

	public static DbLocationRules findIdByProxyAndIpRange(Integer proxyId, Long rangeStart, Long rangeEnd) throws PssInternalException
	{
		try
		{
			DbLocationRules dbLocationRules = new DbLocationRules();
			Parameters queryParameters = new Parameters();
			// Casting the boxed arguments to int and long unboxes them, so a null proxy id or
			// range bound throws NullPointerException before any query runs.
			queryParameters.setParameter("LOCATION_PROXY", (int) proxyId);
			queryParameters.setParameter("LOCATION_RULE_START", (long) rangeStart);
			queryParameters.setParameter("LOCATION_RULE_END", (long) rangeEnd);

			I3DbQuery query = new I3DbQuery("GetByProxyAndIpRange", QUERIES_FILE, queryParameters);

			while (query.skipToNextRow())
			{
				DbLocationRule location = new DbLocationRule(query.getCurrentRowValues(), "");
				dbLocationRules.add(location);
			}
			return dbLocationRules;
		}
		catch (RetrieverException re)
		{
			// Wraps the retriever failure with the proxy id and both bounds. For example, proxy 3
			// with range 10 to 20 gives '(3/10/20)'.
			throw new DatabaseException(re, "error loading Location rules by Proxy and IP range (" + proxyId + "/" + rangeStart + "/"
					+ rangeEnd + ")");
		}
	}

	public static DbLocationRules findIdByIpRange(Long rangeStart, Long rangeEnd) throws PssInternalException
	{
		try
		{
			DbLocationRules dbLocationRules = new DbLocationRules();
			Parameters queryParameters = new Parameters();
			queryParameters.setParameter("LOCATION_RULE_START", (long) rangeStart);
			queryParameters.setParameter("LOCATION_RULE_END", (long) rangeEnd);

			I3DbQuery query = new I3DbQuery("GetByIpRange", QUERIES_FILE, queryParameters);

			while (query.skipToNextRow())
			{
				DbLocationRule location = new DbLocationRule(query.getCurrentRowValues(), "");
				dbLocationRules.add(location);
			}
			return dbLocationRules;
		}
		catch (RetrieverException re)
		{
			// Same wrapping without a proxy: range 10 to 20 reads '(/10/20)' in the message.
			throw new DatabaseException(re, "error loading Location rules by IP range (/" + rangeStart + "/" + rangeEnd + ")");
		}
	}

	public static DbLocationRules getConflictingLocationRules(int proxyId, Long rangeStart, Long rangeEnd) throws PssInternalException
	{
		DbLocationRules dbLocationRules = new DbLocationRules();

		// if the location rule is proxy independent (proxyId == -1), check only IP
		// ranges with any proxy
		if (proxyId == DbProxy.PROXY_ALL_ID)
		{
			dbLocationRules.getList().addAll(findIdByIpRange(rangeStart, rangeEnd).getList());
		}
		// otherwise, check both specific proxy and proxy independent cases
		else
		{
			// check for location rules with the same specific proxy
			dbLocationRules.getList().addAll(findIdByProxyAndIpRange(proxyId, rangeStart, rangeEnd).getList());
			// ... check for location rules with any proxy
			dbLocationRules.getList().addAll(findIdByProxyAndIpRange(DbProxy.PROXY_ALL_ID, rangeStart, rangeEnd).getList());
		}
		// Results keep query order; in the second branch, the rules for the given proxy come
		// before those for PROXY_ALL_ID.
		return dbLocationRules;
	}
}
