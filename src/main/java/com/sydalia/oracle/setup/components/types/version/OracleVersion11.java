package com.sydalia.oracle.setup.components.types.version;

import com.sydalia.shared.exception.PssInternalException;

public class OracleVersion11 extends OracleVersion
{
    /** Constructor */
    public OracleVersion11()
        throws PssInternalException
    {
        // Version with code "110", the highest, so getAllTypes lists it last.
        super("110");
    }
}
