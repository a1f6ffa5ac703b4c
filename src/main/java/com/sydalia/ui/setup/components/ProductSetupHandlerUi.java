/*
 * Supplies setup with Ui product information; the only non-empty answers are a package specifier
 * for one installation type and the GUI ports loaded into framework setup processes. Components,
 * installers, collection entries and reported processes all come back as null. getFilesHandler
 * picks the package specifier by comparing the installation type with the infrastructure focal
 * type. loadParameters reads the ports from a SetupFileI3fp and stores them as setup parameters.
 */
package com.sydalia.ui.setup.components;

import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.components.installers.server.SetupFileI3fp;
import com.sydalia.infra.setup.components.processes.SetupProcessFramework;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcesses;
import com.sydalia.infra.setup.core.product.ProductSetupHandler;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.ui.setup.components.files.PackagesSpecifierUiForI3fp;

/**
 * handler class used by setup for retrieving information RegisteredProductUi.
 *
 */
public class ProductSetupHandlerUi extends ProductSetupHandler {

	@Override
	public ComponentsInstallations getComponents(SetupProcess context) throws PssInternalException {
		return null;
	}

	@Override
	public Installers getInstallers(SetupProcess context, ComponentInstallation compInstall) throws PssInternalException {
		return null;
	}

	@Override
	public CollectionEntries getCollectionEntries(SetupProcess context) throws PssInternalException {
		return null;
	}

	@Override
	public PackagesSpecifier getFilesHandler(ComponentInstallation compInstall) throws PssInternalException {
		// The type is matched with equals against the infrastructure focal type, and any other
		// type yields null. A null compInstall or a null type throws NullPointerException.
		if (compInstall.getComponentInstallationType().equals(RegisteredProductInfrastructure.TYPE_FOCAL)){
			return new PackagesSpecifierUiForI3fp();
		}else{
			return null;
		}
	}

	@Override
	public SetupProcesses reportSetupProcesses() throws PssInternalException {
		return null;
	}

	@Override
	public void loadParameters(SetupProcess context, LoadPasswords loadPasswords) throws PssInternalException {
		// Only framework setup processes receive the GUI ports; for any other context the
		// parameters are left unchanged.
		if (context instanceof SetupProcessFramework)
		{
			SetupParameters parameters = context.getParameters();
			SetupFileI3fp fileI3fp = new SetupFileI3fp(false);
			parameters.setParameter("gui-port", fileI3fp.getGuiPort());					
			// The "gui-shutdown-port" parameter is filled from the GUI control port, not from a
			// separate shutdown value.
			parameters.setParameter("gui-shutdown-port", fileI3fp.getGuiControlPort());
		}
	}	
}
