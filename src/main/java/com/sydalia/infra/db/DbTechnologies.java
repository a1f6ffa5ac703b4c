package com.sydalia.infra.db;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.I3DbQuery;

import java.util.LinkedList;

/**
 * Loads all DB technologies.
 */
public class DbTechnologies {
    /** Queries XML file. */
    static private final String QUERIES_FILE = "in_db_technologies.xml";

    /** A list of DB technologies. */
    private LinkedList<DbTechnology> m_technologies = new LinkedList<DbTechnology>();

    /**
     * Returns a list of technologies.
     * 
     * @return a list of technologies.
     */
    public LinkedList<DbTechnology> getList() {
        return m_technologies;
    }

    /**
     * Adds technology.
     * 
     * @param technology
     */
    public void add(DbTechnology technology) {
        m_technologies.add(technology);
    }

    /**
     * Loads all technologies.
     * 
     * @return technologies.
     * @throws PssInternalException
     */
    public static DbTechnologies loadAll() throws PssInternalException {
        // Deleted technologies are left out.
        return loadAll(false);
    }

    /**
     * Loads all technologies including those that were deleted.
     * 
     * @return technologies.
     * @throws PssInternalException
     */
    public static DbTechnologies loadAllIncludeDeleted() throws PssInternalException {
        return loadAll(true);
    }

    /**
     * Load all technologies.
     * 
     * @param includeDeleted
     *            Indicates should to include deleted technologies
     * @return technologies.
     * @throws PssInternalException
     */
    private static DbTechnologies loadAll(boolean includeDeleted) throws PssInternalException {
        DbTechnologies dbTechnologies = new DbTechnologies();
        // The include-deleted query always runs; when deleted rows are not wanted, they are
        // dropped in memory below.
        I3DbQuery query = new I3DbQuery("GetAllTechnologiesIncludeDeleted", QUERIES_FILE);
        while (query.skipToNextRow()) {
            DbTechnology dbTechnology = new DbTechnology(query.getCurrentRowValues());
            if (!includeDeleted && dbTechnology.getIsDeleted())
                continue;
            dbTechnologies.add(dbTechnology);
        }
        return dbTechnologies;
    }
    
    /**
     * Returns DbTechnology by code
     * 
     * @param code
     * @return technology
     * @throws PssInternalException
     */
    public DbTechnology getTechnology(String code) throws PssInternalException {
        // Linear search that returns the first technology whose code equals the argument. Every
        // stored technology must have a non-null code, or a NullPointerException is thrown.
        for (DbTechnology dbTechnology: m_technologies)
            if (dbTechnology.getCode().equals(code))
                return dbTechnology;
        
        // Reached when no code matches, including when code is null.
        return null;
    }
}
