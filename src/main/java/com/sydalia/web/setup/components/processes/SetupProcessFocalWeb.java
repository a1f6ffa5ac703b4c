/*
 * Drives setup of the web focal product on top of the generic focal process. getCollectionEntries
 * adds the web support-matrix, dependency, default-server and instrumentation entries after the
 * base entries. loadSelfParameters loads the client-collector server and its enabled flag, then
 * the collector settings. getComponents declares one mandatory focal server and one optional
 * client collector. updateSummary reports collector changes. The enabled flag ties the optional
 * collector in getComponents to the summary lines, and the string constants are the parameter keys
 * these methods share.
 */
package com.sydalia.web.setup.components.processes;

import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.collection.Summary;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.components.FactoryComponentInstallation;
import com.sydalia.infra.setup.core.parameter.ParametersLoader;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcessIndepthFocal;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.mode.SetupModeInstall;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.web.setup.components.RegisteredProductWeb;
import com.sydalia.web.setup.components.WebClientCollectorSettings;
import com.sydalia.web.setup.components.entries.focal.EntryWebCollectorDefaultServer;
import com.sydalia.web.setup.components.entries.focal.EntryWebCollectorSupportMatrix;
import com.sydalia.web.setup.components.entries.focal.EntryWebCollectorVerify;
import com.sydalia.web.setup.components.entries.focal.EntryWebFocalDefaultServer;
import com.sydalia.web.setup.components.entries.focal.EntryWebFocalDependencies;
import com.sydalia.web.setup.components.entries.focal.EntryWebFocalSupportMatrix;
import com.sydalia.web.setup.components.entries.focal.EntryWebInstrumentationAddOn;
import com.sydalia.web.setup.components.entries.focal.EntryWebInstrumentationHttpPort;
import com.sydalia.web.setup.components.entries.focal.EntryWebInstrumentationHttpsEnabled;
import com.sydalia.web.setup.components.entries.focal.EntryWebInstrumentationHttpsPort;
import com.sydalia.web.setup.components.entries.focal.EntryWebInstrumentationServerIdentification;

public class SetupProcessFocalWeb extends SetupProcessIndepthFocal 
{
	//web parameters
	public static final String PARAMETER_SERVER_WWCOL = "client-collector-server-machine-name";
	/**
	 * Parameter keys for the collector's instrumentation settings, read back in updateSummary and
	 * used when loading and declaring components.
	 */
	public static final String PARAMETER_INSTRUMENTATION_FORCE_CHANGE = "web-instrumentation-force-change";
	public static final String PARAMETER_INSTRUMENTATION_ENABLED = "web-instrumentation-enabled";
	public static final String PARAMETER_INSTRUMENTATION_SERVER_IDENTIFICATION = "web-instrumentation-server-identification";
	public static final String PARAMETER_INSTRUMENTATION_HTTP_PORT = "web-instrumentation-http-port";
	public static final String PARAMETER_INSTRUMENTATION_HTTPS_ENABLED = "web-instrumentation-https-enabled";
	public static final String PARAMETER_INSTRUMENTATION_HTTPS_PORT = "web-instrumentation-https-port";

	public static final String PARAMETER_COLLECTOR_SERVER_OLD = "move-rename-collector-old-server-machine-name";
	public static final String PARAMETER_COLLECTOR_SERVER_NEW = "move-rename-collector-new-server-machine-name";
	
	@Override
	public ProductCode getFocalProductCode()
	{
		return RegisteredProductWeb.PRODUCT_CODE;
	}
	
	@Override
	public CollectionEntries getCollectionEntries() throws PssInternalException
	{
		// The base entries come first, so the web-specific entries below are appended after them
		// in this order.
		CollectionEntries entries = super.getCollectionEntries();
		
		//version and dependencies
		entries.addEntry(new EntryWebFocalSupportMatrix(this));
		entries.addEntry(new EntryWebCollectorSupportMatrix(this));
		entries.addEntry(new EntryWebCollectorVerify(this));
		entries.addEntry(new EntryWebFocalDependencies(this));
		entries.addEntry(new EntryWebFocalDefaultServer(this));
		// Kept in a local variable because the instrumentation add-on entry must name it as a
		// dependency.
		EntryWebCollectorDefaultServer entryWebCollectorDefaultServer = new EntryWebCollectorDefaultServer(this);
		entries.addEntry(entryWebCollectorDefaultServer); 
		
		//web collector parameters
		EntryWebInstrumentationAddOn entryWebInstrumentationAddOn = new EntryWebInstrumentationAddOn(this);
		//this add on depends on the collector server
		entryWebInstrumentationAddOn.addDependency(entryWebCollectorDefaultServer);
		// The dependency is attached before the add-on entry is added to the collection.
		entries.addEntry(entryWebInstrumentationAddOn);
		entries.addEntry(new EntryWebInstrumentationServerIdentification(this));
		entries.addEntry(new EntryWebInstrumentationHttpPort(this));
		entries.addEntry(new EntryWebInstrumentationHttpsPort(this));
		entries.addEntry(new EntryWebInstrumentationHttpsEnabled(this));
				
		return entries;
	}
	
