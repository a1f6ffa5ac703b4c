/*
 * Checks at SYNTAX priority that the SAP connection parameters are present and well formed. The
 * constructor registers each parameter name as a scope. execute then requires four text fields to
 * be non-empty and two to be integers, and reads the two route fields to apply an either-or rule.
 * Failures come out as exceptions from the validators or as an InfraException.
 */
package com.sydalia.sap.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

/**
 * Syntax check of the mandatory SAP connection fields before any detection or verification runs.
 */
public class EntrySapSyntaxMandatory extends CollectionEntryNoResponse {

    /**
     * Registers eight scopes, and execute reads exactly these eight names, so the scope list and
     * the checks cover the same fields.
     */
    public EntrySapSyntaxMandatory(SetupProcess setupProcess) throws PssInternalException {
        super(setupProcess);
        addScope("sap-system");
        addScope("instance-name");
        addScope("db-system-number");
        addScope("sap-user");
        addScope("sap-encrypted-password");
        addScope("client-id");
        addScope("app-rout-string");
        addScope("default-app-server");
    }

    @Override
    protected void execute() throws PssInternalException {
        getParameters().validateNotEmpty("sap-system");
        getParameters().validateNotEmpty("instance-name");
        getParameters().validateNotEmpty("sap-user");
        getParameters().validateNotEmpty("sap-encrypted-password");
        // Client id and system number must both parse as integers.
        getParameters().validateInteger("client-id", true);
        getParameters().validateInteger("db-system-number", true);
        // Each route value is later tested with isEmptyOrNull, so null and an empty string are
        // treated the same.
        String strRoute = getParameters().getParameterValue("app-rout-string", false);
        String appServer = getParameters().getParameterValue("default-app-server", false);

        // Exactly one connection route must be given; an empty string counts as not given, and
        // setting both is rejected.
        if (new EnhancedString(strRoute).isEmptyOrNull() && new EnhancedString(appServer).isEmptyOrNull()) {
            throw new InfraException(null, "one of app-rout-string,default-app-server  must be specified");
        }
        // For example, a route string with a blank default-app-server passes, while values in both
        // fields reach this throw.
        if (!new EnhancedString(strRoute).isEmptyOrNull() && !new EnhancedString(appServer).isEmptyOrNull()) {
            throw new InfraException(null, "only one of app-rout-string,default-app-server  should have value");
        }
    }

    @Override
    protected CollectionEntryPriority getPriority() throws PssInternalException {
        // The same priority is returned whatever the parameter values are.
        return CollectionEntryPriority.SYNTAX;
    }
}
