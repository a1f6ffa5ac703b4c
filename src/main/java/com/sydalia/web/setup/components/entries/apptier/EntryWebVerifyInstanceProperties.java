/*
 * Runs ww-verify-instance-properties against the collector database server to verify a web server
 * instance. isMandatory excludes IIS and types with an empty configuration. The script input
 * combines web parameters, with empty defaults for optional ones, OS details of the collector
 * server, and cluster lines built by InstallerWebGeneral. isScopeExist rebuilds the type-dependent
 * scopes on each call. It adds a configuration file or a restart flag by type, then the version
 * and application scopes as the server type's configuration enables them. It returns false while
 * an earlier level is unset.
 */
package com.sydalia.web.setup.components.entries.apptier;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryVerifierNoResponse;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptCollection;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.web.setup.components.configuration.CollectorInstallConfiguration;
import com.sydalia.web.setup.components.configuration.WebServerType;
import com.sydalia.web.setup.components.installers.InstallerWebGeneral;
import com.sydalia.web.setup.components.processes.SetupProcessAppTierWeb;
import com.sydalia.web.setup.components.types.WebServerTypeCode;

/**
 * This entry calls ww-verify-instance-properties
 */
public class EntryWebVerifyInstanceProperties extends CollectionEntryVerifierNoResponse
{
	/**
	 * Constructor
	 * 
	 * @param p_process 
	 * @throws PssInternalException
	 */
	public EntryWebVerifyInstanceProperties(SetupProcess p_process) throws PssInternalException
	{
		super(p_process);
		addScope("detected-proxy-id");
		addScope("collector-server-machine-name");
		addScope("web-type");
		// The cluster scopes back the cluster lines that InstallerWebGeneral.addClusterInput adds
		// in execute.
		addScope("is-cluster");
		addScope("cluster-name");
	}

	@Override
	protected void execute() throws PssInternalException
	{
		SetupParameters l_params = getParameters();

		String l_webType = l_params.getParameterValue("web-type", true);

		ScriptInput l_script = new ScriptInput();
		l_script.setAutoInput(false);
		SetupProcessAppTierWeb l_process = ((SetupProcessAppTierWeb) getSetupProcess());
		l_script.addLine("i3root", l_process.getCollectorDbServer().getInstallationFolder());
		l_script.addLine("server-version", l_params
				.getParameterValueWithDefault("web-server-version", ""));
		l_script.addLine("server-type", l_webType);
		l_script.addLine("configuration-file", l_params.getParameterValueWithDefault(
				"web-configuration-file", ""));
		
		// Only ORACLE_AS sends a second, Apache configuration file to the script.
		if (WebServerTypeCode.ORACLE_AS.equals(l_webType))
		{
			l_script.addLine("apache-conf-file", l_params.getParameterValue("web-apache-configuration-file", true));
		}
		
		l_script.addLine("app-type", l_params.getParameterValueWithDefault("web-application-used",
				""));
		l_script.addLine("app-version", l_params.getParameterValueWithDefault(
				"web-application-used-version", ""));
		// When web-allow-restart is absent, the script receives the string "false".
		l_script.addLine("restart-server", l_params
				.getParameterValueWithDefault("web-allow-restart", Boolean.toString(false)));
		l_script.addLine("web-server-bits", l_params.getParameterValueWithDefault("web-server-bits", ""));
		
		DbServer l_server = l_process.getCollectorDbServer();
		// OS type, flavor, version, hardware model and bitness all come from the collector
		// DbServer, the same server the script runs on.
		l_script.addLine("os-type", l_server.getOsType().toString());
		l_script.addLine("os-flavor",l_server.getOsFlavor().toString());
		l_script.addLine("os-version", l_server.getOsVersion().toString());
		l_script.addLine("os-model", l_server.getOsHardwareModel());
		l_script.addLine("os-bits", l_server.getBits());
		
		// Adds the cluster lines to the script input from the current parameters.
		InstallerWebGeneral.addClusterInput(l_script, l_params);
		
		ScriptCollection l_scriptVerify = new ScriptCollection(getSetupProcess(),
				"ww-verify-instance-properties", l_script, l_server);
		l_scriptVerify.setIncludeIgnore(true);
		l_scriptVerify.setOldStdoutFormat(true, false);
		l_scriptVerify.invoke();
	}
	
	@Override
	public boolean isMandatory() throws PssInternalException
	{
		if (super.isMandatory() == false)
		{
			return (false);
		}
		WebServerTypeCode l_type = WebServerTypeCode.produce(getParameters());
		
		// After the base rule, IIS and then empty-configuration types are excluded; every other
		// type is mandatory.
		if (l_type.equals(WebServerTypeCode.IIS))
		{
			return (false);
		}
		
		if (l_type.isEmptyConfiguration())
		{
			return (false);
		}
		
		return (true);
	}

	@Override
	protected boolean isScopeExist(boolean p_continueGetParameters) throws PssInternalException
	{
		// Type-dependent scopes are cleared so that scopes from a previously chosen type do not
		// remain.
		removeScope("web-allow-restart");
		removeScope("web-configuration-file");
		removeScope("web-application-used-version");
		removeScope("web-application-used");
		removeScope("web-server-version");

		SetupParameters l_params = getParameters();

		String l_webTypeCode = l_params.getParameterValue("web-type", false);
		// Without a web-type, no type-dependent scope can be decided, so the scope is reported as
		// not existing.
		if (l_webTypeCode == null)
		{
			return (false);
		}

		// IIS takes the restart flag and every other type takes the configuration file.
		if (WebServerTypeCode.IIS.equals(l_webTypeCode))
		{
			addScope("web-allow-restart");
		}
		else
		{
			addScope("web-configuration-file");
		}

		WebServerType l_type = CollectorInstallConfiguration.getInstance().getWebServerType(l_params);
		if (l_type.isVersionListEnabled())
		{
			addScope("web-server-version");
			// The version is read with the caller's p_continueGetParameters, and a null value
			// stops before getWebServerVersion is called.
			if (l_params.getParameterValue("web-server-version", p_continueGetParameters) == null)
			{
				return (false);
			}

			if (l_type.getWebServerVersion(l_params).isApplicationsListEnabled())
			{
				addScope("web-application-used");
				String l_applicationsTypeStr = l_params.getParameterValue("web-application-used", false);
				// An empty application value is treated like a missing one, because the
				// application lookup below depends on it.
				if (l_applicationsTypeStr == null || l_applicationsTypeStr.equals(""))
				{
					return (false);
				}

				if (l_type.getWebServerVersion(l_params).getApplication(l_params).isVersionListEnabled())
				{
					addScope("web-application-used-version");
				}
			}
		}
		// The base check then runs over the fixed scopes and those added above.
		return (super.isScopeExist(p_continueGetParameters));
	}
}
