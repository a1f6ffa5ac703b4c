/*
 * Base for connect-as types that carries a code through Code plus an int sort position. compareTo
 * orders types ascending by that position, so a lower order lists first and equal orders compare
 * as 0.
 */
package com.sydalia.oracle.setup.components.types.connectas;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.collection.Code;

public abstract class OracleConnectAs extends Code
    implements Comparable<OracleConnectAs>
{
    private int m_order;

    /**
     * @param code - the connect-as code
     * @param order - the sort position
     */
    protected OracleConnectAs(String code,
                              int order)
        throws PssInternalException
    {
        super(code);

        m_order = order;
    }

    /**
     * {@inheritDoc}
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    public int compareTo(OracleConnectAs other)
    {
        return new Integer(m_order).compareTo(other.m_order);
    }
}
