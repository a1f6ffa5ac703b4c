/*
 * Maps history-size codes to their classes in a static table that the first constructor call
 * builds and all instances share. getByName looks up one size by its code. getAllTypes copies
 * every registered size into a new list and sorts it numerically by code.
 */
package com.sydalia.oracle.setup.components.types.historysize;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.factory.ClassesTable;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;

public class FactoryOracleHistorySize
{
    private static ClassesTable<OracleHistorySize> m_types = null;

    /** Constructor */
    public FactoryOracleHistorySize()
        throws PssInternalException
    {
        if(m_types == null)
        {
            ClassesTable<OracleHistorySize> classesTable = new ClassesTable<OracleHistorySize>();

            // Keys come from the getCode() value of a throwaway instance of each class, so each
            // key matches what that class reports.
            classesTable.addClassHandler(new OracleHistorySize1().getCode(),
                                         OracleHistorySize1.class);
            classesTable.addClassHandler(new OracleHistorySize2().getCode(),
                                         OracleHistorySize2.class);
            classesTable.addClassHandler(new OracleHistorySize4().getCode(),
                                         OracleHistorySize4.class);
            classesTable.addClassHandler(new OracleHistorySize8().getCode(),
                                         OracleHistorySize8.class);
            classesTable.addClassHandler(new OracleHistorySize12().getCode(),
                                         OracleHistorySize12.class);
            classesTable.addClassHandler(new OracleHistorySize24().getCode(),
                                         OracleHistorySize24.class);
            classesTable.addClassHandler(new OracleHistorySize48().getCode(),
                                         OracleHistorySize48.class);

            // Published only after all seven entries are added, so if a constructor throws
            // partway, m_types stays null and a later construction rebuilds it.
            m_types = classesTable;
        }
    }

    public OracleHistorySize getByName(String codeDescription)
        throws PssInternalException
    {
        return m_types.getClassInstance(codeDescription, true);
    }

    /**
     * @return all history sizes, sorted numerically
     */
    public LinkedList<OracleHistorySize> getAllTypes()
        throws PssInternalException
    {
        LinkedList<OracleHistorySize> types = new LinkedList<OracleHistorySize>();

        Iterator<?> ite = m_types.getAllHandlers().iterator();
        while(ite.hasNext())
        {
            OracleHistorySize type = (OracleHistorySize)ite.next();

            types.add(type);
        }

        // The numeric sort yields 1, 2, 4, 8, 12, 24, 48, whereas sorting as strings would put
        // "12" before "2".
        Collections.sort(types);

        return types;
    }
}
