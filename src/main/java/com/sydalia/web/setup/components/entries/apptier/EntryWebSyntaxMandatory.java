/*
 * Validates the web-tier setup parameters at syntax priority and rejects install choices that do
 * not fit together. isScopeExist rebuilds the type-dependent scopes on each call. It first clears
 * them and checks the fixed scopes. It then reads the web server type and adds IIS fields, a
 * configuration file, or bitness as that type requires, and checks again. execute validates
 * web-type, then the version, application and application-version chain taken from
 * CollectorInstallConfiguration, then the type-specific fields. Last, it cross-checks the install
 * flags, using validateSupported to reject any flag set true that the current server type does not
 * support.
 */
package com.sydalia.web.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.web.setup.components.configuration.CollectorInstallConfiguration;
import com.sydalia.web.setup.components.types.WebServerTypeCode;
import com.sydalia.web.setup.components.types.bits.FactoryWebServerBits;

/**
 * General Syntax checks which is always mandatory
 */
public class EntryWebSyntaxMandatory extends CollectionEntryNoResponse
{
	/**
	 * Constructor
	 * 
	 * @param p_process
	 *            the associated process
	 * @throws PssInternalException
	 */
	public EntryWebSyntaxMandatory(SetupProcess p_process) throws PssInternalException
	{
		super(p_process);
		// These five scopes apply to every web type; the scopes that depend on the type are added
		// per call in isScopeExist.
		addScope("web-type");
		addScope("install-filters");
		addScope("install-static-instrumentation");
		addScope("install-dynamic-instrumentation");
		addScope("web-use-client-collector");
	}

	@Override
	protected boolean isScopeExist(
			boolean i_continueGetParameters)
		throws PssInternalException
	{
		// Clearing first means a change of web-type between calls drops the previous type's scopes
		// before the current type's scopes are added below.
		removeScope("web-real-name");
		removeScope("web-allow-restart");
		removeScope("web-iis-instance-number");
		removeScope("web-configuration-file");
		removeScope("web-server-bits");

		// The type is read only after the fixed scopes, which include web-type, are present.
		if (!super.isScopeExist(i_continueGetParameters))
		{
			return (false);
		}

		WebServerTypeCode l_type = WebServerTypeCode.produce(getParameters());
		if (WebServerTypeCode.IIS.equals(l_type))
		{
			addScope("web-real-name");
			addScope("web-allow-restart");
			addScope("web-iis-instance-number");
		}
		else
		{
			// OTHER and empty-configuration types get no configuration-file scope; every other
			// non-IIS type does.
			if (WebServerTypeCode.OTHER.equals(l_type) || l_type.isEmptyConfiguration())
			{
			}
			else
			{
				addScope("web-configuration-file");
			}
		}
		// This test is separate from the branch above, so Apache or iPlanet can get both
		// web-configuration-file and web-server-bits.
		if (WebServerTypeCode.APACHE.equals(l_type) || WebServerTypeCode.IPLANET.equals(l_type))
		{
			addScope("web-server-bits");
		}

		// Checked again so that the scopes just added for this type must also exist.
		return (super.isScopeExist(i_continueGetParameters));
	}

