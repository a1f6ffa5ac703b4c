/*
 * Keeps one static table from protocol type codes to their classes, filled by the first
 * constructor call and reused by every later instance. getByName looks up a single type by its
 * code, while getAllTypes copies every registered handler into a new list.
 */
package com.sydalia.insight.setup.components.types.protocoltype;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.factory.ClassesTable;

import java.util.LinkedList;

/**
 * Factory for other protocol types
 */
public class FactoryOtherProtocolType
{
    private static ClassesTable <OtherProtocolType> m_protocolTypes = null;

    /**
     * default constructor
     *
     */
    public FactoryOtherProtocolType()
    {
        if (m_protocolTypes == null)
        {
            // initialize all protocol types
            ClassesTable<OtherProtocolType> table = new ClassesTable<OtherProtocolType>();
            // Each key is read from a throwaway instance's getCode, so names passed to getByName
            // must match those codes.
            table.addClassHandler(new OtherProtocolTypeOther().getCode(), OtherProtocolTypeOther.class);
            table.addClassHandler(new OtherProtocolTypeCitrix().getCode(), OtherProtocolTypeCitrix.class);
            m_protocolTypes = table;
        }
    }

    /**
     * get the other protocol type by protocol type name
     * @param protocolTypeName
     * @return other protocol type object
     * @throws PssInternalException
     */
    public OtherProtocolType getByName(String protocolTypeName) throws PssInternalException
    {
        try
        {
            return m_protocolTypes.getClassInstance(protocolTypeName, true);
        }
        catch (InfraException e)
        {
            // The lookup failure is kept as the cause under a message saying the protocol type
            // could not be created; other exceptions pass through unchanged.
            throw new InfraException(e, "failed creating other protocol type ");
        }
    }
    
    public LinkedList<OtherProtocolType> getAllTypes() throws PssInternalException
    {
        LinkedList<OtherProtocolType> types = new LinkedList<OtherProtocolType>();
        // The cast treats every handler as an OtherProtocolType, and the list is new on each call,
        // so callers may change it.
        for (Object handler : m_protocolTypes.getAllHandlers())
        {
            OtherProtocolType protocolType = (OtherProtocolType) handler;
            types.add(protocolType);
        }
        return types;
    }

}
