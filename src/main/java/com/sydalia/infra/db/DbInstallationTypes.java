/*
 * Holds a list of installation types read from the database in query order, and can leave out
 * those flagged deleted.
 */
package com.sydalia.infra.db;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.I3DbQuery;

import java.util.LinkedList;

public class DbInstallationTypes
{
    private static final String QUERIES_FILE = "in_db_installation_types.xml";

    private LinkedList<DbInstallationType> m_installationTypes = new LinkedList<DbInstallationType>();

    public LinkedList<DbInstallationType> getList()
    {
        // Returns the list itself, not a copy, so changes a caller makes show up in this holder.
        return m_installationTypes;
    }

    public void add(DbInstallationType dbInstallationType)
    {
        m_installationTypes.add(dbInstallationType);
    }

    public static DbInstallationTypes loadAll() throws PssInternalException
    {
        return loadAll(false);
    }

    public static DbInstallationTypes loadAllIncludeDeleted() throws PssInternalException
    {
        return loadAll(true);
    }

    private static DbInstallationTypes loadAll(boolean includeDeleted) throws PssInternalException
    {
        DbInstallationTypes dbInstallationTypes = new DbInstallationTypes();
        // The include-deleted query runs in both cases. Deleted types are dropped here by checking
        // each row's deleted flag, so includeDeleted false keeps only rows whose flag is false.
        I3DbQuery iter = new I3DbQuery("GetAllInstallationTypesIncludeDeleted", QUERIES_FILE);

        while (iter.skipToNextRow())
        {
            DbInstallationType dbInstallationType = new DbInstallationType(iter.getCurrentRowValues());
            if ((includeDeleted == false) && (dbInstallationType.getIsDeleted()))
                continue;

            dbInstallationTypes.add(dbInstallationType);
        }

        return dbInstallationTypes;
    }
}
