package com.sydalia.oracle.setup.components.types.historysize;

import com.sydalia.shared.exception.PssInternalException;

public class OracleHistorySize1 extends OracleHistorySize
{
    /** Constructor */
    public OracleHistorySize1()
        throws PssInternalException
    {
        // History size with code "1", the smallest, so getAllTypes lists it first.
        super("1");
    }
}
