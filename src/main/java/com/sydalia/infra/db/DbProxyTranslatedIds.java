/*
 * Collects translated-id rows into an ordered list, loaded in bulk by proxy, by proxy with main id
 * and type, or by main id and type. Each static loader fills a Parameters set, runs a named query
 * from its own query file and hands the query to loadByQuery.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.I3DbQuery;

import java.util.LinkedList;

public class DbProxyTranslatedIds
{
	private static final String QUERIES_FILE = "in_db_proxy_translated_ids.xml";

	private LinkedList<DbProxyTranslatedId> m_ids = new LinkedList<DbProxyTranslatedId>();

	public void add(DbProxyTranslatedId dbProxyTranslatedId)
	{
		m_ids.add(dbProxyTranslatedId);		
	}
	
	/**
	 * Returns the live list, so any change made to it shows in this collection.
	 */
	public LinkedList<DbProxyTranslatedId> getList()
	{
		return m_ids;
	}
	
	/**
	 * Walks every row in query order and builds each entry from the row's values with an empty
	 * column prefix; no rows give an empty collection, not null.
	 */
	private static DbProxyTranslatedIds loadByQuery(I3DbQuery query) throws PssInternalException
	{
		DbProxyTranslatedIds ids = new DbProxyTranslatedIds();
		while (query.skipToNextRow())
		{
			DbProxyTranslatedId id = new DbProxyTranslatedId(query.getCurrentRowValues(), "");
			ids.add(id);
		}
		return ids;
	}

	public static DbProxyTranslatedIds loadByProxy(DbProxy dbProxy) throws PssInternalException
	{
		Parameters queryParameters = new Parameters();
		queryParameters.setParameter(DbProxyTranslatedId.PROXY, dbProxy.getId());
		
		I3DbQuery query = new I3DbQuery("GetIdsByProxy", QUERIES_FILE, queryParameters);
		return loadByQuery(query);
	}
	
	public static DbProxyTranslatedIds loadByProxyAndMainId(DbProxy dbProxy, int idMain, String entityType) throws PssInternalException
	{
		Parameters queryParameters = new Parameters();
		queryParameters.setParameter(DbProxyTranslatedId.ID_MAIN, idMain);
		queryParameters.setParameter(DbProxyTranslatedId.ENTITY_TYPE, entityType);
		queryParameters.setParameter(DbProxyTranslatedId.PROXY, dbProxy.getId());
	
		I3DbQuery query = new I3DbQuery("GetByProxyAndMainId", QUERIES_FILE, queryParameters);
		return loadByQuery(query);
	}

	public static DbProxyTranslatedIds loadByMainId(int idMain, String entityType) throws PssInternalException
	{
		Parameters queryParameters = new Parameters();
		// These literal keys equal DbProxyTranslatedId.ID_MAIN and
		// DbProxyTranslatedId.ENTITY_TYPE.
		queryParameters.setParameter("ID_MAIN", idMain);
		queryParameters.setParameter("TYPE", entityType);
		
		I3DbQuery query = new I3DbQuery("GetByMainId", QUERIES_FILE, queryParameters);
		return loadByQuery(query);
	}

	
}
