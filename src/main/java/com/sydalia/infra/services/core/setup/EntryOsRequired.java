/*
 * Reports whether OS authentication is required, as a detected one-field entry under the key
 * os-required, with the same proxy, machine and instance scope as the other OS entries.
 */
package com.sydalia.infra.services.core.setup;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryOsRequired extends CollectionEntryDetectOneField
{
    public EntryOsRequired(SetupProcess process) throws PssInternalException
    {
        super(process);

        addScope("detected-proxy-id");

        InterfaceSetupProcessWithOsAuthetication osProcess = (InterfaceSetupProcessWithOsAuthetication)getSetupProcess();
        if (osProcess.isAdditionalScopeRequiredForOsEntries())
        {
            addScope("collector-server-machine-name");
            addScope("instance-name");
        }
    }

    @Override
    protected String getRequiredField() throws PssInternalException
    {
        return "os-required";
    }

    @Override
    protected String getValue() throws PssInternalException
    {
        InterfaceSetupProcessWithOsAuthetication process = (InterfaceSetupProcessWithOsAuthetication)getSetupProcess();
        // The primitive result is boxed, so toString yields "true" or "false". Unlike the other OS
        // entries, this one does not override isEnabled or isAllowEditChange.
        Boolean required = process.isOsAuthenticationRequired();
        return required.toString();
    }
}
