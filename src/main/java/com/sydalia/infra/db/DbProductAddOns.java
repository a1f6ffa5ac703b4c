/*
 * Collects product add-on rows into a linked list of DbProductAddOn objects, read with named
 * queries from the add-ons queries file. Both public loaders build an I3DbQuery and pass it to
 * loadByQuery, which walks the result rows in order and wraps each one; loadByProxy narrows the
 * query to one proxy's id.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.I3DbQuery;

import java.util.LinkedList;

public class DbProductAddOns
{
	private static final String QUERIES_FILE = "in_db_product_add_ons.xml";

	private LinkedList<DbProductAddOn> m_addons;

	public DbProductAddOns(){
		m_addons = new LinkedList<>();
	}

	public void add(DbProductAddOn addon){
		m_addons.add(addon);
	}

	/**
	 * Returns the live list rather than a copy, so callers that add to it or remove from it change
	 * this collection.
	 */
	public LinkedList<DbProductAddOn> getList(){
		return m_addons;
	}

	private static DbProductAddOns loadByQuery(I3DbQuery query) throws PssInternalException {
		DbProductAddOns addons = new DbProductAddOns();

		// An empty result still yields a collection, with an empty list and never null, because
		// the collection is created before the loop.
		while (query.skipToNextRow()) {
			DbProductAddOn dbProductAddOn = new DbProductAddOn(query.getCurrentRowValues(), "");
			addons.add(dbProductAddOn);
		}

		return addons;
	}

	public static DbProductAddOns loadAll() throws PssInternalException
	{
		I3DbQuery query = new I3DbQuery("GetAll", QUERIES_FILE);

		return loadByQuery(query);
	}

	public static DbProductAddOns loadByProxy(DbProxy dbProxy) throws PssInternalException {

		Parameters parameters = new Parameters();
		parameters.setParameter("PRODUCT_ADD_ON_PROXY", dbProxy.getId());
		I3DbQuery query = new I3DbQuery("GetByProxy", QUERIES_FILE, parameters);

		return loadByQuery(query);
	}
}
