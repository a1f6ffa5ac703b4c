/*
 * Keeps two static version tables that the first constructor call builds together: a full one, and
 * a newer one that omits the oldest version. getByName picks a table for each lookup by asking
 * EntryOracleVersion whether the setup process allows the requested code. getAllTypes always lists
 * the full table, sorted numerically.
 */
package com.sydalia.oracle.setup.components.types.version;

import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleVersion;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.factory.ClassesTable;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;

public class FactoryOracleVersion
{
    private static ClassesTable<OracleVersion> m_types = null;
    private static ClassesTable<OracleVersion> m_typesNew = null;

    /** Constructor */
    public FactoryOracleVersion()
        throws PssInternalException
    {
        // Only m_types is tested, so if the constructor throws after m_typesNew is set, a later
        // construction rebuilds both tables.
        if(m_types == null)
        {
            ClassesTable<OracleVersion> classesTable = new ClassesTable<OracleVersion>();

            // This first table holds "90", "100" and "110" but not "81".
            classesTable.addClassHandler(new OracleVersion9().getCode(),
                                         OracleVersion9.class);
            classesTable.addClassHandler(new OracleVersion10().getCode(),
                                         OracleVersion10.class);
            classesTable.addClassHandler(new OracleVersion11().getCode(),
                                         OracleVersion11.class);

            m_typesNew = classesTable;

            // A fresh table is needed because the first one is kept as m_typesNew.
            classesTable = new ClassesTable<OracleVersion>();

            classesTable.addClassHandler(new OracleVersion8().getCode(),
                                         OracleVersion8.class);
            classesTable.addClassHandler(new OracleVersion9().getCode(),
                                         OracleVersion9.class);
            classesTable.addClassHandler(new OracleVersion10().getCode(),
                                         OracleVersion10.class);
            classesTable.addClassHandler(new OracleVersion11().getCode(),
                                         OracleVersion11.class);

            m_types = classesTable;
        }
    }

    /**
     * Looks up a version in the full table when the process allows it, otherwise
     * in the table without the oldest version.
     */
    public OracleVersion getByName(String codeDescription,
                                   SetupProcess setupProcess)
        throws PssInternalException
    {
        // When the check is false, a request for "81" goes to m_typesNew, which has no entry for
        // that code. Other codes resolve to the same classes either way.
        if(EntryOracleVersion.isAllowVersion(setupProcess, codeDescription))
        {
            return m_types.getClassInstance(codeDescription, true);
        }
        else
        {
            return m_typesNew.getClassInstance(codeDescription, true);
        }
    }

    /**
     * @return all versions, sorted numerically
     */
    public LinkedList<OracleVersion> getAllTypes()
        throws PssInternalException
    {
        LinkedList<OracleVersion> types = new LinkedList<OracleVersion>();

        Iterator<?> ite = m_types.getAllHandlers().iterator();
        while(ite.hasNext())
        {
            OracleVersion type = (OracleVersion)ite.next();

            types.add(type);
        }

        // Numeric order gives 81, 90, 100, 110, whereas sorting as strings would put "100" and
        // "110" before "81".
        Collections.sort(types);

        return types;
    }
}
