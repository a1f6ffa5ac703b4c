/*
 * Plugs Foresight into the setup framework, and only for a SetupProcessFramework run: it declares
 * one optional component of the Foresight focal type, registers the collection entries that gather
 * its install flag and server name, and loads those two parameters. Any other process kind gets
 * empty results. The names "install-foresight" and "foresight-server-machine-name" recur in
 * getComponents, getCollectionEntries and loadParameters, and they must stay identical so the
 * component, the collected values and the loaded values line up. getFilesHandler picks a package
 * specifier from the component's type.
 */
package com.sydalia.foresight.setup.components;

import com.sydalia.foresight.setup.components.entries.EntryForesightFocalRequiredComponents;
import com.sydalia.foresight.setup.components.entries.EntryForesightInstall;
import com.sydalia.foresight.setup.components.entries.EntryForesightServer;
import com.sydalia.foresight.setup.components.entries.EntryForesightSupportMatrix;
import com.sydalia.foresight.setup.components.files.PackagesSpecifierForesightForBa;
import com.sydalia.foresight.setup.components.files.PackagesSpecifierForesightForI3fp;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.components.processes.SetupProcessFramework;
import com.sydalia.infra.setup.components.processes.SetupProcessServer;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.components.FactoryComponentInstallation;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.parameter.ParametersLoader;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcesses;
import com.sydalia.infra.setup.core.product.ProductSetupHandler;
import com.sydalia.shared.exception.PssInternalException;

public class ProductSetupHandlerForesight extends ProductSetupHandler {

	@Override
	public ComponentsInstallations getComponents(SetupProcess setupProcess) throws PssInternalException {
		// Other process kinds get this empty, non-null collection instead of null.
		ComponentsInstallations installations = new ComponentsInstallations();
		if (setupProcess instanceof SetupProcessFramework) {
			FactoryComponentInstallation factory = new FactoryComponentInstallation();
			// The server parameter name comes before the install flag here, the same order used by
			// SetupProcessServer.getCollectionEntries below.
			ComponentInstallation installation = factory.produceOptionalUnique(setupProcess,
					RegisteredProductForesight.TYPE_FOCAL, "foresight-server-machine-name", "install-foresight");
			installations.addComponentInstallation(installation);
		}
		return installations;
	}

	@Override
	public PackagesSpecifier getFilesHandler(
			ComponentInstallation component) throws PssInternalException {
		// Types are compared with equals against the infrastructure constants. A BA component gets
		// only the "ba" archive. A focal component gets the I3fp specifier, which adds "i3fp" and
		// "ini" after "ba".
		if (component.getComponentInstallationType().equals(RegisteredProductInfrastructure.TYPE_BA)) {
			return new PackagesSpecifierForesightForBa();
		}
		if (component.getComponentInstallationType().equals(RegisteredProductInfrastructure.TYPE_FOCAL)) {
			return new PackagesSpecifierForesightForI3fp();
		}
		// Any type matching neither constant returns null instead of a specifier.
		return null;
	}

	@Override
	public Installers getInstallers(SetupProcess setupProcess, ComponentInstallation component)
			throws PssInternalException {
		return null;
	}

	@Override
	public SetupProcesses reportSetupProcesses() throws PssInternalException {
		return null;
	}

	@Override
	public CollectionEntries getCollectionEntries(SetupProcess setupProcess) throws PssInternalException {
		CollectionEntries entries = new CollectionEntries();
		if (setupProcess instanceof SetupProcessFramework) {
			// Entries are added in this order: the install default, the server default copied from
			// the PW server, the PW dependency check and the support matrix check. The shared
			// server entries from SetupProcessServer follow, keyed by the same two names.
			entries.addEntry(new EntryForesightInstall(setupProcess));
			entries.addEntry(new EntryForesightServer(setupProcess));
			entries.addEntry(new EntryForesightFocalRequiredComponents(setupProcess));
			entries.addEntry(new EntryForesightSupportMatrix(setupProcess));
			entries.addEntries(SetupProcessServer.getCollectionEntries(setupProcess,
					"foresight-server-machine-name", "install-foresight"));
		}
		return entries;
	}

	@Override
	public void loadParameters(SetupProcess setupProcess, LoadPasswords loadAllPasswords)
			throws PssInternalException {
		if (setupProcess instanceof SetupProcessFramework) {
			ParametersLoader loader = new ParametersLoader(setupProcess);
			// The argument order here is type, install flag, server name, which reverses the order
			// of the two names passed to produceOptionalUnique.
			loader.loadServerAndExistParameter(RegisteredProductForesight.TYPE_FOCAL, "install-foresight",
					"foresight-server-machine-name");
		}
	}
}
