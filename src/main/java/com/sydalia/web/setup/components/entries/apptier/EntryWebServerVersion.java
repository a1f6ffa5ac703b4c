/*
 * Offers the versions configured for the chosen web type as a list for web-server-version. The
 * entry is enabled only in install mode and only when the type has a version list. For IIS,
 * handleDefaults first runs a detection script and stores the detected version as the default. The
 * default must be a member of the list.
 */
package com.sydalia.web.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectList;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptCollection;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.scripts.result.ScriptResult;
import com.sydalia.infra.setup.core.scripts.result.ScriptResultDetect;
import com.sydalia.infra.setup.core.types.mode.SetupModeInstall;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.web.setup.components.configuration.CollectorInstallConfiguration;
import com.sydalia.web.setup.components.configuration.WebServerType;
import com.sydalia.web.setup.components.processes.SetupProcessAppTierWeb;
import com.sydalia.web.setup.components.types.WebServerTypeCode;

import java.util.LinkedList;
import java.util.List;

public class EntryWebServerVersion extends CollectionEntryDetectList {

	public EntryWebServerVersion(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
		addScope("web-type");
        addScope("collector-server-machine-name");
	}

	@Override
	protected String getRequiredField() throws PssInternalException {
		return "web-server-version";
	}

	@Override
	protected boolean isDefaultMustBeFromList() {
		return true;
	}

	@Override
	protected List<String> getList() throws PssInternalException {
		// The list comes from the web type configuration entry that matches the current
		// parameters.
		return CollectorInstallConfiguration.getInstance().getWebServerType(getParameters()).getWebServerVersionNames();
	}
	
	@Override
	protected void handleDefaults() throws PssInternalException {
		
        String webServerType = getParameters().getParameterValue("web-type", true);
		// Detection runs before super.handleDefaults, so the detected version is already in the
		// defaults when the base handling runs.
		if (WebServerTypeCode.IIS.equals(webServerType)) {
			detectIisVersion();
		}
		super.handleDefaults();
	}
	
	/**
	 * Runs the ww-detect-server-ver script on the collector server with the install folder, IIS as
	 * server type and the configuration file, which is empty when unset. Only the first result is
	 * read, as a detected value.
	 */
	private void detectIisVersion() throws PssInternalException {
        SetupProcessAppTierWeb setupProcess = (SetupProcessAppTierWeb)getSetupProcess();		

        ScriptInput scriptParams = new ScriptInput();
		scriptParams.setAutoInput(false);
		SetupProcessAppTierWeb process = (SetupProcessAppTierWeb)getSetupProcess();
		scriptParams.addLine("i3root", process.getCollectorDbServer().getInstallationFolder());
		scriptParams.addLine("server-type", WebServerTypeCode.IIS.toString());
		scriptParams.addLine("configuration-file", getParameters().getParameterValueWithDefault("web-configuration-file",""));

		ScriptCollection script = new ScriptCollection(getSetupProcess(), "ww-detect-server-ver", scriptParams, setupProcess.getCollectorDbServer());
		script.setOptionalDetection(true);
		script.setOldStdoutFormat(true, true);
		script.invoke();	
		
		LinkedList<ScriptResult> scriptResults = script.getScriptResults();
		String detectedServerVersion = "";
		
		// With no script results the default stays the empty string, which is still written below.
		if (scriptResults.size() > 0) {
			ScriptResultDetect scriptResultDetect = (ScriptResultDetect) scriptResults.getFirst();
            detectedServerVersion = scriptResultDetect.getDetectedValue();
		}
		
		getDefaults().setDefaultValue("web-server-version", detectedServerVersion);
	}
	
	@Override
	protected boolean isEnabled() throws PssInternalException {
		// Outside install mode the entry is disabled for every web type.
		if (getSetupProcess().getMode() instanceof SetupModeInstall) {
			WebServerType webServerType = CollectorInstallConfiguration.getInstance().getWebServerType(getParameters());
			return (webServerType.isVersionListEnabled());
		}
		return false;
	}
}
