/*
 * Collection entry for the "application-pool" field. Its proposed value, whether it is mandatory
 * and whether it can be edited all depend on whether the "type" parameter is the web instance
 * type. Web instances get the default IIS pool name, which stays editable and keeps the base
 * mandatory rule. Other types get no value, are never mandatory and cannot be edited.
 */
package com.sydalia.dotnet.setup.components.entries.apptier;

import com.sydalia.dotnet.setup.components.types.DotNetInstanceType;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

/**
 * IIS application pool of a web .NET instance. Only web instances run in a pool; for them the
 * pool IIS gives every application unless told otherwise is proposed.
 */
public class EntryDotNetApplicationPool extends CollectionEntryDetectOneField {
    public static final String DEFAULT_APPLICATION_POOL = "DefaultAppPool";

    public EntryDotNetApplicationPool(SetupProcess setupProcess) throws PssInternalException {
        super(setupProcess);
        // Puts "type" in the entry's scope. The web check below reads that parameter.
        addScope("type");
    }

    @Override
    protected String getRequiredField() throws PssInternalException {
        return "application-pool";
    }

    private boolean isWebInstance() throws PssInternalException {
        return DotNetInstanceType.WEB.equals(getParameters().getParameterValue("type", false));
    }

    @Override
    protected String getValue() throws PssInternalException {
        // Non-web instances get null here, so nothing is proposed for them.
        if (!isWebInstance()) {
            return null;
        }
        return DEFAULT_APPLICATION_POOL;
    }

    @Override
    protected boolean isMandatory() throws PssInternalException {
        // A web check that fails short-circuits, so the base rule is only asked about for web
        // instances.
        return isWebInstance() && super.isMandatory();
    }

    @Override
    protected boolean isAllowEditChange() throws PssInternalException {
        // Only web instances may edit the field.
        return isWebInstance();
    }
}
