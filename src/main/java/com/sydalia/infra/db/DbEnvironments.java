/*
 * Holds an ordered list of environments and builds it from queries. loadAll runs one query that
 * returns every environment, deleted ones included. It then drops deleted and per-user rows
 * according to two flags, and the per-user loaders narrow that list further by owner. The proxy
 * and application-type loaders keep every row they get. Each query is freed in a finally block, so
 * its result set is released even when building an environment throws.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.I3DbResultSetQuery;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public class DbEnvironments implements Iterable<DbEnvironment> {
    // File with SQL Statements
    private static final String QUERIES_FILE = "in_db_environments.xml";

    /**
     * Elements are stored as EnhancedDbEnvironment but handed out as DbEnvironment by iterator().
     */
    protected LinkedList<EnhancedDbEnvironment> m_environments = new LinkedList<EnhancedDbEnvironment>();

    public void add(EnhancedDbEnvironment dbEnvironment) {
        m_environments.add(dbEnvironment);
    }

    /**
     * Adds the environment unless one with its key is already in the list.
     * 
     * @return true if the environment was added
     */
    public boolean addIfNotExists(DbEnvironment dbEnvironment) throws PssInternalException {
        // Duplicate detection rests on contains, and so on the equals of the stored elements.
        if (m_environments.contains(dbEnvironment)) {
            return false;
        }
        if (dbEnvironment instanceof EnhancedDbEnvironment) {
            add((EnhancedDbEnvironment) dbEnvironment);
        } else {
            // A plain DbEnvironment is wrapped, so the list keeps only the enhanced type that
            // filterByOwner needs for isPerUser.
            add(new EnhancedDbEnvironment(dbEnvironment, false));
        }
        return true;
    }

    public int size() {
        return m_environments.size();
    }

    public Iterator<DbEnvironment> iterator() {
        // Returns a read-only view, so remove() through this iterator throws
        // UnsupportedOperationException; getList gives the live list instead.
        return Collections.<DbEnvironment> unmodifiableList(m_environments).iterator();
    }

    public static DbEnvironments loadAll() throws PssInternalException {
        return loadAll(false, false);
    }

    public static DbEnvironments loadAllIncludeDeleted() throws PssInternalException {
        return loadAll(false, true);
    }

    public static DbEnvironments loadAllIncludingUsersSpecific() throws PssInternalException {
        return loadAll(true, false);
    }

    /**
     * userId must be a decimal string, or Integer.parseInt throws NumberFormatException. System
     * environments, which are not per-user, are kept too.
     */
    public static DbEnvironments loadAllForUserIncludingOriginal(String userId)
            throws PssInternalException {
        DbEnvironments environments = loadAll(true, false);
        return environments.filterByOwner(Integer.parseInt(userId), true);
    }

    public static DbEnvironments loadAllForUser(String userId) throws PssInternalException {
        DbEnvironments environments = loadAll(true, false);
        return environments.filterByOwner(Integer.parseInt(userId), false);
    }

    /**
     * Builds a new list and leaves this one unchanged. Take user 12 with three environments: one
     * per-user owned by 12, one per-user owned by 3, and one that is not per-user. With
     * includeOriginals true it keeps the first and third; with false it keeps only the first.
     */
    private DbEnvironments filterByOwner(int userId, boolean includeOriginals)
            throws PssInternalException {
        DbEnvironments environments = new DbEnvironments();
        for (Iterator<EnhancedDbEnvironment> i = m_environments.iterator(); i
                .hasNext();) {
            EnhancedDbEnvironment environment = i.next();
            if ((environment.getOwnerId() == userId)
                    || ((includeOriginals) && (!environment.isPerUser()))) {
                environments.add(environment);
            }
        }
        return environments;
    }

    /**
     * With (false, false), deleted and per-user rows are both skipped. With (true, false), only
     * deleted rows are skipped. With (false, true), only per-user rows are skipped.
     */
    private static DbEnvironments loadAll(boolean forIncludingUserSpecific,
            boolean forIncludeDeleted) throws PssInternalException {
        DbEnvironments environments = new DbEnvironments();

        // Query the DB to get all environments. This query must exist in
        // the queries file.
        I3DbResultSetQuery query = new I3DbResultSetQuery(
                "GetAllEnvironmentsIncludeDeleted", QUERIES_FILE);
        try {
            HashMap<String, String> dbHashMapResult;
            while ((dbHashMapResult = query.getNext()) != null) {
                EnhancedDbEnvironment environment = new EnhancedDbEnvironment(dbHashMapResult);
                // A row is skipped if it is deleted and deleted rows are not wanted, or if it is
                // per-user and per-user rows are not wanted.
                if (((!forIncludeDeleted) && (environment.getIsDeleted()))
                        || ((!forIncludingUserSpecific) && (environment.isPerUser()))) {
                    continue;
                }
                environments.add(environment);
            }
        } finally {
            query.free();
        }
        return environments;
    }

    public static DbEnvironments loadByProxy(DbProxy dbProxy) throws PssInternalException {
        DbEnvironments environments = new DbEnvironments();

        Parameters parameters = new Parameters();
        // Unlike loadAll, this query and loadByType keep deleted and per-user rows alike.
        parameters.setParameter(DbEnvironment.PROXY, dbProxy.getId());
        // Query the DB to get all environments of the proxy. This query must
        // exist in the queries file.
        I3DbResultSetQuery query = new I3DbResultSetQuery(
            "GetEnvironmentsByProxy", QUERIES_FILE, parameters, null );
        try {
            HashMap<String, String> dbHashMapResult;
            while ((dbHashMapResult = query.getNext()) != null) {
                EnhancedDbEnvironment environment = new EnhancedDbEnvironment(dbHashMapResult);
                environments.add(environment);
            }
        } finally {
            query.free();
        }
        return environments;
    }

    /**
     * The environments created for the application type.
     */
    public static DbEnvironments loadByType(DbApplicationType applicationType) throws PssInternalException {
        DbEnvironments environments = new DbEnvironments();

        Parameters parameters = new Parameters();
        // applicationType must not be null, because its id is read directly.
        parameters.setParameter(DbEnvironment.APPLICATION_TYPE, applicationType.getId());
        I3DbResultSetQuery query = new I3DbResultSetQuery(
            "GetEnvironmentsByApplicationType", QUERIES_FILE, parameters, null );
        try {
            HashMap<String, String> dbHashMapResult;
            while ((dbHashMapResult = query.getNext()) != null) {
                environments.add(new EnhancedDbEnvironment(dbHashMapResult));
            }
        } finally {
            query.free();
        }
        return environments;
    }

    /**
     * Returns the live backing list, so changes made through it change this object.
     */
    public LinkedList<EnhancedDbEnvironment> getList() {
        return m_environments;
    }
}
