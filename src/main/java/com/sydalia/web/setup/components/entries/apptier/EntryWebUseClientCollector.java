/*
 * Sets the default for web-use-client-collector from install-instrumentation and from whether the
 * current web server type requires a client collector when instrumentation is selected. When
 * instrumentation is on and the type requires it, the default is true and the entry is disabled,
 * so the value is forced. When instrumentation is on and not required, the entry is enabled with
 * an unforced default of false. When instrumentation is off, the default is a forced false.
 */
package com.sydalia.web.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.web.setup.components.configuration.CollectorInstallConfiguration;

/**
 * This entry checks if the client collector should be installed or not
 */
public class EntryWebUseClientCollector extends CollectionEntryDetectOneField
{
	/**
	 * Constructor
	 * 
	 * @param p_process (setup process)
	 * @throws PssInternalException
	 */
	public EntryWebUseClientCollector(SetupProcess p_process)
		throws PssInternalException
	{
		super(p_process);
		// forceUseClientCollector resolves the server type from the parameters, so web-type is
		// needed first.
		addScope("web-type");
	}

	@Override
	protected String getRequiredField()
		throws PssInternalException
	{
		return "web-use-client-collector";
	}

	@Override
	protected void handleDefaults()
		throws PssInternalException
	{
		String l_fieldName = getRequiredField();
		// The default is forced exactly when the entry is disabled. For example, instrumentation
		// on with a requiring type gives a forced true, and instrumentation off gives a forced
		// false.
		boolean l_force = isEnabled() == false;

		getDefaults().setDefaultValue(l_fieldName,
				(isInstallInstrumentation() && forceUseClientCollector()), l_force);
	}

	@Override
	protected boolean isEnabled()
		throws PssInternalException
	{
		return (isInstallInstrumentation() && forceUseClientCollector() == false);
	}

	private boolean isInstallInstrumentation()
		throws PssInternalException
	{
		return getFromDefaultsOrParametersAsBooleanWithDefault("install-instrumentation", true);
	}
	
	private boolean forceUseClientCollector()
		throws PssInternalException
	{
		boolean l_useClientCollector = CollectorInstallConfiguration.getInstance().
				getWebServerType(getParameters()).requiresClientCollectorIfInstrumentationSelected();
		return l_useClientCollector;
	}	
}