	@Override
	protected void loadSelfParameters(LoadPasswords loadPasswords, boolean blockByServerVersion) throws PssInternalException
	{
		// Base parameters load first, and the web collector parameters below are added after them.
		super.loadSelfParameters(loadPasswords, blockByServerVersion);

		//web collector
		ParametersLoader parametersLoader = new ParametersLoader(this);
		// Loads, for the client-collector type, the collector server key and the enabled key that
		// getComponents and updateSummary later read.
		parametersLoader.loadServerAndExistParameter(RegisteredProductWeb.TYPE_CLIENT_COLLECTOR, PARAMETER_INSTRUMENTATION_ENABLED, 
				PARAMETER_SERVER_WWCOL);
		
		//web collector settings
		new WebClientCollectorSettings().loadParameters(this);
		
	}
	
	@Override
	protected ComponentsInstallations getComponents() throws PssInternalException
	{
		// Holds exactly two components: the focal server and the client collector.
		ComponentsInstallations installations = new ComponentsInstallations();
		
		FactoryComponentInstallation factory = new FactoryComponentInstallation();

		//mandatory single focal server
		ComponentInstallation installation = factory.produceMandatoryUnique(this, RegisteredProductWeb.TYPE_FOCAL,
				"focal-server-machine-name");
		// The focal server machine is read from the "focal-server-machine-name" parameter and must
		// be present.
		installations.addComponentInstallation(installation);

		//optional wwcol
		ComponentInstallation componentInstallationCollector = factory.produceOptionalUnique(this, RegisteredProductWeb.TYPE_CLIENT_COLLECTOR, 
				PARAMETER_SERVER_WWCOL, PARAMETER_INSTRUMENTATION_ENABLED);  
		// The collector is optional, governed by PARAMETER_INSTRUMENTATION_ENABLED, the same flag
		// that updateSummary checks.
		installations.addComponentInstallation(componentInstallationCollector);

		return installations;
	}
	
	@Override
	public void updateSummary(Summary summary) throws PssInternalException
	{
		super.updateSummary(summary);

		// When instrumentation is disabled, no collector lines are added beyond what the base
		// summary wrote.
		if (getParameters().getParameterValueAsBoolean(PARAMETER_INSTRUMENTATION_ENABLED, true))
		{
			// In install mode every collector line is flagged as changed; in other modes a line is
			// flagged only if its value changed since before the edit.
			boolean install = (getMode() instanceof SetupModeInstall);
			SetupParameters newParameters = getParameters();
			summary.addAdvancedChange(PARAMETER_SERVER_WWCOL, newParameters
							.getParameterValue(PARAMETER_SERVER_WWCOL, true), install
							|| isParameterBeforeEditChanged(PARAMETER_SERVER_WWCOL, true));
			
			// The HTTP port is reported whenever instrumentation is enabled, regardless of the
			// HTTPS setting.
			summary.addAdvancedChange(PARAMETER_INSTRUMENTATION_HTTP_PORT, 
					newParameters.getParameterValue(PARAMETER_INSTRUMENTATION_HTTP_PORT, true), 
					(install || isParameterBeforeEditChanged(PARAMETER_INSTRUMENTATION_HTTP_PORT, true))); 
			
			// The HTTPS port is listed only when HTTPS is enabled; with HTTPS off, the summary
			// shows the server and the HTTP port only.
			if (getParameters().getParameterValueAsBoolean(PARAMETER_INSTRUMENTATION_HTTPS_ENABLED, true))
			{
				summary.addAdvancedChange( PARAMETER_INSTRUMENTATION_HTTPS_PORT, 
						newParameters.getParameterValue(PARAMETER_INSTRUMENTATION_HTTPS_PORT, true), 
						install
								|| isParameterBeforeEditChanged(PARAMETER_INSTRUMENTATION_HTTPS_PORT, true));
			}
		}
	}
}
