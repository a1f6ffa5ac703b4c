package com.sydalia.oracle.setup.components.types.connectas;

import com.sydalia.shared.exception.PssInternalException;

public class OracleConnectAsNormal extends OracleConnectAs
{
    /** Constructor */
    public OracleConnectAsNormal()
        throws PssInternalException
    {
        // Connect-as type "Normal" with order 2, so getAllTypes lists it after SYSDBA.
        super("Normal", 2);
    }
}
