/*
 * Sets up a .NET application tier as a local setup process. It reports the .NET technology,
 * appends .NET detection, naming, validation and Focal checks to the inherited collection entries,
 * and loads the .NET collector's stored settings right after the base parameters. It declares one
 * mandatory collector component. Instance registry paths are built from a server name and an
 * instance name, taken from this process or from a DbInstance.
 */
package com.sydalia.dotnet.setup.components.processes;

import com.sydalia.dotnet.setup.components.RegisteredProductDotNet;
import com.sydalia.dotnet.setup.components.entries.apptier.EntryDotNetAppTierSupportMatrix;
import com.sydalia.dotnet.setup.components.entries.apptier.EntryDotNetApplicationPool;
import com.sydalia.dotnet.setup.components.entries.apptier.EntryDotNetDetectInstances;
import com.sydalia.dotnet.setup.components.entries.apptier.EntryDotNetDetectType;
import com.sydalia.dotnet.setup.components.entries.apptier.EntryDotNetDetectWebInstances;
import com.sydalia.dotnet.setup.components.entries.apptier.EntryDotNetGetServers;
import com.sydalia.dotnet.setup.components.entries.apptier.EntryDotNetInstanceName;
import com.sydalia.dotnet.setup.components.entries.apptier.EntryDotNetInstanceNameValidate;
import com.sydalia.dotnet.setup.components.entries.apptier.EntryDotNetProcessName;
import com.sydalia.dotnet.setup.components.entries.apptier.EntryDotNetSyntaxMandatory;
import com.sydalia.dotnet.setup.components.entries.apptier.EntryDotNetVerifyCollector;
import com.sydalia.dotnet.setup.components.types.ComponentInstallationTypeDotNetCollector;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.setup.components.entries.apptier.EntryTierName;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryAppTierRequiresFramework;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryVerifyFocalInstalled;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryVerifyFocalUp;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.components.FactoryComponentInstallation;
import com.sydalia.infra.setup.core.process.SetupProcessTierLocal;
import com.sydalia.infra.setup.core.process.SetupProcesses;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.tpm.setup.components.RegisteredProductTpm;

public class SetupProcessTierDotNet extends SetupProcessTierLocal {
	public static final String PARAMETER_APPLICATION_POOL = "application-pool";
	public static final String PARAMETER_APPLICATION_NAME = "application-name";
	public static final String PARAMETER_TYPE = "type";
	public static final String PARAMETER_PROCESS_NAME = "process-name";

	public SetupProcessTierDotNet() {
	}
	
	@Override
	public TechnologyCode getInstanceTechnology() {
		return RegisteredProductDotNet.TECHNOLOGY_DOTNET;
	}

	@Override
	protected SetupProcesses getRequiredProcesses() throws PssInternalException {
		// No prerequisite processes are declared; null is returned rather than an empty
		// SetupProcesses, so any caller of this method has to handle null.
		return null;
	}

	@Override
	public CollectionEntries getCollectionEntries() throws PssInternalException {
		// Starts from the entries supplied by the base class, so the .NET entries are appended
		// after the inherited ones.
		CollectionEntries entries = super.getCollectionEntries();
		// Kept in a variable because both web-instance detection and type detection register this
		// same object as their dependency.
		EntryDotNetDetectInstances entryDetectInstances = new EntryDotNetDetectInstances(this);
		entries.addEntry(new EntryDotNetAppTierSupportMatrix(this));
		entries.addEntry(entryDetectInstances);
		entries.addEntry(new EntryDotNetGetServers(this));
		entries.addEntry(new EntryDotNetSyntaxMandatory(this));
		entries.addEntry(new EntryDotNetApplicationPool(this));
		entries.addEntry(new EntryDotNetVerifyCollector(this));
		EntryDotNetDetectWebInstances entryDetectWebInstances = new EntryDotNetDetectWebInstances(this);
		// The dependency must be the instance that is actually added to the collection, so the
		// shared variable is passed rather than a new detection entry.
		entryDetectWebInstances.addDependency(entryDetectInstances);
		entries.addEntry(entryDetectWebInstances);
		EntryDotNetDetectType entryDotNetDetectType = new EntryDotNetDetectType(this);
		entryDotNetDetectType.addDependency(entryDetectInstances);
		entries.addEntry(entryDotNetDetectType);
		entries.addEntry(new EntryDotNetInstanceName(this));
		entries.addEntry(new EntryDotNetInstanceNameValidate(this));
		entries.addEntry(new EntryDotNetProcessName(this));
		entries.addEntry(new EntryTierName(this));
		// These three checks use the Focal type from the Tpm product: first that Focal is up, then
		// that it is installed for .NET, then that the app tier's framework requirement for .NET
		// is met.
		entries.addEntry(new EntryVerifyFocalUp(this, RegisteredProductTpm.TYPE_FOCAL));
		entries.addEntry(new EntryVerifyFocalInstalled(this, RegisteredProductTpm.TYPE_FOCAL, RegisteredProductDotNet.TECHNOLOGY_DOTNET));
		entries.addEntry(new EntryAppTierRequiresFramework(this, RegisteredProductDotNet.TECHNOLOGY_DOTNET));
		return entries;
	}

	@Override
	protected void loadSelfParameters(LoadPasswords loadPasswords, boolean blockByServerVersion) throws PssInternalException {
		// Base parameters load before the collector type reads its registry settings for this
		// process.
		super.loadSelfParameters(loadPasswords, blockByServerVersion);
		new ComponentInstallationTypeDotNetCollector().registryLoad(this);
	}

	@Override
	protected ComponentsInstallations getComponents() throws PssInternalException {
		ComponentsInstallations componentsInstallations = new ComponentsInstallations();
		FactoryComponentInstallation factoryComponentInstallation = new FactoryComponentInstallation();
		// The factory builds a mandatory collector for the .NET collector installation type; it is
		// the one component in the returned collection.
		ComponentInstallation componentInstallationCollector = factoryComponentInstallation.produceMandatoryCollector(this, new ComponentInstallationTypeDotNetCollector());
		componentsInstallations.addComponentInstallation(componentInstallationCollector);
		return componentsInstallations;
	}

	/**
	 * Resolves the path from this process's own server and instance name by delegating to the
	 * static overload.
	 */
	public String getInstanceRegistryPath() throws PssInternalException {
		String serverName = getInstanceServerName();
		String instanceName = getInstanceName();
		return getInstanceRegistryPath(serverName, instanceName);
	}

	public static String getInstanceRegistryPath(DbInstance dbInstance) throws PssInternalException {
		// The DbInstance must have a server, since its name is read through getServer() with no
		// null check.
		return getInstanceRegistryPath(dbInstance.getServer().getName(), dbInstance.getName());
	}

	public static String getInstanceRegistryPath(String serverName, String instanceName) throws PssInternalException {
		// Plain concatenation with no escaping: server "web01" and instance "shop" give
		// "/registry/instances/dotnet/web01/shop", and a null name appears as the text "null".
		return "/registry/instances/dotnet/" + serverName + "/" + instanceName;
	}
}
