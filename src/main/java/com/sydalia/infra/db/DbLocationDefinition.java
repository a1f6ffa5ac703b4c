/*
 * Describes one location definition stored through DbDefinition, supplying its column names and
 * query file, and offers static lookups from a name or an IP range to location ids. Lookups wrap
 * RetrieverException into a DatabaseException whose message carries the searched values. getRules
 * loads this definition's rules with DbLocationRules and filters them by their deleted flag.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.retriever.RetrieverException;
import com.sydalia.shared.util.dbms.I3DbQuery;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;

public class DbLocationDefinition extends DbDefinition {
	private static final String QUERIES_FILE = "in_db_location.xml";

	// Fields
	public static final String ID = "LOCATION_ID";
	public static final String PROXY = "LOCATION_PROXY";
	public static final String NAME = "LOCATION_NAME";
	public static final String DELETED = "LOCATION_DELETED";

	public DbLocationDefinition(HashMap<String, String> row, String prefixIndicator) throws PssInternalException {
		super(row, prefixIndicator);
	}

	public DbLocationDefinition() throws PssInternalException {
		super();
	}

	public DbLocationDefinition(int id, boolean mode) {
		super(id, mode);
	}

	/**
	 * Only the first matching row is used; no row yields null, which loadByName turns into an
	 * error or a null result.
	 */
	private static Integer findIdByName(String name) throws PssInternalException {
		try {
			Parameters queryParams = new Parameters();
			queryParams.setParameter(DbLocationDefinition.NAME, name);
			I3DbQuery query = new I3DbQuery("GetLocationIdByName", QUERIES_FILE, queryParams);
			boolean hasRows = query.skipToNextRow();
			if (!hasRows) {
				return null;
			}
			String id = query.getCurrentRowColumnValue(DbLocationDefinition.ID);
			// A non-numeric id raises NumberFormatException, which the catch below does not handle
			// since it only takes RetrieverException.
			return new Integer(id);
		} catch (RetrieverException e) {
			throw new DatabaseException(e, "error loading Location by name (" + name  + ")");
		}

	}

	/**
	 * The three boxed arguments are unboxed, so a null one throws NullPointerException before the
	 * query runs. Each result row is read as a JDOM Element and its LOCATION_ID child text is
	 * parsed, giving one id per row, possibly none.
	 */
	public static List<Integer> findIdByProxyAndIpRange(Integer proxy, Long startIp, Long endIp) throws PssInternalException {
		try {
			List<Integer> nodeIds = new LinkedList<Integer>();
			Parameters queryParams = new Parameters();
			queryParams.setParameter(DbLocationDefinition.PROXY, proxy.intValue());
			queryParams.setParameter("LOCATION_RULE_START", startIp.longValue());
			queryParams.setParameter("LOCATION_RULE_END", endIp.longValue());
			I3DbQuery q = new I3DbQuery("GetLocationIdByProxyAndIpRange", QUERIES_FILE, queryParams);
			List<?> rows = I3DbQuery.getListOfRows(q.getResult());
			for(Object o : rows) {
				Element node = (Element)o;
				String idStr = node.getChildText(DbLocationDefinition.ID);
				nodeIds.add(Integer.valueOf(idStr));
			}
			return nodeIds;
		} catch (RetrieverException e){
			throw new DatabaseException(e, "error loading Location by Proxy and IP range (" + proxy + "/" + startIp + "/" + endIp + ")");
		}
	}

	/**
	 * Same as findIdByProxyAndIpRange but without the proxy filter, so locations on every proxy
	 * are searched.
	 */
	public static List<Integer> findIdByIpRange(Long startIp, Long endIp) throws PssInternalException {
		try {
			List<Integer> nodeIds = new LinkedList<Integer>();
			Parameters queryParams = new Parameters();
			queryParams.setParameter("LOCATION_RULE_START", startIp.longValue());
			queryParams.setParameter("LOCATION_RULE_END", endIp.longValue());
			I3DbQuery q = new I3DbQuery("GetLocationIdByIpRange", QUERIES_FILE, queryParams);
			List<?> rows = I3DbQuery.getListOfRows(q.getResult());
			for(Object o : rows) {
				Element node = (Element)o;
				String idStr = node.getChildText(DbLocationDefinition.ID);
				nodeIds.add(Integer.valueOf(idStr));
			}
			return nodeIds;
		} catch (RetrieverException e){
			throw new DatabaseException(e, "error loading Location by IP range (" + "/" + startIp + "/" + endIp + ")");
		}
	}

	/**
	 * Unlike loadById, a found id only builds an instance with mode false here; no
	 * loadObjectFromDb call is made in this method.
	 */
	public static DbLocationDefinition loadByName(String name, boolean mustExist) throws PssInternalException {
		Integer id = DbLocationDefinition.findIdByName(name);
		if(id == null){
			if (mustExist){
				// Error 17595 carries the searched name under the parameter key server.
				DatabaseException e = new DatabaseException(null, "Location not found");
				e.setErrorNumber(17595);
				e.setParameter("server", name);
				throw e;
			}else {
				return null;
			}
		}else{
			return new DbLocationDefinition(id.intValue(), false);
		}
	}

	public static DbLocationDefinition loadById(int id, boolean mustExist) throws PssInternalException {
		DbLocationDefinition result = new DbLocationDefinition(id, false);
		// The object returned by loadObjectFromDb replaces the one built above and is cast back to
		// this type.
		result = (DbLocationDefinition) result.loadObjectFromDb(mustExist);
		return result;
	}

	@Override
	protected String getIdFieldName() {
		return ID;
	}

	@Override
	protected String getNameFieldName() {
		return NAME;
	}

	@Override
	protected String getProxyIdFieldName() {
		return PROXY;
	}

	@Override
	protected String getQueryFileName() {
		return QUERIES_FILE;
	}
	
	/**
	 * Obtain the list of Location rules assigned to current definition.
	 * @param includeDeleted Specify if the result list should include deleted rules.
	 * @return List of assigned rules.
	 * @throws PssInternalException Raised if a database error occurs.
	 */
	@Override
	public List<DbDefinitionRule> getRules(boolean includeDeleted) throws PssInternalException {
		// Load assigned rules
		List<DbLocationRule> rules = DbLocationRules
				.loadByDefinitionId(getId()).getList();

		// Apply deleted filter
		List<DbDefinitionRule> definitionRules = new LinkedList<DbDefinitionRule>();
		// The test keeps a rule when it is not deleted, or when it is deleted and includeDeleted
		// is true: for two rules flagged false and true, includeDeleted true returns both and
		// false returns only the first.
		for (DbLocationRule rule : rules) {
			if ((includeDeleted == true && rule.getDeleted() == true)
					|| rule.getDeleted() == false) {
				definitionRules.add(rule);
			}
		}

		return definitionRules;
	}

	@Override
	protected String getDeletedFieldName() {
		return DELETED;
	}
}
