/*
 * Verifies the Sybase instance connection with OS credentials, reusing the parent verifier's
 * script run. When the setup process requires OS authentication, the OS user, encrypted password
 * and domain join the scope and are appended to the script input. Otherwise execution is skipped
 * entirely. The setup process must implement the OS-authentication interface, or the casts fail.
 */
package com.sydalia.sybase.setup.components.entries.apptier.sybase;

import com.sydalia.infra.services.core.setup.InterfaceSetupProcessWithOsAuthetication;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.shared.exception.PssInternalException;

public class EntrySybaseOsConnectionVerify extends EntrySybaseVerifyInstance {

	public EntrySybaseOsConnectionVerify(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
	}

	protected boolean isScopeExist(boolean mandatory) throws PssInternalException {
		if (!super.isScopeExist(mandatory))
		{
			return false;
		}
		InterfaceSetupProcessWithOsAuthetication process = (InterfaceSetupProcessWithOsAuthetication) getSetupProcess();
		if (process.isOsAuthenticationRequired())
		{
			// These fields are added only after the parent's fields are confirmed present, and the
			// scope is then checked again below so the new OS fields are checked too.
			addScope("os-user");
			addScope("os-encrypted-password");
			addScope("os-domain");
		}
		return super.isScopeExist(mandatory);
	}
	
	protected void execute() throws PssInternalException {
		InterfaceSetupProcessWithOsAuthetication process = (InterfaceSetupProcessWithOsAuthetication) getSetupProcess();
		if (process.isOsAuthenticationRequired())
		{
			super.execute();
		}
	}

	protected boolean getStdinConnectToPw() throws PssInternalException
	{
		return true;
	}

	protected ScriptInput getInput()throws PssInternalException
	{
		ScriptInput input = super.getInput();
		input.addLineDirect("os-user", getParameters());
		input.addLineDirect("os-encrypted-password", getParameters());
		input.addLineDirect("os-domain", getParameters());
		return input;
	}
}
