/*
 * Validates the app-tier answers at syntax priority. The process name and type must be non-empty,
 * the type must be one of the valid instance type codes, and the application name must be
 * non-empty when the type is web. The entry returns no response, and any failure is reported by
 * the validate calls themselves.
 */
package com.sydalia.dotnet.setup.components.entries.apptier;

import com.sydalia.dotnet.setup.components.types.DotNetInstanceType;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryDotNetSyntaxMandatory extends CollectionEntryNoResponse {

    public EntryDotNetSyntaxMandatory(SetupProcess setupProcess) throws PssInternalException {
        super(setupProcess);

        addScope("type");
        addScope("process-name");
    }

    @Override
    protected void execute() throws PssInternalException {
        SetupParameters parameters = getParameters();

        parameters.validateNotEmpty("process-name");

        parameters.validateNotEmpty("type");
        // The type is first checked for emptiness and then against the allowed codes, so an empty
        // value is caught by the first check.
        parameters.validateCollection("type", true, DotNetInstanceType.getValidCodes(), true);

        String type = parameters.getParameterValue("type", true);

        // Only web instances need an application name; SQL and general instances pass without one.
        if (DotNetInstanceType.WEB.equals(type)) {
            parameters.validateNotEmpty("application-name");
        }
    }

    @Override
    protected CollectionEntryPriority getPriority() throws PssInternalException {
        return CollectionEntryPriority.SYNTAX;
    }
}
