/*
 * Maps connect-as codes to their classes in a table that all factory instances share. Callers can
 * look up one type by its code or list every registered type in order. The constructor fills the
 * table once, and getByName and getAllTypes then read it.
 */
package com.sydalia.oracle.setup.components.types.connectas;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.factory.ClassesTable;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;

public class FactoryOracleConnectAs
{
    private static ClassesTable<OracleConnectAs> m_types = null;

    /** Constructor */
    public FactoryOracleConnectAs()
        throws PssInternalException
    {
        if(m_types == null)
        {
            ClassesTable<OracleConnectAs> classesTable = new ClassesTable<OracleConnectAs>();

            // Each handler is keyed by the getCode() value of a throwaway instance, so the key is
            // the code that class reports.
            classesTable.addClassHandler(new OracleConnectAsNormal().getCode(),
                                         OracleConnectAsNormal.class);
            classesTable.addClassHandler(new OracleConnectAsSysDba().getCode(),
                                         OracleConnectAsSysDba.class);

            // Assigned only after both entries are added, so a constructor that throws midway
            // leaves m_types null and a later construction retries.
            m_types = classesTable;
        }
    }

    public OracleConnectAs getByName(String codeDescription)
        throws PssInternalException
    {
        return m_types.getClassInstance(codeDescription, true);
    }

    /**
     * @return all connect-as types, sorted by their order
     */
    public LinkedList<OracleConnectAs> getAllTypes()
        throws PssInternalException
    {
        LinkedList<OracleConnectAs> types = new LinkedList<OracleConnectAs>();

        Iterator<?> ite = m_types.getAllHandlers().iterator();
        while(ite.hasNext())
        {
            OracleConnectAs as = (OracleConnectAs)ite.next();

            types.add(as);
        }

        // Sorts by the order passed to each constructor, which puts SYSDBA (1) before Normal (2).
        Collections.sort(types);

        return types;
    }
}
