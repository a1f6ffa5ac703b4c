package com.sydalia.oracle.setup.components.types.historysize;

import com.sydalia.shared.exception.PssInternalException;

public class OracleHistorySize8 extends OracleHistorySize
{
    /** Constructor */
    public OracleHistorySize8()
        throws PssInternalException
    {
        // History size with code "8", sorted numerically between "4" and "12".
        super("8");
    }
}
