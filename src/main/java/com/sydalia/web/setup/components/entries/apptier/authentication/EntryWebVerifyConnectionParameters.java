/*
 * Verifies the web server connection settings gathered during setup by running a script with them.
 * isScopeExist rebuilds the list of dependent parameters on every call. It adds certificate paths,
 * credentials, server version, application and configuration file only as the flags and the chosen
 * server type require, and it returns false while a needed version or application answer is still
 * missing. execute then reads each collected value, substitutes empty strings or false for unset
 * ones, and passes them as named lines to the ww-verify-connection-params script, which runs
 * against the collector database server.
 */
package com.sydalia.web.setup.components.entries.apptier.authentication;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryVerifierNoResponse;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptCollection;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.web.setup.components.configuration.CollectorInstallConfiguration;
import com.sydalia.web.setup.components.configuration.WebServerType;
import com.sydalia.web.setup.components.processes.SetupProcessAppTierWeb;
import com.sydalia.web.setup.components.types.WebServerTypeCode;

public class EntryWebVerifyConnectionParameters extends CollectionEntryVerifierNoResponse
{

	/**
	 * The fixed scope covers the proxy, collector machine, web type, the three flags and the site
	 * name; isScopeExist adds the dependent entries.
	 */
	public EntryWebVerifyConnectionParameters(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
		addScope("detected-proxy-id");
		addScope("collector-server-machine-name");
		addScope("web-type");
		addScope(EntryWebUseSSL.SCOPE);
		addScope(EntryWebUseClientCertification.SCOPE);
		addScope(EntryWebUseAuthentication.SCOPE);
		addScope("web-site-name");
		
	}