	@Override
	protected void execute() throws PssInternalException
	{
		SetupParameters l_params = getParameters();

		l_params.validateNotEmpty("web-type");

		WebServerTypeCode l_type = WebServerTypeCode.produce(getParameters());

		// Each level is validated only when the level above enables a list: the server's versions,
		// then the chosen version's applications, then that application's versions. Each value
		// must be non-empty and must be one of the names the configuration gives. A level is
		// resolved from the value validated just before it.
		if (CollectorInstallConfiguration.getInstance().getWebServerType(l_params)
				.isVersionListEnabled())
		{
			l_params.validateNotEmpty("web-server-version");
			l_params.validateCollection("web-server-version", true, CollectorInstallConfiguration
					.getInstance().getWebServerType(l_params).getWebServerVersionNames(), true);

			if (CollectorInstallConfiguration.getInstance().getWebServerType(l_params)
					.getWebServerVersion(l_params).isApplicationsListEnabled())
			{
				l_params.validateNotEmpty("web-application-used");
				l_params.validateCollection("web-application-used", true,
						CollectorInstallConfiguration.getInstance().getWebServerType(l_params)
								.getWebServerVersion(l_params).getApplicationNamesList(), true);

				if (CollectorInstallConfiguration.getInstance().getWebServerType(l_params)
						.getWebServerVersion(l_params).getApplication(l_params)
						.isVersionListEnabled())
				{
					l_params.validateNotEmpty("web-application-used-version");
					l_params.validateCollection("web-application-used-version", true,
							CollectorInstallConfiguration.getInstance()
									.getWebServerType(l_params).getWebServerVersion(l_params)
									.getApplication(l_params).getApplicationVersionNames(), true);
				}
			}
		}

		// IIS needs a real name, a boolean restart flag and an integer instance number.
		if (WebServerTypeCode.IIS.equals(l_type))
		{
			l_params.validateNotEmpty("web-real-name");
			l_params.validateBoolean("web-allow-restart", true);
			l_params.validateInteger("web-iis-instance-number", true);
		}
		else
		//**********************************************************************
		//* Web other type has no configuration file...
		//**********************************************************************

		if (WebServerTypeCode.OTHER.equals(l_type) || l_type.isEmptyConfiguration())
		{
		}
		//**********************************************************************
		//* All other web server types have a configuration file (at least some of the times, it is
		// optional)...
		//**********************************************************************

		else
		{
			// The configuration file may stay empty unless the server type marks its install
			// directory as mandatory.
			if (CollectorInstallConfiguration.getInstance().getWebServerType(l_params)
					.isInstallDirMandatory() == true)
			{
				l_params.validateNotEmpty("web-configuration-file");
			}
		}

		if (WebServerTypeCode.APACHE.equals(l_type) || WebServerTypeCode.IPLANET.equals(l_type))
		{
			new FactoryWebServerBits().getByName(getParameters().getParameterValue(
					"web-server-bits", true));
		}

		// The three install flags must be valid booleans before they are read as booleans below.
		l_params.validateBoolean("install-filters", true);
		l_params.validateBoolean("install-dynamic-instrumentation", true);
		l_params.validateBoolean("install-static-instrumentation", true);

		// Each install flag is checked against what the current server type supports for these
		// parameters.
		validateSupported(l_params, "install-filters", CollectorInstallConfiguration.getInstance()
				.getWebServerType(l_params).isServerSideEnabled(l_params));
		validateSupported(l_params, "install-dynamic-instrumentation", CollectorInstallConfiguration
				.getInstance().getWebServerType(l_params).isDynamicInstEnabled(l_params));
		validateSupported(l_params, "install-static-instrumentation", CollectorInstallConfiguration
				.getInstance().getWebServerType(l_params).isStaticInstEnabled(l_params));

		// install-instrumentation is the client-side switch that masks static and dynamic below.
		// For example, static=true with install-instrumentation=false gives l_static=false, so
		// neither the static/dynamic conflict nor the client-collector check can fire.
		boolean l_serverSide = l_params.getParameterValueAsBoolean("install-filters", true);
		boolean l_clientSide = l_params.getParameterValueAsBoolean("install-instrumentation", true);
		boolean l_static = l_params.getParameterValueAsBoolean("install-static-instrumentation", true);
		boolean l_dynamic = l_params.getParameterValueAsBoolean("install-dynamic-instrumentation", true);
		boolean l_proxySupported = l_params.getParameterValueAsBoolean("web-use-client-collector", true);

		l_static = (l_static && l_clientSide);
		l_dynamic = (l_dynamic && l_clientSide);

		//**********************************************************************
		//* No point to select both static and dynamic
		//**********************************************************************

		if (l_static && l_dynamic)
		{
			// Thrown when static and dynamic are both selected with client side on.
			throw new InfraException(new UiMessage(17648));
		}

		//**********************************************************************
		//* Nothing is installed
		//**********************************************************************

		if ((l_clientSide == false) && (l_serverSide == false))
		{
			// Thrown when both install-instrumentation and install-filters are false.
			throw new InfraException(new UiMessage(17649));
		}

		if (l_static && (l_proxySupported == false))
		{
			// Static instrumentation, after masking by client side, requires
			// web-use-client-collector to be true.
			throw new InfraException(new UiMessage(17521));
		}
	}

	@Override
	protected CollectionEntryPriority getPriority()
		throws PssInternalException
	{
		// Places this entry in the SYNTAX group of collection entries.
		return CollectionEntryPriority.SYNTAX;
	}

	/**
	 * If <code>p_isSupportedAttribute</code> if false it verifies that <code>p_parameterName</code>
	 * value is false
	 * 
	 * @param p_parameters
	 *            , parameters
	 * @param p_parameterName
	 *            , parameter name to validate
	 * @param p_isSupportedAttribute
	 *            , the attribute that indicate if the feature is supported
	 * @throws PssInternalException
	 */
	private void validateSupported(SetupParameters p_parameters, String p_parameterName,
			boolean p_isSupportedAttribute)
		throws PssInternalException
	{
		// Only the combination of installed=true and supported=false throws; an unsupported flag
		// left false passes. The message carries the flag's name under parameter-name.
		p_parameters.validateBoolean(p_parameterName, true);
		boolean l_isInstalled = p_parameters.getParameterValueAsBoolean(p_parameterName, true);
		if (l_isInstalled && !p_isSupportedAttribute)
		{
			UiMessage l_messge = new UiMessage(17650);
			l_messge.setParameter("parameter-name", p_parameterName);
			throw new InfraException(l_messge);
		}
	}
}
