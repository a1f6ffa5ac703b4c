package com.sydalia.oracle.setup.components.types.historysize;

import com.sydalia.shared.exception.PssInternalException;

public class OracleHistorySize2 extends OracleHistorySize
{
    /** Constructor */
    public OracleHistorySize2()
        throws PssInternalException
    {
        // History size with code "2", sorted second by value even though "12" precedes it as a
        // string.
        super("2");
    }
}
