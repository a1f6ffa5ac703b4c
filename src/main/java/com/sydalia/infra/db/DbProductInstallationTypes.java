/*
 * Loads every product/installation-type link into a linked list, optionally leaving out the links
 * marked deleted. Both public loaders share one private loader. That loader runs a single query
 * that returns all rows, deleted ones included, and filters them in memory.
 */
package com.sydalia.infra.db;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.I3DbQuery;

import java.util.LinkedList;

public class DbProductInstallationTypes 
{
	private static final String QUERIES_FILE =  "in_db_product_installation_types.xml";

	private LinkedList<DbProductInstallationType> m_productInstallationTypes;

	public DbProductInstallationTypes()
	{
		m_productInstallationTypes = new LinkedList<DbProductInstallationType>();
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public LinkedList<DbProductInstallationType> getList()
	{
		return m_productInstallationTypes;
	}

	public void add(DbProductInstallationType dbInstallationType)
	{
		m_productInstallationTypes.add(dbInstallationType);
	}

	public static DbProductInstallationTypes loadAll() throws PssInternalException
	{
		return loadAll(false);
	}

	public static DbProductInstallationTypes loadAllIncludeDeleted() throws PssInternalException
	{
		return loadAll(true);
	}

	private static DbProductInstallationTypes
		loadAll(boolean includeDeleted) throws PssInternalException
	{
		DbProductInstallationTypes dbProductInstallationTypes= new DbProductInstallationTypes();

		I3DbQuery query = new I3DbQuery("GetAllProductTypesIncludeDeleted", QUERIES_FILE);
		while (query.skipToNextRow())
		{
			DbProductInstallationType dbProductInstallationType;
			dbProductInstallationType = new DbProductInstallationType(query.getCurrentRowValues());
			// The deleted flag is read through getIsDeleted, which calls load() on the freshly
			// built object; when includeDeleted is true, short-circuit evaluation means the flag
			// is never read.
			if (!includeDeleted && dbProductInstallationType.getIsDeleted())
				continue;
			dbProductInstallationTypes.add(dbProductInstallationType);
		}

		return dbProductInstallationTypes;
    }
}
