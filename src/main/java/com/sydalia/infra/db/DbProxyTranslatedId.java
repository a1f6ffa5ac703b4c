/*
 * Maps an identifier on the main side (m_idMain) to an identifier on a given proxy (m_idProxy) for
 * one entity type, stored as one row whose composite string key is "proxyId-idMain". Rows are read
 * through loadObject and written from fillObjectProperties, which also supplies the key columns
 * through addFieldsForComplexId, so the same four named values act as query parameters and as
 * result columns. Static finders run named queries from QUERIES_FILE and build an instance from
 * the first matching row, or, when nothing matches, return null or throw depending on mandatory.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.I3DbQuery;

import java.util.HashMap;

public class DbProxyTranslatedId extends DatabaseObjectKeyString
{
	/**
	 * Query definition file shared by getQueriesFile, every static finder and cleanDeleted.
	 */
	private static final String QUERIES_FILE = "in_db_proxy_translated_id.xml";
	
	/**
	 * Column and parameter names; loadObject reads rows back under these same strings, so changing
	 * one affects both writes and reads.
	 */
	public static final String ID_MAIN = "ID_MAIN";
	public static final String ID_PROXY = "ID_PROXY";
	public static final String PROXY = "PROXY";
	public static final String ENTITY_TYPE = "TYPE";
	
	private DbProxy m_proxy;
	private int m_idMain;
	private int m_idProxy;
	private String m_entityType;
	
	public DbProxyTranslatedId(HashMap<String, String> row, String prefix) throws PssInternalException
	{
		super(row, prefix);
		// Rebuilds the key in the same "proxyId-idMain" form as the other constructor, e.g. proxy
		// 7 and main id 42 give "7-42".
		setKey(m_proxy.getId() + "-" + m_idMain);
	}

	/**
	 * Only the key parts and the type are set; m_idProxy stays 0 until setIdProxy or loadObject
	 * assigns it.
	 */
	public DbProxyTranslatedId(DbProxy dbProxy, int idMain, String entityType, boolean addMode)
	{
		super(dbProxy.getId() + "-" + idMain, addMode);
		m_proxy = dbProxy;
		m_idMain = idMain;
		m_entityType = entityType;
	}
	
	/**
	 * Supplies all four property values as the key fields, reusing fillObjectProperties rather
	 * than keeping a separate list.
	 */
	protected void addFieldsForComplexId(Parameters queryParameters) throws PssInternalException
	{
		fillObjectProperties(queryParameters, true);
	}

	protected void fillObjectProperties(Parameters properties, boolean isForDb) 
		throws PssInternalException
	{
		properties.setParameter(ID_MAIN, m_idMain);
		properties.setParameter(ID_PROXY, m_idProxy);
		properties.setParameter(PROXY, m_proxy.getId());
		properties.setParameter(ENTITY_TYPE, m_entityType);
	}

	protected String getQueriesFile()
	{
		return QUERIES_FILE;
	}

	protected boolean isUpdatable()
	{
		return true;
	}

	protected boolean loadObject(HashMap<String, String> dbResult, UpdateVersion fromVersion)
		throws PssInternalException
	{
		// Each numeric column goes through Integer.parseInt, so a missing or non-numeric value
		// throws NumberFormatException instead of returning false.
		String proxyId = dbResult.get(PROXY);
		m_proxy = new DbProxy(Integer.parseInt(proxyId), false);
		m_idMain = Integer.parseInt(dbResult.get(ID_MAIN));
		m_idProxy = Integer.parseInt(dbResult.get(ID_PROXY));
		m_entityType = dbResult.get(ENTITY_TYPE);
		return true;
	}

	/**
	 * Like every accessor here, calls load() before touching the field that loadObject fills.
	 */
	public DbProxy getProxy() throws PssInternalException
	{
		load();
		return m_proxy;
	}

	public int getIdMain() throws PssInternalException
	{
		load();
		return m_idMain;
	}

	public int getIdProxy() throws PssInternalException
	{
		load();
		return m_idProxy;
	}

	public void setIdProxy(int idProxy) throws PssInternalException
	{
		load();
		m_idProxy = idProxy;
	}
	
	/**
	 * Builds a non-add instance for the key and lets loadObjectFromDb apply mandatory to a miss;
	 * the result is cast back from the base type.
	 */
	public static DbProxyTranslatedId load(DbProxy dbProxy, int idMain, String entityType, boolean mandatory) throws PssInternalException
	{
		DbProxyTranslatedId dbProxyTranslatedId = new DbProxyTranslatedId(dbProxy, idMain, entityType, false);
		return (DbProxyTranslatedId)dbProxyTranslatedId.loadObjectFromDb(mandatory);
	}

	/**
	 * Matches on proxy, main id and type with the GetByIdOnlyDeletedByIdMainAndProxy query, using
	 * only the first row. The result takes its main id and proxy id from that row and is flagged
	 * with setDummyObject(true) before setIdProxy is called.
	 */
	public static DbProxyTranslatedId loadOnlyDeletedByProxyAndMainId(DbProxy dbProxy, int idMain, String entityType, boolean mandatory) throws PssInternalException
	{
		Parameters queryParameters = new Parameters();
		queryParameters.setParameter(ID_MAIN, idMain);
		queryParameters.setParameter(PROXY, dbProxy.getId());
		queryParameters.setParameter(ENTITY_TYPE, entityType);
		
		I3DbQuery query = new I3DbQuery("GetByIdOnlyDeletedByIdMainAndProxy", QUERIES_FILE, queryParameters);
		// No row: with mandatory set, a DatabaseException naming the proxy and main id is thrown,
		// otherwise null is returned.
		if (!query.skipToNextRow())
		{
			if (mandatory)
			{
				throw new DatabaseException(null, "translation for proxy (" + dbProxy + ") id main (" + idMain + ") not found");
			}
			return null;
		}
		else
		{
			DbProxyTranslatedId dbProxyTranslatedId = new DbProxyTranslatedId(dbProxy, query.getCurrentRowColumnValueAsInteger(DbProxyTranslatedId.ID_MAIN), entityType, false);
			dbProxyTranslatedId.setDummyObject(true);
			dbProxyTranslatedId.setIdProxy(query.getCurrentRowColumnValueAsInteger(DbProxyTranslatedId.ID_PROXY));
			return dbProxyTranslatedId;
		}
	}
	
	/**
	 * Same flow as loadOnlyDeletedByProxyAndMainId; only the query run differs.
	 */
	public static DbProxyTranslatedId loadByProxyAndMainIdIncludingDeleted(DbProxy dbProxy, int idMain, String entityType, boolean mandatory) throws PssInternalException
	{
		Parameters queryParameters = new Parameters();
		queryParameters.setParameter(ID_MAIN, idMain);
		queryParameters.setParameter(PROXY, dbProxy.getId());
		queryParameters.setParameter(ENTITY_TYPE, entityType);
		
		I3DbQuery query = new I3DbQuery("GetByIdMainAndProxyIncludingDeleted", QUERIES_FILE, queryParameters);
		if (!query.skipToNextRow())
		{
			if (mandatory)
			{
				throw new DatabaseException(null, "translation for proxy (" + dbProxy + ") id main (" + idMain + ") not found");
			}
			return null;
		}
		else
		{
			DbProxyTranslatedId dbProxyTranslatedId = new DbProxyTranslatedId(dbProxy, query.getCurrentRowColumnValueAsInteger(DbProxyTranslatedId.ID_MAIN), entityType, false);
			dbProxyTranslatedId.setDummyObject(true);
			dbProxyTranslatedId.setIdProxy(query.getCurrentRowColumnValueAsInteger(DbProxyTranslatedId.ID_PROXY));
			return dbProxyTranslatedId;
		}
	}
	
	/**
	 * With no proxy to filter on, the proxy id comes from the row's PROXY column and is wrapped in
	 * a new DbProxy.
	 */
	public static DbProxyTranslatedId loadOnlyDeletedByMainId(int idMain,String entityType, boolean mandatory) throws PssInternalException
	{
		Parameters queryParameters = new Parameters();
		queryParameters.setParameter(ID_MAIN, idMain);
		queryParameters.setParameter(ENTITY_TYPE, entityType);
		
		I3DbQuery query = new I3DbQuery("GetByIdOnlyDeletedByIdMain", QUERIES_FILE, queryParameters);
		if (!query.skipToNextRow())
		{
			if (mandatory)
			{
				throw new DatabaseException(null, "translation for id main (" + idMain + ") not found");
			}
			return null;
		}
		else
		{
			DbProxy dbProxy = new DbProxy(query.getCurrentRowColumnValueAsInteger(DbProxyTranslatedId.PROXY), false);
			DbProxyTranslatedId result = new DbProxyTranslatedId(dbProxy, query.getCurrentRowColumnValueAsInteger(DbProxyTranslatedId.ID_MAIN), entityType, false);
			result.setDummyObject(true);
			result.setIdProxy(query.getCurrentRowColumnValueAsInteger(DbProxyTranslatedId.ID_PROXY));
			return result;
		}
	}
	
	/**
	 * Searches by the proxy-side id instead of the main id; the main id of the result is read from
	 * the row.
	 */
	public static DbProxyTranslatedId loadOnlyDeletedByProxyAndProxyId(DbProxy dbProxy, int idProxy, String entityType, boolean mandatory) throws PssInternalException
	{
		Parameters queryParameters = new Parameters();
		queryParameters.setParameter(PROXY, dbProxy.getId());
		queryParameters.setParameter(ID_PROXY, idProxy);
		queryParameters.setParameter(ENTITY_TYPE, entityType);
		
		I3DbQuery query = new I3DbQuery("GetByIdOnlyDeletedByProxyAndIdProxy", QUERIES_FILE, queryParameters);
		if (!query.skipToNextRow())
		{
			if (mandatory)
			{
				throw new DatabaseException(null, "translation for proxy(" + dbProxy.getId() + ") id proxy (" + idProxy + ") not found");
			}
			return null;
		}
		else
		{
			DbProxyTranslatedId result = new DbProxyTranslatedId(dbProxy, query.getCurrentRowColumnValueAsInteger(DbProxyTranslatedId.ID_MAIN), entityType, false);
			result.setDummyObject(true);
			result.setIdProxy(query.getCurrentRowColumnValueAsInteger(DbProxyTranslatedId.ID_PROXY));
			return result;
		}
	}
	
	/**
	 * Unlike the finders above, returns a plain instance keyed by the proxy and the row's main id,
	 * with no dummy flag and no proxy id set here.
	 */
	public static DbProxyTranslatedId loadByProxyAndProxyId(DbProxy dbProxy, int idProxy, String entityType, boolean mandatory) throws PssInternalException
	{
		Parameters queryParameters = new Parameters();
		queryParameters.setParameter(ID_PROXY, idProxy);
		queryParameters.setParameter(PROXY, dbProxy.getId());
		queryParameters.setParameter(ENTITY_TYPE, entityType);
		
		I3DbQuery query = new I3DbQuery("GetByProxyAndProxyId", QUERIES_FILE, queryParameters);
		if (!query.skipToNextRow())
		{
			if (mandatory)
			{
				throw new DatabaseException(null, "translation for proxy (" + dbProxy + ") id proxy (" + idProxy + ") not found");
			}
			return null;
		}
		else
		{
			return new DbProxyTranslatedId(dbProxy, query.getCurrentRowColumnValueAsInteger(DbProxyTranslatedId.ID_MAIN), entityType, false);
		}
	}
	
	/**
	 * Same as loadByProxyAndProxyId but matched on the main id; the key is still built from the
	 * row's ID_MAIN column.
	 */
	public static DbProxyTranslatedId loadByProxyAndMainId(DbProxy dbProxy, int idMain, String entityType, boolean mandatory) throws PssInternalException
	{
		Parameters queryParameters = new Parameters();
		queryParameters.setParameter(ID_MAIN, idMain);
		queryParameters.setParameter(PROXY, dbProxy.getId());
		queryParameters.setParameter(ENTITY_TYPE, entityType);
		
		I3DbQuery query = new I3DbQuery("GetByProxyAndMainId", QUERIES_FILE, queryParameters);
		if (!query.skipToNextRow())
		{
			if (mandatory)
			{
				throw new DatabaseException(null, "translation for proxy (" + dbProxy + ") id main (" + idMain + ") not found");
			}
			return null;
		}
		else
		{
			return new DbProxyTranslatedId(dbProxy, query.getCurrentRowColumnValueAsInteger(DbProxyTranslatedId.ID_MAIN), entityType, false);
		}
	}

	public String getEntityType() {
		return m_entityType;
	}

	/**
	 * Delegates to DatabaseObject.cleanDeleted with this class's query file.
	 */
	public static void cleanDeleted() throws PssInternalException
	{
		DatabaseObject.cleanDeleted(QUERIES_FILE);		
	}
}
