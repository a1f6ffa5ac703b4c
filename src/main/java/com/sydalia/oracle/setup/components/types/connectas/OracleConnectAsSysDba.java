package com.sydalia.oracle.setup.components.types.connectas;

import com.sydalia.shared.exception.PssInternalException;

public class OracleConnectAsSysDba extends OracleConnectAs
{
    /** Constructor */
    public OracleConnectAsSysDba()
        throws PssInternalException
    {
        // Connect-as type "SYSDBA" with order 1, so getAllTypes lists it first.
        super("SYSDBA", 1);
    }
}
