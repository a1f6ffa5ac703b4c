/*
 * Base for history sizes whose codes are numeric strings. compareTo parses both codes as integers,
 * so ordering is by value, and a code that is not an integer makes compareTo throw
 * NumberFormatException. getResourceTextPrefix supplies "ORACLE_HISTORY_" to Code.
 */
package com.sydalia.oracle.setup.components.types.historysize;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.collection.Code;

public abstract class OracleHistorySize extends Code
    implements Comparable<OracleHistorySize>
{
    /**
     * Constructor
     * @param code - the history size code
     */
    protected OracleHistorySize(String code)
        throws PssInternalException
    {
        super(code);
    }

    /**
     * {@inheritDoc}
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    public int compareTo(OracleHistorySize other)
    {
        return new Integer(getCode()).compareTo(new Integer(other.getCode()));
    }

    /**
     * {@inheritDoc}
     * @see com.sydalia.shared.util.collection.Code#getResourceTextPrefix()
     */
    @Override
    protected String getResourceTextPrefix()
    {
        return "ORACLE_HISTORY_";
    }
}
