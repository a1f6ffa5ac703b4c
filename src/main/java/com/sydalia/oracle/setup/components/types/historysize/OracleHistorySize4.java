package com.sydalia.oracle.setup.components.types.historysize;

import com.sydalia.shared.exception.PssInternalException;

public class OracleHistorySize4 extends OracleHistorySize
{
    /** Constructor */
    public OracleHistorySize4()
        throws PssInternalException
    {
        // History size with code "4", sorted numerically between "2" and "8".
        super("4");
    }
}
