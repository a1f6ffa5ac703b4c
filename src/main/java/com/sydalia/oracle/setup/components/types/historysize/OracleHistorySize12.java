package com.sydalia.oracle.setup.components.types.historysize;

import com.sydalia.shared.exception.PssInternalException;

public class OracleHistorySize12 extends OracleHistorySize
{
    /** Constructor */
    public OracleHistorySize12()
        throws PssInternalException
    {
        // History size with code "12", sorted numerically between "8" and "24".
        super("12");
    }
}
