package com.sydalia.oracle.setup.components.types.historysize;

import com.sydalia.shared.exception.PssInternalException;

public class OracleHistorySize48 extends OracleHistorySize
{
    /** Constructor */
    public OracleHistorySize48()
        throws PssInternalException
    {
        // History size with code "48", the largest, so getAllTypes lists it last.
        super("48");
    }
}
