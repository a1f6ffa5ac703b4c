/*
 * Maps each value of the dialog argument to the ImportSettings subclass that handles it. getDriver
 * reads the required dialog argument and has the ClassesTable create the registered class.
 */
package com.sydalia.infra.cli.drivers.settingsadmin;

import com.sydalia.infra.cli.core.Arguments;
import com.sydalia.infra.cli.drivers.settingsadmin.grouping.ImportGroupingSettings;
import com.sydalia.infra.cli.drivers.settingsadmin.locations.ImportLocationsSettingsAddition;
import com.sydalia.infra.cli.drivers.settingsadmin.locations.ImportLocationsSettingsFull;
import com.sydalia.infra.cli.drivers.settingsadmin.sla.ImportSlaSettings;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.factory.ClassesTable;

public class ImportFactory {
	
	private ClassesTable<ImportSettings> m_drivers;

	public ImportFactory() {
		m_drivers = new ClassesTable<>();
		// Unlike export, locations-full and locations use different importers, one full and one
		// additive. locations-append has no importer registered here.
		m_drivers.addClassHandler("locations-full", ImportLocationsSettingsFull.class);
		m_drivers.addClassHandler("locations", ImportLocationsSettingsAddition.class);
		m_drivers.addClassHandler("grouping", ImportGroupingSettings.class);
		m_drivers.addClassHandler("sla", ImportSlaSettings.class);
	}

	public ImportSettings getDriver(Arguments arguments) throws PssInternalException 
	{
		ImportSettings importSettings;
		String action = arguments.getArgument("dialog", true);
		
		importSettings = m_drivers.getClassInstance(action, true); 
		
		return importSettings;
	}
}
