/*
 * Detects the IIS instances on the collector database server by running a detection script, then
 * maps each detected instance's properties, found under a fixed prefix, to setup parameters. When
 * the script does not need to run, one default web site is added as the result, so the mapping
 * still yields values. The entry must fill web-real-name. It is mandatory only for the IIS web
 * type.
 */
package com.sydalia.web.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectScript;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.DetectorParametersConnections;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.Script;
import com.sydalia.infra.setup.core.scripts.ScriptCollection;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.scripts.result.ScriptResultDetect;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.web.setup.components.processes.SetupProcessAppTierWeb;
import com.sydalia.web.setup.components.types.WebServerTypeCode;

public class EntryWebIisInstance extends CollectionEntryDetectScript {
	/**
	 * Root of the detected result names: getConnections filters on it, and changeScriptResults
	 * builds its fallback names under it.
	 */
	private static final String PREFIX = "/products/i3fp/install/properties/instances";

	public EntryWebIisInstance(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
		addScope("detected-proxy-id");
		addScope("web-type");
		addScope("collector-server-machine-name");
	}

	@Override
	protected Script getScript() throws PssInternalException {
		SetupProcessAppTierWeb process = (SetupProcessAppTierWeb) getSetupProcess();
		String type = getParameters().getParameterValue("web-type", true);

		ScriptInput input = new ScriptInput();
		// The input lines are given explicitly: the collector database server's installation
		// folder as i3root and the selected web-type as server-type.
		input.setAutoInput(false);
		input.addLine("i3root", ((SetupProcessAppTierWeb) getSetupProcess()).getCollectorDbServer().getInstallationFolder());
		input.addLine("server-type", type);
		ScriptCollection script = new ScriptCollection(process, "ww-detect-iis-instances", input, process.getCollectorDbServer());
		script.setOldStdoutFormat(true, true);
		return script;
	}

	@Override
	protected String getRequiredField() throws PssInternalException {
		return "web-real-name";
	}

	@Override
	protected DetectorParametersConnections getConnections() throws PssInternalException {
		DetectorParametersConnections connections = new DetectorParametersConnections();
		connections.setFilter(PREFIX);
		// Each detected instance's real-name, number and value are copied to web-real-name,
		// web-iis-instance-number and instance-identifier.
		connections.addConnection("real-name", "web-real-name");
		connections.addConnection("number", "web-iis-instance-number");
		connections.addConnection("value", "instance-identifier");
		return connections;
	}

	@Override
	public boolean isMandatory() throws PssInternalException {
		// The base rule is combined with an IIS check, so for any other web-type the entry is
		// never mandatory.
		return super.isMandatory() && WebServerTypeCode.IIS.equals(getParameters().getParameterValue("web-type", true));
	}

	/**
	 * Adds the default IIS web site to the script results when the script is not run.
	 * 
	 * @param script
	 * @throws PssInternalException
	 */
	@Override
	protected void changeScriptResults(Script script) throws PssInternalException {
		// When the script will actually run, its own results are kept untouched.
		if (script.isRunScriptRequired()) {
			return;
		}
		// Names follow PREFIX/instance1/<field>, for example .../instances/instance1/number. They
		// match the connections, so the fallback maps to instance number 1 with real name Default
		// Web Site.
		String myPrefix = PREFIX + "/instance1/";
		ScriptResultDetect detect = new ScriptResultDetect();
		detect.setDetectedName(myPrefix + "value");
		detect.setDetectedValue("Default-Web-Site");
		script.getScriptResults().add(detect);

		detect = new ScriptResultDetect();
		detect.setDetectedName(myPrefix + "number");
		detect.setDetectedValue("1");
		script.getScriptResults().add(detect);

		detect = new ScriptResultDetect();
		detect.setDetectedName(myPrefix + "real-name");
		detect.setDetectedValue("Default Web Site");
		script.getScriptResults().add(detect);
	}
}
