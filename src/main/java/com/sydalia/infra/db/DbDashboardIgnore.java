/*
 * Maps one updatable dashboard ignore row: the proxy it applies to, the item key and the expiry
 * time in milliseconds. loadObject reads a row into the fields, fillObjectProperties writes them
 * back, and each getter calls load() first. The class has no setters, so the fields change only
 * through loadObject.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.DbField;

import java.util.HashMap;

/**
 * A dashboard item the user chose to ignore on a proxy until a given time.
 */
public class DbDashboardIgnore extends DatabaseObjectKeyInteger {
	private static final String QUERIES_FILE = "in_db_dashboard_ignore.xml";

	public static final String ID = "DI_ID";
	public static final String PROXY = "DI_PROXY";
	public static final String ITEM_KEY = "DI_ITEM_KEY";
	public static final String EXPIRE = "DI_EXPIRE";

	private DbProxy m_proxy;
	private String m_itemKey;
	private Long m_expire;

	public DbDashboardIgnore() throws PssInternalException {
		super();
	}

	public DbDashboardIgnore(int id, boolean addMode) {
		super(id, addMode);
	}

	public DbDashboardIgnore(HashMap<String, String> row, String prefix) throws PssInternalException {
		super(row, prefix);
	}

	@Override
	protected String getIdField() {
		return ID;
	}

	@Override
	protected String getQueriesFile() {
		return QUERIES_FILE;
	}

	@Override
	protected boolean isUpdatable() {
		return true;
	}

	@Override
	protected void fillObjectProperties(Parameters properties, boolean isForDb) throws PssInternalException {
		// m_proxy is dereferenced here, so it must be set before the ignore is written. The expiry
		// goes out through DbField.toTime, the same conversion DbDashboardIgnores uses for its NOW
		// parameter.
		properties.setParameter(PROXY, m_proxy.getId());
		properties.setParameter(ITEM_KEY, m_itemKey);
		properties.setParameter(EXPIRE, DbField.toTime(m_expire, true));
	}

	@Override
	protected boolean loadObject(HashMap<String, String> dbResult, UpdateVersion fromVersion) throws PssInternalException {
		// Only the proxy id is taken, with addMode false; parseInt throws on a null or non-numeric
		// column.
		m_proxy = new DbProxy(Integer.parseInt(dbResult.get(PROXY)), false);
		m_itemKey = dbResult.get(ITEM_KEY);
		m_expire = new DbField(dbResult.get(EXPIRE)).getTime();
		return true;
	}

	public DbProxy getProxy() throws PssInternalException {
		load();
		return m_proxy;
	}

	public String getItemKey() throws PssInternalException {
		load();
		return m_itemKey;
	}

	/**
	 * @return the time (ms) the ignore ends
	 */
	public Long getExpire() throws PssInternalException {
		load();
		return m_expire;
	}
}
