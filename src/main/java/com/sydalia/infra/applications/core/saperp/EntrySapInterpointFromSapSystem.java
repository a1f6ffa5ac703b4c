/*
 * Copies the SAP connection of an already monitored SAP system into the InterPoint parameters of a
 * database tier setup. The constructor takes the parameter names from the process through the
 * interface it must implement. execute() then searches the proxy's SAP instances for the named
 * system and hands each registry value to setIfEmpty(), which keeps any value already set.
 */
package com.sydalia.infra.applications.core.saperp;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.parameters.Parameter;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.sap.setup.components.RegisteredProductSap;
import com.sydalia.sap.setup.components.installers.InstallerInstanceSap;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.string.EnhancedString;

/**
 * When the SAP system named for the InterPoint is already monitored on this proxy, the SAP
 * instance's application server, system number, client and user fill the InterPoint fields the
 * user left empty. The password is never copied.
 */
public class EntrySapInterpointFromSapSystem extends CollectionEntryNoResponse
{
	private InterfaceSetupProcessWithSapInterpoint m_names;

	public EntrySapInterpointFromSapSystem(SetupProcess process) throws PssInternalException
	{
		super(process);
		// The process must implement InterfaceSetupProcessWithSapInterpoint, or this cast throws
		// ClassCastException while the entry is built.
		m_names = (InterfaceSetupProcessWithSapInterpoint) process;
		// The scope is the add-on flag and system name that execute() reads, plus the detected
		// proxy.
		addScope(m_names.getParameterNameAddonInstalled());
		addScope(m_names.getParameterNameSystemName());
		addScope("detected-proxy-id");
	}

	@Override
	protected boolean isMandatory() throws PssInternalException
	{
		// Optional, because the entry may copy nothing, for example when no monitored system
		// matches.
		return false;
	}

	/**
	 * After the detectors, which default these fields to empty.
	 */
	@Override
	protected CollectionEntryPriority getPriority() throws PssInternalException
	{
		return CollectionEntryPriority.VERSION_MATCH;
	}

	@Override
	protected void execute() throws PssInternalException
	{
		// Without the InterPoint add-on there is nothing to fill.
		if (!getParameters().getParameterValueAsBoolean(m_names.getParameterNameAddonInstalled(), true))
			return;

		DbProxy dbProxy = getSetupProcess().getProxy();
		DbInstance sapInstance = getMonitoredSapSystem(getParameters().getParameterValue(m_names.getParameterNameSystemName(), true), dbProxy);
		// The system is not monitored on this proxy, so the fields stay as they are.
		if (sapInstance == null)
			return;

		// The layout InstallerInstanceSap writes.
		String path = "/registry/instances/sap/" + sapInstance.getServer().getName() + "/" + sapInstance.getName() + "/general/";
		// For server "host1" and instance "PRD" this reads
		// "/registry/instances/sap/host1/PRD/general/default-app-server".
		setIfEmpty(m_names.getParameterNameApplicationServer(), path + "default-app-server", dbProxy);
		setIfEmpty(m_names.getParameterNameSystemNumber(), path + "db-system-number", dbProxy);
		setIfEmpty(m_names.getParameterNameClientId(), path + "client-id", dbProxy);
		setIfEmpty(m_names.getParameterNameSapUser(), path + "username", dbProxy);
	}

	/**
	 * System names are compared exactly, as the SAP recommendation does.
	 */
	private DbInstance getMonitoredSapSystem(String sapSystem, DbProxy dbProxy) throws PssInternalException
	{
		// Only SAP instances on this proxy are searched, and the first one whose system matches
		// wins.
		for (DbInstance sapInstance : DbInstances.loadByTechnology(dbProxy, RegisteredProductSap.TECHNOLOGY_SAP, false))
		{
			if (sapSystem.equals(InstallerInstanceSap.getSapSystem(sapInstance)))
				return sapInstance;
		}
		return null;
	}

	private void setIfEmpty(String parameterName, String registryPath, DbProxy dbProxy) throws PssInternalException
	{
		// A value the user already entered is kept.
		if (!new EnhancedString(getParameters().getParameterValue(parameterName, false)).isEmptyOrNull())
			return;
		String value = QuickRegistry.getValueIgnoreNotFound(registryPath, dbProxy.getId());
		// A missing or empty registry value leaves the parameter untouched rather than setting it
		// to empty.
		if (new EnhancedString(value).isEmptyOrNull())
			return;
		setParameterAndDefaults(new Parameter(parameterName, value));
	}
}
