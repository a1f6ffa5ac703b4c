/*
 * Variant of the replication server detection that passes stored OS credentials to the verify
 * script and acts only when the setup process requires OS authentication. In that case it adds the
 * three OS parameters to its scope and runs the inherited detection; otherwise execute does
 * nothing.
 */
package com.sydalia.sybase.setup.components.entries.apptier.replication;

import com.sydalia.infra.services.core.setup.InterfaceSetupProcessWithOsAuthetication;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.shared.exception.PssInternalException;

public class EntryReplicationDetectDbWithOs extends EntryReplicationDetectDb
{

    public EntryReplicationDetectDbWithOs(SetupProcess setupProcess) throws PssInternalException
    {
        super(setupProcess);

    }
    @Override
    protected boolean isScopeExist(boolean forceMandatory) throws PssInternalException
    {
        // The base scope is checked first; only if it holds are the OS parameters added and the
        // wider scope checked again.
        if(!super.isScopeExist(forceMandatory))
        {
            return false;
        }
        InterfaceSetupProcessWithOsAuthetication process = (InterfaceSetupProcessWithOsAuthetication)getSetupProcess();
        if(process.isOsAuthenticationRequired())
        {
            addScope("os-user");
            addScope("os-encrypted-password");
            addScope("os-domain");
        }
        return super.isScopeExist(forceMandatory);
    }    
    
    @Override
    protected void execute() throws PssInternalException
    {
        InterfaceSetupProcessWithOsAuthetication process = (InterfaceSetupProcessWithOsAuthetication)getSetupProcess();
        // Without OS authentication no script runs, so this entry sets no RSSD or instance name
        // parameters.
        if(process.isOsAuthenticationRequired())
        {
            super.execute();
        }
    }
    
    @Override
    protected boolean getStdinConnectToPw() throws PssInternalException
    {
        // Always true here; the base would return false in the only case where this subclass
        // executes.
        return true;
    }
    
    @Override
    protected void addScriptInputOs(ScriptInput input) throws PssInternalException
    {
        // These values come straight from the stored parameters instead of the base class's empty
        // strings.
        input.addLineDirect("os-user", getParameters());
        input.addLineDirect("os-encrypted-password", getParameters());
        input.addLineDirect("os-domain", getParameters());
    }

}
