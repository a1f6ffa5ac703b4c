package com.sydalia.oracle.setup.components.types.version;

import com.sydalia.shared.exception.PssInternalException;

public class OracleVersion8 extends OracleVersion
{
    /** Constructor */
    public OracleVersion8()
        throws PssInternalException
    {
        // Version with code "81". Only the full table holds it, and it sorts first.
        super("81");
    }
}
