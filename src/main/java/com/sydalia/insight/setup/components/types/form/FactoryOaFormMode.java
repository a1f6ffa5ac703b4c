/*
 * Maps form mode codes to their mode classes in one static table shared by every factory instance,
 * then returns the mode for a given code or all registered modes. The first constructor call fills
 * the table and later calls reuse it.
 */
package com.sydalia.insight.setup.components.types.form;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.factory.ClassesTable;

import java.util.LinkedList;

/**
 * Factory for Oracle Applications form modes
 */
public class FactoryOaFormMode
{
    private static ClassesTable <OaFormMode> m_types = null;

    public FactoryOaFormMode() throws PssInternalException
    {
        if (m_types == null)
        {
            // initialize all form modes
            ClassesTable<OaFormMode> table = new ClassesTable<OaFormMode>();
            // Each key comes from a throwaway instance's getCode, so lookups by name use the same
            // code the mode reports.
            table.addClassHandler(new OaFormModeListener().getCode(), OaFormModeListener.class);
            table.addClassHandler(new OaFormModeServlet().getCode(), OaFormModeServlet.class);
            m_types = table;
        }
    }

    public OaFormMode getByName(String name) throws PssInternalException
    {
        return m_types.getClassInstance(name, true);
    }

    public LinkedList<OaFormMode> getAllTypes() throws PssInternalException
    {
        LinkedList<OaFormMode> types = new LinkedList<OaFormMode>();
        for (Object handler : m_types.getAllHandlers())
        {
            OaFormMode mode = (OaFormMode) handler;
            types.add(mode);
        }
        return types;
    }
}
