/*
 * Supplies the symmetric-api-path default by running the or-detect-emc script on the collector
 * database server. This happens only when install-storage-type, read from defaults or parameters,
 * matches the symmetric mapping constant. Detection is marked optional. When there is no result,
 * the default becomes an empty string rather than staying unset.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTierWithCollector;
import com.sydalia.infra.setup.core.scripts.ScriptCollection;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.scripts.result.ScriptResultDetect;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.exception.PssInternalException;

public class EntryOracleSymmetricApiPath extends CollectionEntryDetectOneField {

	public EntryOracleSymmetricApiPath(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
	}

	@Override
	protected String getRequiredField() throws PssInternalException {
		return "symmetric-api-path";
	}

	@Override
	protected boolean isAllowEditChange() throws PssInternalException {
		return true;
	}

	@Override
	protected void handleDefaults() throws PssInternalException {
		// The storage type may still be only a default at this point, so both sources are
		// consulted, and a null result is possible.
		String installStorageType = getFromDefaultsOrParameters("install-storage-type", false);
		// The null check comes first; a missing storage type skips detection entirely.
		if (installStorageType!=null && RegisteredProductOracle.INSTALLATION_SYMMETRIC_MAPPING.equals(installStorageType)) {
			getDefaults().setDefaultValue("symmetric-api-path", getDetectedPath());
		}
	}
	
	private String getDetectedPath() throws PssInternalException {
		// The cast needs a process with a collector, because the script targets
		// getCollectorDbServer.
		SetupProcessAppTierWithCollector process = (SetupProcessAppTierWithCollector) getSetupProcess();

		ScriptInput scriptInput = new ScriptInput();
		scriptInput.setAutoInput(false);
		// The only input line is a results path with no value attached.
		scriptInput.addLineWithoutValue("/products/i3fp/install/properties/results/");

		ScriptCollection script = new ScriptCollection(process, "or-detect-emc", scriptInput, process.getCollectorDbServer());
		script.setOptionalDetection(true);
		script.setOldStdoutFormat(true, true);
		script.invoke();
		
		// An empty string rather than null is returned, so the default is always written once the
		// storage type matches.
		if (script.getScriptResults().size() == 0)
			return "";
			
		ScriptResultDetect detectResult = (ScriptResultDetect) script.getScriptResults().getFirst();
		// Only the first result is read, and it must be a ScriptResultDetect.
		return detectResult.getDetectedValue();
	}
}
