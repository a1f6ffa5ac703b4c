package com.sydalia.oracle.setup.components.types.historysize;

import com.sydalia.shared.exception.PssInternalException;

public class OracleHistorySize24 extends OracleHistorySize
{
    /** Constructor */
    public OracleHistorySize24()
        throws PssInternalException
    {
        // History size with code "24", sorted numerically between "12" and "48".
        super("24");
    }
}
