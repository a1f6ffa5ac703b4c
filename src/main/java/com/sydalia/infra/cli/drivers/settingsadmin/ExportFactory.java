/*
 * Maps each value of the dialog argument to the ExportSettings subclass that handles it. getDriver
 * reads the required dialog argument and has the ClassesTable create an instance of the class
 * registered under it.
 */
package com.sydalia.infra.cli.drivers.settingsadmin;

import com.sydalia.infra.cli.core.Arguments;
import com.sydalia.infra.cli.drivers.settingsadmin.grouping.ExportGroupingSettings;
import com.sydalia.infra.cli.drivers.settingsadmin.locations.ExportLocationsSettings;
import com.sydalia.infra.cli.drivers.settingsadmin.sla.ExportSlaSettings;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.factory.ClassesTable;

public class ExportFactory 
{
	private ClassesTable<ExportSettings> m_drivers;

	public ExportFactory()
	{
		m_drivers = new ClassesTable<>();
		// locations-full, locations-append and locations all map to ExportLocationsSettings, so
		// any of the three exports locations the same way.
		m_drivers.addClassHandler("locations-full", ExportLocationsSettings.class);
		m_drivers.addClassHandler("locations-append", ExportLocationsSettings.class);
		m_drivers.addClassHandler("locations", ExportLocationsSettings.class);
		m_drivers.addClassHandler("grouping", ExportGroupingSettings.class);
		m_drivers.addClassHandler("sla", ExportSlaSettings.class);
	}

	public ExportSettings getDriver(Arguments arguments) throws PssInternalException 
	{
		ExportSettings exportSettings;
		String action = arguments.getArgument("dialog", true);
		exportSettings = m_drivers.getClassInstance(action, true); 
		return exportSettings;
	}
}
