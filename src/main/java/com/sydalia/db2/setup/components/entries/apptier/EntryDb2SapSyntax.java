/*
 * Validates the SAP connection fields together, as a syntax-priority entry with no user response.
 * The check is mandatory only when the base class says so and install-sap-inter-point is true. In
 * that case, four text fields must be non-empty and two must be integers.
 */
package com.sydalia.db2.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryDb2SapSyntax extends CollectionEntryNoResponse
{

    public EntryDb2SapSyntax ( SetupProcess _process ) throws PssInternalException
    {
        super(_process);
        // The scope lists the flag and all six SAP fields, which are the same fields that
        // EntryDb2SapValidate later sends to the verification script.
        addScope("install-sap-inter-point");
        addScope("db2-sap-default-application-server");
        addScope("db2-sap-user");
        addScope("db2-sap-encrypted-password");
        addScope("db2-sap-system-name");
        addScope("db2-sap-system-number");
        addScope("db2-sap-client-id");
    }

    @Override
    public boolean isMandatory ( ) throws PssInternalException
    {
        // Both conditions must hold. If the base class makes the entry optional, the flag is not
        // read.
        if (!super.isMandatory())
        {
            return false;
        }
        if (getParameters().getParameterValueAsBoolean("install-sap-inter-point", true))
        {
            return true;
        }
        return false;
    }

    @Override
    protected void execute ( ) throws PssInternalException
    {
        SetupParameters parameters = getParameters();
        // When the flag is false, nothing is validated, so the empty defaults set by the SAP field
        // entries are accepted.
        if (parameters.getParameterValueAsBoolean("install-sap-inter-point", true))
        {
            parameters.validateNotEmpty("db2-sap-system-name");
            parameters.validateNotEmpty("db2-sap-default-application-server");
            parameters.validateNotEmpty("db2-sap-user");
            parameters.validateNotEmpty("db2-sap-encrypted-password");

            // Client id and system number must be integers. The other four fields, including the
            // encrypted password, only need to be non-empty.
            parameters.validateInteger("db2-sap-client-id", true);
            parameters.validateInteger("db2-sap-system-number", true);
        }
    }

    @Override
    protected CollectionEntryPriority getPriority ( ) throws PssInternalException
    {
        return CollectionEntryPriority.SYNTAX;
    }
}
