/*
 * Verifies symmetric-api-path by running the or-verify-emc script on the collector database
 * server. This happens only when install-storage-type matches the symmetric mapping constant.
 * isMandatory and execute apply the same storage-type test, so for any other type the entry is
 * neither required nor run. The path parameter is the only script input.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryVerifierNoResponse;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptCollection;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.oracle.setup.components.processes.SetupProcessAppTierOracle;
import com.sydalia.shared.exception.PssInternalException;

public class EntryOracleSymmetricVerify extends CollectionEntryVerifierNoResponse {

	public EntryOracleSymmetricVerify(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
		
		// The collector server and storage type are in scope with the path, because both decide
		// whether and where the check runs.
		addScope("collector-server-machine-name");
		addScope("install-storage-type");
		addScope("symmetric-api-path");
	}

	@Override
	public boolean isMandatory() throws PssInternalException {
		// The base class must report the entry as mandatory first; only then does the storage type
		// decide.
		if (!super.isMandatory())
			return false;

		SetupParameters parameters = getParameters();
		String installStorageType = parameters.getParameterValue("install-storage-type", true);
		if (RegisteredProductOracle.INSTALLATION_SYMMETRIC_MAPPING.equals(installStorageType)) {
			return true;
		}
		
		return false;
	}

	@Override
	protected void execute() throws PssInternalException {
		SetupParameters parameters = getParameters();
		String installStorageType = parameters.getParameterValue("install-storage-type", true);
		// The same test as isMandatory is repeated here, so a direct call for a non-symmetric type
		// returns before any script is built.
		if (!RegisteredProductOracle.INSTALLATION_SYMMETRIC_MAPPING.equals(installStorageType)) {
			return;
		}
		
		// The cast requires a SetupProcessAppTierOracle for getCollectorDbServer.
		SetupProcessAppTierOracle process = (SetupProcessAppTierOracle) getSetupProcess();

		ScriptInput scriptInput = new ScriptInput();
		scriptInput.setAutoInput(false);
		// The path is passed as the single named line path, taken as the parameter currently holds
		// it.
		scriptInput.addLine("path", parameters.getParameterValue("symmetric-api-path", true));

		ScriptCollection script = new ScriptCollection(process, "or-verify-emc", scriptInput, process.getCollectorDbServer());
		script.setOldStdoutFormat(true, false);
		// The script result is not inspected here after invoke.
		script.invoke();
	}

}
