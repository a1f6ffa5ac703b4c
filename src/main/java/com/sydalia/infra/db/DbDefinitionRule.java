/*
 * Abstract stored rule keyed by an integer id that points to its owning definition through a
 * definition id and carries a deleted flag. Subclasses supply the column names and query file,
 * which the overrides pass to the base class. loadObject and fillObjectProperties mirror each
 * other, storing the flag as "T" or "F". DbDefinition walks these rules to delete them and to
 * manage their translated-id rows, using each rule's id and simple class name.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.exception.PssInternalException;

import java.util.HashMap;

public abstract class DbDefinitionRule extends DatabaseObjectKeyInteger {
    
    private Integer m_definitionId;
    protected boolean m_deleted;
    
    protected abstract String getIdFieldName();
    protected abstract String getDefinitionIdFieldName();
    protected abstract String getQueryFileName();
    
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
    
    public DbDefinitionRule(HashMap<String, String> dbResultRow, String columnNamePrefix) throws PssInternalException {
        super(dbResultRow, columnNamePrefix);
    }

    public DbDefinitionRule() throws PssInternalException {
    }
    
    public DbDefinitionRule(int id, boolean addMode) {
        super(id, addMode);
    }

    @Override
    protected boolean loadObject(HashMap<String, String> dbResultRow, UpdateVersion fromVersion)
            throws PssInternalException {
        // Integer.valueOf throws NumberFormatException if the definition id column is null or not
        // numeric.
        m_definitionId = Integer.valueOf(dbResultRow.get(getDefinitionIdFieldName()));
        // Any value other than exactly "T", null included, reads as not deleted.
        m_deleted = "T".equals(dbResultRow.get(getDeletedFieldName()));
        return true;
    }
    
    protected abstract String getDeletedFieldName();
    
    @Override
    protected void fillObjectProperties(Parameters queryParameters, boolean forUpdate) throws PssInternalException {
        // intValue() throws NullPointerException unless a definition id was loaded or set before
        // saving.
        queryParameters.setParameter(getDefinitionIdFieldName(), m_definitionId.intValue());
        queryParameters.setParameter(getDeletedFieldName(), m_deleted ? "T" : "F");
    }
    
    /// <summary>
	/// Get the definition id associated to this rule
	/// </summary>
	/// <returns>The definition id associated with this rule</returns>
    public Integer getDefinitionId() throws PssInternalException {
        load();
        return m_definitionId;
    }
    
    /// <summary>
	/// Set the definition id associated to this rule
	/// </summary>
	/// <param name="id">Definition id to associate to this rule</param>
    public void setDefinitionId(Integer id) throws PssInternalException {
        // Null is accepted here, but fillObjectProperties needs a non-null id when the rule is
        // saved.
        load();
        m_definitionId = id;
    }
    
    public boolean getDeleted() throws PssInternalException {
        load();
        return m_deleted;
    }
}
