/*
 * Collects the "web-ports" complex parameter for an application-tier web server: a table whose
 * rows hold ip, port, ssl and host-header. The scope check grows in stages. Each stage reads
 * parameters that the previous stage confirmed, so the required inputs follow the chosen web type,
 * version and application. When the scopes exist, getComplexParameter runs the "ww-detect-domains"
 * script with those inputs and turns its output into the ports table. On a cluster, handleDefaults
 * sets an empty ports table as the default instead.
 */
package com.sydalia.web.setup.components.entries.apptier;

import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectComplex;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptCollection;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.web.setup.components.configuration.CollectorInstallConfiguration;
import com.sydalia.web.setup.components.configuration.WebServerType;
import com.sydalia.web.setup.components.configuration.WebServerVersion;
import com.sydalia.web.setup.components.processes.SetupProcessAppTierWeb;
import com.sydalia.web.setup.components.types.WebServerTypeCode;

public class EntryWebPorts extends CollectionEntryDetectComplex {

	public EntryWebPorts(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
		addScope("detected-proxy-id");
		addScope("web-type");
		addScope("collector-server-machine-name");
		addScope("instance-name");
		addScope("is-cluster");
	}

	@Override
	protected boolean isScopeExist(final boolean isFailIfNotExist) throws PssInternalException {
		// Conditional scopes are removed first, so a scope added on an earlier call for another
		// web type, version or application is not still required. Each call rebuilds the list from
		// the current parameters.
		removeScope("web-server-version");
		removeScope("web-application-used");
		removeScope("web-application-used-version");
		removeScope("web-real-name");
		removeScope("web-iis-instance-number");
		removeScope("web-configuration-file");
		removeScope("web-apache-configuration-file");
		
		if (!super.isScopeExist(isFailIfNotExist)) {
			return false;
		}

		WebServerTypeCode type = WebServerTypeCode.produce(getParameters());
		WebServerType webServerType = CollectorInstallConfiguration.getInstance().getWebServerType(getParameters());
		// Each added scope is checked at once because the next lookup reads it: the version object
		// needs web-server-version, and the application lookup needs web-application-used.
		if (webServerType.isVersionListEnabled()) {
			addScope("web-server-version");
			if (!super.isScopeExist(isFailIfNotExist)) {
				return false;
			}
			
			WebServerVersion webServerVersion = webServerType.getWebServerVersion(getParameters());
			if (webServerVersion.isApplicationsListEnabled()) {
				addScope("web-application-used");
				if (!super.isScopeExist(isFailIfNotExist)) {
					return false;
				}
				
				if (webServerVersion.getApplication(getParameters()).isVersionListEnabled()) {
					addScope("web-application-used-version");
				}
			}
		}
		
		// IIS needs a real name and an instance number. Other types need a configuration file
		// unless the type has an empty configuration, and ORACLE_AS also needs the Apache
		// configuration file.
		if (WebServerTypeCode.IIS.equals(type)) {
			addScope("web-real-name");
			addScope("web-iis-instance-number");
		}
		else {
			if (!type.isEmptyConfiguration()) {
				addScope("web-configuration-file");	
			}

			if (WebServerTypeCode.ORACLE_AS.equals(type)) {
				addScope("web-apache-configuration-file");
			}
		}
		
		return super.isScopeExist(isFailIfNotExist);
	}

	@Override
	protected String[] getComplexParameterFieldsNames() throws PssInternalException {
		// Columns of each ports row; EntryWebPortsValidate checks the ip column.
		return new String[] {
			"ip",
			"port",
			"ssl",
			"host-header"
        };
	}

	/**
	 * Outside a cluster, the default is set by getComplexParameter from the detected ports.
	 */
	@Override
	protected void handleDefaults() throws PssInternalException {
		//for cluster the ports are not collected - an empty ports parameter is set as default
		if (getParameters().getParameterValueAsBoolean("is-cluster", true)) {
			getDefaults().setDefaultValue(new ComplexParameter("web-ports", ""));
		}
	}
	
	@Override
	protected ComplexParameter getComplexParameter() throws PssInternalException {
		SetupProcessAppTierWeb setupProcess = (SetupProcessAppTierWeb)getSetupProcess();		
		SetupParameters setupParams = getParameters();

		String webServerType = setupParams.getParameterValue("web-type", true);
		String serverName = setupParams.getParameterValue("collector-server-machine-name", true);
		
		ScriptInput scriptParams = new ScriptInput();
		scriptParams.setAutoInput(false);
		SetupProcessAppTierWeb process = (SetupProcessAppTierWeb)getSetupProcess();
		scriptParams.addLine("i3root", process.getCollectorDbServer().getInstallationFolder());
		scriptParams.addLine("server-type", webServerType);
		scriptParams.addLine("server-name", serverName);
		scriptParams.addLine("instance-name", setupParams.getParameterValue("instance-name", true));
		
		// The script input follows the scopes required in isScopeExist. SAP_WAS_ABAP sends no
		// version, application or configuration lines. For IIS the lines are i3root, server-type,
		// server-name, instance-name, server-version, app-type, app-version, real-name, iis-id and
		// web-server-bits.
		if (!WebServerTypeCode.SAP_WAS_ABAP.equals(webServerType)) {
			scriptParams.addLine("server-version", setupParams.getParameterValueWithDefault("web-server-version",""));
			scriptParams.addLine("app-type", setupParams.getParameterValueWithDefault("web-application-used",""));
			scriptParams.addLine("app-version", setupParams.getParameterValueWithDefault("web-application-used-version",""));
			if (WebServerTypeCode.IIS.equals(webServerType)) {
				scriptParams.addLine("real-name", setupParams.getParameterValue("web-real-name", true));
				scriptParams.addLine("iis-id", setupParams.getParameterValue("web-iis-instance-number", true));
			}
			else {
				scriptParams.addLine("configuration-file", setupParams.getParameterValueWithDefault("web-configuration-file",""));
				if (WebServerTypeCode.ORACLE_AS.equals(webServerType)) {
					scriptParams.addLine("apache-conf-file", setupParams.getParameterValue("web-apache-configuration-file", true));
				}
			}
		}
		scriptParams.addLine("web-server-bits", setupParams.getParameterValueWithDefault("web-server-bits", ""));
		
		// The script runs on the collector database server and is marked as optional detection.
		// Its results are parsed into the ports table under the properties path below, and that
		// table also becomes the default.
		ScriptCollection script = new ScriptCollection(getSetupProcess(), "ww-detect-domains", scriptParams, setupProcess.getCollectorDbServer());
		script.setOptionalDetection(true);
		script.setOldStdoutFormat(true, true);
		script.invoke();
		
		//create the ports parameter from the script results
		ComplexParameter webPorts = new ComplexParameter(
			"web-ports",
			script.getScriptResults(),
			"/products/i3fp/install/properties/web-data/ports",
			null,
			getConnections()
		);
		
		//use the detected ports as default
		getDefaults().setDefaultValue(webPorts);

		return webPorts;
	}
	
	@Override
	protected String getRequiredField() throws PssInternalException {
		return "web-ports";
	}
	
	@Override
	protected boolean isAllowEditChange() throws PssInternalException {
		return true;
	}
}
