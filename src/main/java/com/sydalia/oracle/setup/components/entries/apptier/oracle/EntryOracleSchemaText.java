/*
 * Supplies the install-mode default for oracle-schema-text by running the or-get-schema script on
 * the collector database server. handleDefaults first forces the defaults of the five tablespace
 * parameters. It then stores the action-item text of the script's first result as the field's
 * default. When the script returns nothing, no schema default is set. The scope lists the
 * instance, user, password, port, home and version parameters this entry depends on.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptFullTextOldApi;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.scripts.result.ScriptResultActionText;
import com.sydalia.infra.setup.core.types.mode.SetupModeInstall;
import com.sydalia.oracle.setup.components.processes.SetupProcessAppTierOracle;
import com.sydalia.shared.exception.PssInternalException;

public class EntryOracleSchemaText extends CollectionEntryDetectOneField {

	public EntryOracleSchemaText(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
		
		addScope("detected-proxy-id");
		addScope("collector-server-machine-name");
		addScope("instance-name");
		addScope("oracle-connect-as");
		addScope("oracle-home");
		addScope("oracle-i3-user");
		addScope("oracle-i3-encrypted-password");
		addScope("oracle-dba-user");
		addScope("oracle-dba-encrypted-password");
		addScope("oracle-port");
		addScope("oracle-version");
	}

	@Override
	protected String getRequiredField() throws PssInternalException {
		return "oracle-schema-text";
	}

	@Override
	protected void handleDefaults() throws PssInternalException {
		// Any mode that is not a SetupModeInstall, subclasses excepted, leaves every default
		// untouched, and no script is run.
		if (!(getSetupProcess().getMode() instanceof SetupModeInstall))
			return;
		
		// All five tablespace defaults are pushed through setParameterAndForceDefaults before
		// getSchemaText runs the script.
		setParameterAndForceDefaults(getDefaults().getParameter("oracle-tablespaces-folder"));
		setParameterAndForceDefaults(getDefaults().getParameter("oracle-tablespace-file"));
		setParameterAndForceDefaults(getDefaults().getParameter("oracle-tablespace-name"));
		setParameterAndForceDefaults(getDefaults().getParameter("oracle-tablespace-temp-file"));
		setParameterAndForceDefaults(getDefaults().getParameter("oracle-tablespace-temp-name"));

		String schemaText = getSchemaText();
		// A null here means the script produced no results, so the schema text default is simply
		// not written.
		if (schemaText != null) {
			getDefaults().setDefaultValue(getRequiredField(), schemaText);
		}
	}
	
	private String getSchemaText() throws PssInternalException {
		// The cast requires the process to be a SetupProcessAppTierOracle, because
		// getCollectorDbServer is taken from it.
		SetupProcessAppTierOracle oracleProcess = (SetupProcessAppTierOracle) getSetupProcess();
		
		// The input lines come from the shared static helper on the process class, not from lines
		// built here.
		ScriptInput input = SetupProcessAppTierOracle.getSchemaScriptInput(getSetupProcess());
		ScriptFullTextOldApi script = new ScriptFullTextOldApi(getSetupProcess(), "or-get-schema", input, oracleProcess.getCollectorDbServer());
		script.setExpectedTimeSeconds(0);
		script.invoke();
		
		if (script.getScriptResults().size() == 0)
			return null;

		// Only the first result is used, and it must be a ScriptResultActionText for the cast to
		// succeed.
		ScriptResultActionText scriptResult = (ScriptResultActionText) script.getScriptResults().getFirst();
		return scriptResult.getActionItemsText();
	}
}
