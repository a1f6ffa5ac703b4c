package com.sydalia.oracle.setup.components.types.version;

import com.sydalia.shared.exception.PssInternalException;

public class OracleVersion9 extends OracleVersion
{
    /** Constructor */
    public OracleVersion9()
        throws PssInternalException
    {
        // Version with code "90", present in both tables and sorted between "81" and "100".
        super("90");
    }
}
