/*
 * Validation entry for the OS domain that gives no response. Its scope includes the domain key
 * only while OS authentication is required, and execution checks the domain parameter with
 * validateNotEmpty only in that case.
 */
package com.sydalia.infra.services.core.setup;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryOsDomainValidate extends CollectionEntryNoResponse
{
    public EntryOsDomainValidate(SetupProcess process) throws PssInternalException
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
        // The scope is reset on every call, so a domain key added by an earlier call does not stay
        // once authentication is no longer required.
        removeScope(InterfaceSetupProcessWithOsAuthetication.PARAMETER_OS_DOMAIN);

        // the scope without the domain must exist first
        if (super.isScopeExist(forceMandatory) == false)
        {
            return false;
        }

        InterfaceSetupProcessWithOsAuthetication process = (InterfaceSetupProcessWithOsAuthetication)getSetupProcess();

        if (process.isOsAuthenticationRequired())
        {
            addScope(InterfaceSetupProcessWithOsAuthetication.PARAMETER_OS_DOMAIN);
        }

        // This second check runs after the domain key may have been added, so the result covers
        // the full scope; when authentication is off it is the same check as the first one.
        return super.isScopeExist(forceMandatory);
    }

    @Override
    protected void execute() throws PssInternalException
    {
        InterfaceSetupProcessWithOsAuthetication process = (InterfaceSetupProcessWithOsAuthetication)getSetupProcess();

        if (process.isOsAuthenticationRequired())
        {
            getParameters().validateNotEmpty(InterfaceSetupProcessWithOsAuthetication.PARAMETER_OS_DOMAIN, true);
        }
    }
}
