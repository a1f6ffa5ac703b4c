/*
 * A list of proxies that is itself a LinkedList of DbProxy, filled by named queries that select
 * all proxies, only enabled ones, or those tied to a product or a technology. Each static loader
 * picks a query name and its parameters, then the private load walks the rows and wraps each in a
 * DbProxy. Lookup by id is a linear scan in list order.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.I3DbQuery;

import java.util.LinkedList;

public class DbProxies extends LinkedList<DbProxy> {

	private static final String QUERIES_FILE = "in_db_proxies.xml";

	public DbProxies(){
	}

	public void addIfNotExists(DbProxy proxy){
		// Duplicates are judged by contains, which compares elements with their equals method.
		if(contains(proxy))
			return;
		add(proxy);
	}

	/**
	 * Returns the first proxy whose id matches in list order, or null when none does.
	 */
	public DbProxy getById(int proxyId) throws PssInternalException {
		for(DbProxy dbProxy : this){
			if(dbProxy.getId() == proxyId)
				return dbProxy;
		}

		return null;
	}

	private static DbProxies load(I3DbQuery query) throws PssInternalException {

		DbProxies proxies = new DbProxies();

		// A query with no rows gives an empty list.
		while (query.skipToNextRow()) {
			DbProxy proxy = new DbProxy(query.getCurrentRowValues(), "");
			proxies.add(proxy);
		}

		return proxies;
	}

	public static DbProxies loadAll(boolean onlyEnabled) throws PssInternalException {

		String queryName;

		if(onlyEnabled)
			queryName = "GetAllEnabled";
		else
			queryName = "GetAll";

		I3DbQuery query = new I3DbQuery(queryName, QUERIES_FILE);
		return load(query);
	}

	/**
	 * As loadAll(onlyEnabled); the answer is kept in backupFile and read from it when the main
	 * cannot be reached.
	 */
	public static DbProxies loadAll(boolean onlyEnabled, String backupFile) throws PssInternalException {
		// Makes the same enabled/all choice as the other loadAll, written as a conditional, and
		// hands the backup file to I3DbQuery together with the query name.
		I3DbQuery query = new I3DbQuery(onlyEnabled ? "GetAllEnabled" : "GetAll", QUERIES_FILE, backupFile);
		return load(query);
	}

	/**
	 * Makes the same enabled/all switch as loadAll, filtered by the product's code passed as
	 * PRODUCT_CODE.
	 */
	public static DbProxies loadByProduct(ProductCode productCode, boolean onlyEnabled) throws PssInternalException {
		String queryName;

		if(onlyEnabled)
			queryName = "GetProxiesByProductEnabled";
		else
			queryName = "GetProxiesByProductAll";

		Parameters parameters = new Parameters();
		parameters.setParameter("PRODUCT_CODE", productCode.getCode());

		I3DbQuery query = new I3DbQuery(queryName, QUERIES_FILE, parameters);
		return load(query);
	}

	/**
	 * Has no enabled filter; every proxy linked to the technology code is returned.
	 */
	public static DbProxies loadByTechnology(TechnologyCode technologyCode) throws PssInternalException {
		Parameters parameters = new Parameters();
		parameters.setParameter("TECHNOLOGY_CODE", technologyCode.getCode());

		I3DbQuery query = new I3DbQuery("GetProxiesByTechnology", QUERIES_FILE, parameters);
		return load(query);
	}
}
