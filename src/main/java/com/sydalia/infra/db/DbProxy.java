/*
 * Maps one proxy record, keyed by an integer id, onto fields for alias, full name, port, two relay
 * flags, URL and enabled state, read and written through the shared database-object base class and
 * this class's queries file. loadObject parses a result row into the fields, and
 * fillObjectProperties turns them back into query parameters, encoding the flags as indications.
 * Each accessor calls load() before touching its field. Lookups by alias or by name and port first
 * resolve the id with a query and then return a key-only instance. Add, update and delete each
 * send a cache update after the base operation.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.communication.services.CacheUpdate;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.DbField;
import com.sydalia.shared.util.dbms.I3DbQuery;

import java.util.HashMap;

public class DbProxy extends DatabaseObjectKeyInteger {
	private static final String QUERIES_FILE = "in_db_proxy.xml";

	public static final String ID = "PROXY_ID";
	public static final String ALIAS = "PROXY_ALIAS";
	public static final String FULL_NAME = "PROXY_FULL_NAME";
	public static final String PORT = "PROXY_PORT";
	public static final String RELAY_TO_SERVERS = "PROXY_RELAY_TO_SERVERS";
	public static final String RELAY_TO_MAIN = "PROXY_RELAY_TO_MAIN";
	public static final String URL = "PROXY_URL";
	public static final String ENABLED = "PROXY_ENABLED";

	public static final int PROXY_ALL_ID = -1;

	private String m_alias;
	private String m_fullName;
	private int m_port;
	private boolean m_relayToServers;
	private boolean m_relayToMain;
	private String m_url;
	private boolean m_enabled;

	public DbProxy() throws PssInternalException {
	}

	public DbProxy(int id, boolean addMode) {
		super(id, addMode);
	}

	public DbProxy(HashMap<String, String> row, String prefix) throws PssInternalException {
		super(row, prefix);
	}

	@Override
	protected String getQueriesFile() {
		return QUERIES_FILE;
	}

	@Override
	protected String getIdField() {
		return ID;
	}

	@Override
	protected boolean isUpdatable() {
		return true;
	}

	@Override
	protected void fillObjectProperties(Parameters properties, boolean isForDb) throws PssInternalException {
		properties.setParameter(ALIAS, m_alias);
		properties.setParameter(FULL_NAME, m_fullName);
		properties.setParameter(PORT, m_port);
		properties.setParameter(RELAY_TO_SERVERS, DbField.toIndication(m_relayToServers));
		properties.setParameter(RELAY_TO_MAIN, DbField.toIndication(m_relayToMain));
		properties.setParameter(URL, m_url);
		properties.setParameter(ENABLED, DbField.toIndication(m_enabled));
	}

	@Override
	protected boolean loadObject(HashMap<String, String> dbResult, UpdateVersion fromVersion) throws PssInternalException {

		m_alias = dbResult.get(ALIAS);
		m_fullName = dbResult.get(FULL_NAME);
		// The port arrives as text and is parsed, so "8080" becomes 8080, while a missing or
		// non-numeric value makes parseInt throw NumberFormatException.
		m_port = Integer.parseInt(dbResult.get(PORT));
		// Flags are decoded with DbField, matching the DbField.toIndication encoding used in
		// fillObjectProperties.
		m_relayToServers = new DbField(dbResult.get(RELAY_TO_SERVERS)).getIndication();
		m_relayToMain = new DbField(dbResult.get(RELAY_TO_MAIN)).getIndication();
		m_url	= dbResult.get(URL);
		m_enabled = new DbField(dbResult.get(ENABLED)).getIndication();

		// Every row is accepted whatever fromVersion is.
		return true;
	}

	public void setAlias(String alias) throws PssInternalException {
		load();
		m_alias = alias;
	}

	public String getAlias() throws PssInternalException {
		load();
		return m_alias;
	}

	public void setFullName(String fullName) throws PssInternalException {
		load();
		m_fullName = fullName;
	}

	public String getFullName() throws PssInternalException {
		load();
		return m_fullName;
	}

	public String getUrl() throws PssInternalException {
		load();
		return m_url;
	}

	public void setUrl(String url) throws PssInternalException {
		load();
		m_url = url;
	}

	public int getPort() throws PssInternalException {
		load();
		return m_port;
	}

	public void setPort(int port) throws PssInternalException {
		load();
		m_port = port;
	}

	public boolean getRelayToServers() throws PssInternalException {
		load();
		return m_relayToServers;
	}

	public void setRelayToServers(boolean relayToServers) throws PssInternalException {
		load();
		m_relayToServers = relayToServers;
	}

	public boolean getRelayToMain() throws PssInternalException {
		load();
		return m_relayToMain;
	}

	public void setRelayToMain(boolean relayToMain) throws PssInternalException {
		load();
		m_relayToMain = relayToMain;
	}

	public void setEnabled(boolean enabled) throws PssInternalException {
		load();

		m_enabled = enabled;
	}

	public boolean getEnabled() throws PssInternalException
	{
		load();

		return m_enabled;
	}


	public static DbProxy loadById(int id, boolean mandatory) throws PssInternalException {
		// A key-only instance built with addMode false is fetched by loadObjectFromDb, and its
		// result is cast back from the base type.
		DbProxy dbProxy = new DbProxy(id, false);
		return (DbProxy)dbProxy.loadObjectFromDb(mandatory);
	}

	/**
	 * Returns null when the query gives no row; if several rows match, only the first id is used.
	 * A non-numeric id makes the Integer constructor throw NumberFormatException.
	 */
	private static Integer findIdByAlias(String alias) throws PssInternalException {
		Parameters queryParameters = new Parameters();
		queryParameters.setParameter(ALIAS, alias);
		I3DbQuery query = new I3DbQuery("GetProxyIdByAlias", QUERIES_FILE, queryParameters);

		if (!query.skipToNextRow()) {
			return null;
		}

		String id = query.getCurrentRowColumnValue(ID);
		return new Integer(id);
	}

	/**
	 * Follows the same pattern as findIdByAlias, with the full name and the port together forming
	 * the search key.
	 */
	private static Integer findIdByNameAndPort(String fullName, int port) throws PssInternalException {
		Parameters queryParameters = new Parameters();
		queryParameters.setParameter(FULL_NAME, fullName);
		queryParameters.setParameter(PORT, port);
		I3DbQuery query = new I3DbQuery("GetProxyIdByNameAndPort", QUERIES_FILE, queryParameters);

		if (!query.skipToNextRow()) {
			return null;
		}

		String id = query.getCurrentRowColumnValue(ID);
		return new Integer(id);
	}

	/**
	 * The returned object carries only the id, and its other fields are left to the load() call
	 * each accessor makes. When no id is found, mandatory true throws a DatabaseException naming
	 * the alias, and false returns null.
	 */
	public static DbProxy loadByAlias(String alias, boolean mandatory) throws PssInternalException {
		Integer id = findIdByAlias(alias);
		if (id == null) {
			if (mandatory) {
				throw new DatabaseException(null, "proxy (" + alias + ") not found");
			}
			return null;
		}

		return new DbProxy(id.intValue(), false);
	}

	/**
	 * Behaves like loadByAlias, except that the missing-proxy message names both the full name and
	 * the port.
	 */
	public static DbProxy loadByNameAndPort(String fullName, int port, boolean mandatory) throws PssInternalException {
		Integer id = findIdByNameAndPort(fullName, port);
		if (id == null) {
			if (mandatory) {
				throw new DatabaseException(null, "proxy name(" + fullName + ") port (" + port +") not found");
			}
			return null;
		}

		return new DbProxy(id.intValue(), false);
	}

	public static DbProxy loadFirst() throws PssInternalException
	{
		// Disabled proxies are included because onlyEnabled is false, and LinkedList.getFirst
		// throws NoSuchElementException when no proxy exists.
		return DbProxies.loadAll(false).getFirst();
	}

	public static void cleanDeleted() throws PssInternalException {
		DatabaseObject.cleanDeleted(QUERIES_FILE);
	}

	@Override
	public synchronized void update() throws PssInternalException {
		super.update();
		updateCache();
	}

	@Override
	public void add() throws PssInternalException {
		super.add();
		updateCache();
	}

	@Override
	public void delete() throws PssInternalException {
		super.delete();
		updateCache();
	}

	private void updateCache() throws PssInternalException {
		CacheUpdate update = new CacheUpdate();
		update.updateUpdate();
	}
}
