package com.sydalia.oracle.setup.components.types.version;

import com.sydalia.shared.exception.PssInternalException;

public class OracleVersion10 extends OracleVersion
{
    /** Constructor */
    public OracleVersion10()
        throws PssInternalException
    {
        // Version with code "100", sorted numerically after "90" and before "110".
        super("100");
    }
}