	@Override
	protected boolean isScopeExist(boolean forceMandatory) throws PssInternalException
	{
		// The dependent scope is rebuilt on every call from the current parameter values
		removeScope("web-configuration-file");
		removeScope("web-application-used");
		removeScope("web-application-used-version");
		removeScope("web-server-version");
		removeScope("web-application-used");
		removeScope("web-ssl-client-certification-path");
		removeScope("web-ssl-client-certification-key-path");
		removeScope("web-server-i3-user-name");
		removeScope("web-server-i3-encrypted-password");
		removeScope("web-server-domain");
		removeScope("web-server-method");

		SetupParameters parameters = getParameters();
		// The fixed scope is checked first, so the three flags below are read only once the base
		// entries exist.
		if (!super.isScopeExist(forceMandatory))
			return false;
		// These flags are read with true as the second argument, unlike the reads with a default
		// value in execute.
		boolean useSSL = parameters.getParameterValueAsBoolean(EntryWebUseSSL.SCOPE, true);
		boolean useClientCertification = parameters.getParameterValueAsBoolean(EntryWebUseClientCertification.SCOPE, true);
		boolean useAuthentication = parameters.getParameterValueAsBoolean(EntryWebUseAuthentication.SCOPE, true);

		// Certificate paths join the scope only when both flags are on; for example, SSL on with
		// client certification off adds neither path.
		if (useSSL && useClientCertification)
		{
			addScope("web-ssl-client-certification-path");
			addScope("web-ssl-client-certification-key-path");
		}
		
		if (useAuthentication)
		{
			addScope("web-server-i3-user-name");
			addScope("web-server-i3-encrypted-password");
			addScope("web-server-domain");
			addScope("web-server-method");
		}

		// A type with an empty configuration skips every server version, application and
		// configuration file step below.
		WebServerTypeCode type = WebServerTypeCode.produce(parameters);
		if (!type.isEmptyConfiguration())
		{
			WebServerType webServerType = CollectorInstallConfiguration.getInstance().getWebServerType(parameters);
			if (webServerType.isVersionListEnabled())
			{
				addScope("web-server-version");
				// Returning false here keeps the scope incomplete until a server version is
				// answered, because the application list depends on that version.
				if (parameters.getParameterValue("web-server-version", false) == null)
				{
					return false;
				}

				if (webServerType.getWebServerVersion(parameters).isApplicationsListEnabled())
				{
					addScope("web-application-used");
					String applicationType = parameters.getParameterValue("web-application-used", false);
					// Null and the empty string both count as unanswered, so the application
					// version is never looked up for either.
					if (applicationType == null || applicationType.equals(""))
					{
						return false;
					}

					if (webServerType.getWebServerVersion(parameters).getApplication(parameters).isVersionListEnabled())
					{
						addScope("web-application-used-version");
					}
				}
			}

			// The configuration file is asked for only for types outside these four, and only when
			// the server type marks its install directory as mandatory.
			if(!WebServerTypeCode.OTHER.equals(type) && !WebServerTypeCode.IIS.equals(type) && !WebServerTypeCode.SAP_WAS_ABAP.equals(type) && !WebServerTypeCode.SAP_WAS_J2EE.equals(type))
			{
				if (CollectorInstallConfiguration.getInstance().getWebServerType(parameters).isInstallDirMandatory())
					addScope("web-configuration-file");
			}
			
		}
		
		// The scope is evaluated again so that the entries added above also count.
		return super.isScopeExist(forceMandatory);
	}
	@Override
	protected void execute() throws PssInternalException
	{
		// The cast requires this entry to run within a SetupProcessAppTierWeb, whose collector
		// database server supplies the server name and the installation folder.
		SetupProcessAppTierWeb process = (SetupProcessAppTierWeb) getSetupProcess();
		DbServer dbServer = process.getCollectorDbServer();
		SetupParameters parameters = getParameters();
		ScriptInput input = new ScriptInput();
		input.setAutoInput(false);

		String type = parameters.getParameterValue("web-type", true);

		SetupProcessAppTierWeb setupProcessAppTierWeb = (SetupProcessAppTierWeb) getSetupProcess();
		input.addLine("i3root", setupProcessAppTierWeb.getCollectorDbServer().getInstallationFolder());

		input.addLine("server-name", dbServer.getName());
		input.addLine("server-type", type);
		// Optional values are sent as empty strings when unset, so every line is present whichever
		// flags were chosen.
		input.addLine("server-version", parameters.getParameterValueWithDefault("web-server-version", ""));
		input.addLine("configuration-file", parameters.getParameterValueWithDefault("web-configuration-file", ""));
		input.addLine("app-type", parameters.getParameterValueWithDefault("web-application-used", ""));
		input.addLine("app-version", parameters.getParameterValueWithDefault("web-application-used-version", ""));
		input.addLine("site-name", parameters.getParameterValueWithDefault("web-site-name", ""));
		// Flags are sent as 1 or 0 and default to false when absent.
		input.addLine("use-ssl", parameters.getParameterValueAsBooleanWithDefault(EntryWebUseSSL.SCOPE, false) ? 1 : 0);
		input.addLine("use-client-certificate", parameters.getParameterValueAsBooleanWithDefault(EntryWebUseClientCertification.SCOPE, false) ? 1 : 0);
		input.addLine("client-certificate-path", parameters.getParameterValueWithDefault("web-ssl-client-certification-path", ""));
		input.addLine("client-certificate-key-path", parameters.getParameterValueWithDefault("web-ssl-client-certification-key-path", ""));
		input.addLine("use-auth", parameters.getParameterValueAsBooleanWithDefault(EntryWebUseAuthentication.SCOPE, false) ? 1 : 0);
		input.addLine("username", parameters.getParameterValueWithDefault("web-server-i3-user-name", ""));
		// The password goes through addPasswordLine rather than addLine, unlike every other value.
		input.addPasswordLine("password", parameters.getParameterValueWithDefault("web-server-i3-encrypted-password", ""));
		input.addLine("domain", parameters.getParameterValueWithDefault("web-server-domain", ""));
		input.addLine("method", parameters.getParameterValueWithDefault("web-server-method", ""));

		String SCRIPT_ID = "ww-verify-connection-params";
		ScriptCollection script = new ScriptCollection(getSetupProcess(), SCRIPT_ID, input, dbServer);
		script.setIncludeIgnore(true);
		script.setOldStdoutFormat(true, false);
		script.invoke();
	}

}
