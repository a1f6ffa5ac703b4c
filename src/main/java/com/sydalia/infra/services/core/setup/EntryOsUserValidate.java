/*
 * Validation entry for the OS user that returns no response. While OS authentication is required,
 * the user key joins its scope and execution runs validateNotEmpty on the user parameter;
 * otherwise execution does nothing.
 */
package com.sydalia.infra.services.core.setup;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryOsUserValidate extends CollectionEntryNoResponse
{
    public EntryOsUserValidate(SetupProcess process) throws PssInternalException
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
    protected boolean isScopeExist(boolean forceMandatory) throws PssInternalException
    {
        // Removing the key first makes the method repeatable: a user key added on a previous call
        // is dropped, so turning authentication off shrinks the scope back to its base keys.
        removeScope(InterfaceSetupProcessWithOsAuthetication.PARAMETER_OS_USER);

        // the scope without the user must exist first
        if (super.isScopeExist(forceMandatory) == false)
        {
            return false;
        }

        InterfaceSetupProcessWithOsAuthetication process = (InterfaceSetupProcessWithOsAuthetication)getSetupProcess();

        if (process.isOsAuthenticationRequired())
        {
            addScope(InterfaceSetupProcessWithOsAuthetication.PARAMETER_OS_USER);
        }

        // When authentication is required, this second check covers the base keys plus the user
        // key; otherwise it repeats the first check.
        return super.isScopeExist(forceMandatory);
    }

    @Override
    protected void execute() throws PssInternalException
    {
        InterfaceSetupProcessWithOsAuthetication process = (InterfaceSetupProcessWithOsAuthetication)getSetupProcess();

        if (process.isOsAuthenticationRequired())
        {
            getParameters().validateNotEmpty(InterfaceSetupProcessWithOsAuthetication.PARAMETER_OS_USER, true);
        }
    }
}
