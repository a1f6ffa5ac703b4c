/*
 * Exposes the OS user parameter as an editable setup collection entry that is enabled only while
 * the setup process requires OS authentication. Its scope always covers the detected proxy id and
 * adds the machine and instance names when the process asks for them.
 */
package com.sydalia.infra.services.core.setup;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryOsUser extends CollectionEntryDetectOneField
{
    public EntryOsUser(SetupProcess process) throws PssInternalException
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
        return InterfaceSetupProcessWithOsAuthetication.PARAMETER_OS_USER;
    }

    @Override
    protected boolean isAllowEditChange() throws PssInternalException
    {
        return true;
    }
    
    @Override
    protected boolean isEnabled() throws PssInternalException
    {
        // The flag is read from the process on each call rather than cached, so the entry follows
        // any change in the process's authentication setting.
        InterfaceSetupProcessWithOsAuthetication process = (InterfaceSetupProcessWithOsAuthetication)getSetupProcess();
        return process.isOsAuthenticationRequired();
    }
}
