package com.sydalia.insight.setup.components.types.apptiertype;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.factory.ClassesTable;

import java.util.LinkedList;

/**
 * Factory for other App Tier types
 */
public class FactoryOtherAppTierType
{
    /**
     * Shared by all instances. The first constructor call fills it and later calls reuse it.
     */
    private static ClassesTable <OtherAppTierType> m_apptierTypes = null;

    /**
     * default constructor
     *
     */
    public FactoryOtherAppTierType()
    {
        if (m_apptierTypes == null)
        {
            // initialize all app tier types
            ClassesTable<OtherAppTierType> table = new ClassesTable<OtherAppTierType>();
            table.addClassHandler(new OtherAppTierTypeFrontEnd().getCode(), OtherAppTierTypeFrontEnd.class);
            table.addClassHandler(new OtherAppTierTypeApplication().getCode(), OtherAppTierTypeApplication.class);
            table.addClassHandler(new OtherAppTierTypeDatabase().getCode(), OtherAppTierTypeDatabase.class);
            // Assigned only after all three types are registered, so a failed registration leaves
            // it null for the next constructor to build again.
            m_apptierTypes = table;
        }
    }

    /**
     * get the other app tier type by app tier type name
     * @param apptierTypeName - app tier type name
     * @return other app tier type object
     * @throws PssInternalException
     */
    public OtherAppTierType getByName(String apptierTypeName) throws PssInternalException
    {

        return m_apptierTypes.getClassInstance(apptierTypeName, true);
    }

    /**
     * Builds a new list on each call, in the order the table returns its handlers. Callers may
     * change the list without affecting the table.
     */
    public LinkedList<OtherAppTierType> getAllTypes() throws PssInternalException
    {
        LinkedList<OtherAppTierType> types = new LinkedList<OtherAppTierType>();
        for (Object handler : m_apptierTypes.getAllHandlers())
        {
            OtherAppTierType apptierType = (OtherAppTierType) handler;
            types.add(apptierType);
        }
        return types;
    }

}
