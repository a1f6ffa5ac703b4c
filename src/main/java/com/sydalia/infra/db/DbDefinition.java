/*
 * Abstract stored definition keyed by an integer id, holding a name, a proxy id and a deleted
 * flag, whose subclasses supply the column names and query file that the overrides hand to the
 * base class. loadObject reads these three values from a result row, and fillObjectProperties
 * writes them back into query parameters, with the flag stored as "T" or "F". The rest keeps
 * translated-id rows in step with the proxy setting, both for the definition and for each rule
 * returned by getRules. A translated-id row is found by proxy, main id and the simple class name
 * of the definition or rule, so a subclass and its rule classes each get their own rows.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.HsqldbSequence;

import java.util.HashMap;
import java.util.List;

public abstract class DbDefinition extends DatabaseObjectKeyInteger {

    private String m_name;
    private int m_proxyId;
    protected boolean m_deleted;
    
    protected abstract String getIdFieldName();
    protected abstract String getNameFieldName();
    protected abstract String getProxyIdFieldName();
    protected abstract String getQueryFileName();
    protected abstract String getDeletedFieldName();
    
    @Override
    protected boolean isUpdatable() {
        return true;
    }
    
    @Override
    protected String getQueriesFile() {
        return getQueryFileName();
    }
    
    @Override
    protected String getIdField() {
        return getIdFieldName();
    }

    public DbDefinition(HashMap<String, String> dbResultRow, String columnNamePrefix) throws PssInternalException {
        super(dbResultRow, columnNamePrefix);
    }
    
    public DbDefinition() throws PssInternalException {
    }
    
    public DbDefinition(int id, boolean addMode) {
        super(id, addMode);
    }
    
    @Override
    protected boolean loadObject(HashMap<String, String> dbResultRow, UpdateVersion fromVersion) throws PssInternalException {
        m_name = dbResultRow.get(getNameFieldName());
        // Integer.parseInt throws NumberFormatException if the proxy column is null or not
        // numeric, so every stored row needs a proxy id.
        m_proxyId = Integer.parseInt(dbResultRow.get(getProxyIdFieldName()));
        // Any value other than exactly "T", null included, reads as not deleted.
        m_deleted = "T".equals(dbResultRow.get(getDeletedFieldName()));
        return true;
    }

    @Override
    protected void fillObjectProperties(Parameters queryParameters, boolean forUpdate) throws PssInternalException {
        queryParameters.setParameter(getNameFieldName(), m_name);
        queryParameters.setParameter(getProxyIdFieldName(), m_proxyId);
        queryParameters.setParameter(getDeletedFieldName(), m_deleted ? "T" : "F");
    }
    
    /// <summary>
	/// Set the definition's name
	/// </summary>
    public void setName(String name) throws PssInternalException {
        // Each accessor calls load() before touching its field.
        load();
        m_name = name;
    }
    
    /// <summary>
	/// Get the definition's name
	/// </summary>
    public String getName() throws PssInternalException {
        load();
        return m_name;
    }
    
    /// <summary>
	/// Set the definition's proxy id
	/// </summary>
	/// <param name="dbProxyId"></param>
    public void setProxyId(int dbProxyId) throws PssInternalException {
        load();
        m_proxyId = dbProxyId;
    }
    
    /// <summary>
	/// Get the definition's proxy id
	/// </summary>
    public int getProxyId() throws PssInternalException {
        load();
        return m_proxyId;
    }

    /**
     * Only rules not flagged deleted (getRules(false)) are deleted, and they go before the
     * definition itself.
     */
    public void deleteDefinition() throws PssInternalException {
        for (DbDefinitionRule rule : getRules(false)) {
            rule.delete();
        }
        delete();
    }

    public abstract List<DbDefinitionRule> getRules(boolean includeDeleted) throws PssInternalException;

    public boolean getDeleted() throws PssInternalException {
        load();
        return m_deleted;
    }
    
    public void updateTranslations() throws PssInternalException {
        // Create translation ids
        int proxyId = getProxyId();
        // PROXY_ALL_ID spreads the definition over every proxy loaded by DbProxies.loadAll(false);
        // any other id narrows it to that single proxy.
        if (proxyId == DbProxy.PROXY_ALL_ID) {
            // A proxy id of -1 means all proxies need to be populated
            DbProxies proxies = DbProxies.loadAll(false);
            for (DbProxy proxy : proxies) {
                addTranslationId(proxy, getId(), getClass().getSimpleName());
                addTranslationIdToRules(proxy);
            }
        } else {
            // Delete all the existing translated ids which belong to a proxy other than the current one
            DbProxyTranslatedIds dbProxyTranslatedIdList = DbProxyTranslatedIds.loadByMainId(getId(), this
                    .getClass().getSimpleName());

            // With proxyId 3 and existing rows on proxies 2 and 3, the row on 2 and its rules'
            // rows are removed, and the row on 3 is kept.
            for (DbProxyTranslatedId dbProxyTranslatedIdObj : dbProxyTranslatedIdList.getList()) {
                if (dbProxyTranslatedIdObj.getProxy().getId() != proxyId) {
                    deleteTranslationId(dbProxyTranslatedIdObj);
                }
            }

            // Add the current proxy id if missing
            DbProxy dbProxy = DbProxy.loadById(proxyId, true);
            addTranslationId(dbProxy, getId(), getClass().getSimpleName());
            addTranslationIdToRules(dbProxy);
        }
    }

    /**
     * Deletes the translated-id rows of the definition and of its rules on each of the proxies,
     * except on keepProxy (null keeps none).
     */
    public void deleteTranslations(DbProxies proxies, DbProxy keepProxy) throws PssInternalException {
        for (DbProxy proxy : proxies) {
            // Proxies are matched by id, not by reference, so a separately loaded copy of
            // keepProxy is still skipped.
            if (keepProxy != null && proxy.getId() == keepProxy.getId()) {
                continue;
            }
            // With mandatory false, a proxy that has no row for this definition gives null and is
            // skipped.
            DbProxyTranslatedId dbProxyTranslatedId = DbProxyTranslatedId.loadByProxyAndMainId(proxy, getId(), getClass().getSimpleName(), false);
            if (dbProxyTranslatedId != null) {
                deleteTranslationId(dbProxyTranslatedId);
            }
        }
    }

    private void addTranslationIdToRules(DbProxy proxy) throws PssInternalException {
        // Only rules not flagged deleted get new rows.
        for (DbDefinitionRule rule : getRules(false)) {
            addTranslationId(proxy, rule.getId(), rule.getClass().getSimpleName());
        }
    }

    private void addTranslationId(DbProxy dbProxy, int mainId, String mainType) throws PssInternalException {
        // The method does nothing when a row already exists for this proxy, id and type, so
        // repeated calls add no duplicates.
        DbProxyTranslatedId dbProxyTranslatedId = DbProxyTranslatedId.loadByProxyAndMainId(dbProxy, mainId, mainType, false);
        boolean doSave = false;
        if (dbProxyTranslatedId == null) {
            // Create new translated id
            dbProxyTranslatedId = new DbProxyTranslatedId(dbProxy, mainId, mainType, true);
            // A new row takes its proxy-side id from the next HsqldbSequence counter value before
            // it is saved.
            dbProxyTranslatedId.setIdProxy(HsqldbSequence.getCounter());
            doSave = true;
        }
        
        if (doSave) {
            dbProxyTranslatedId.addOrUpdate();
        }
    }

    private void deleteTranslationId(DbProxyTranslatedId dbProxyTranslatedId) throws PssInternalException {
        // Delete rule ids as well
        for (DbDefinitionRule rule : getRules(true)) {
            DbProxyTranslatedId ruleTranslatedId = DbProxyTranslatedId.loadByProxyAndMainId(dbProxyTranslatedId.getProxy(), rule.getId(), rule.getClass().getSimpleName(), false);
            if (ruleTranslatedId != null) {
                ruleTranslatedId.delete();
            }
        }
        // The definition's own row is deleted after the rows of its rules.
        dbProxyTranslatedId.delete();
    }
}
