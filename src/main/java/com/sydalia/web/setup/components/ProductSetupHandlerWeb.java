/*
 * Supplies setup with Web product information by mapping installation types to Web package
 * specifiers and reporting the two Web setup processes. Components, installers and collection
 * entries are reported as null, and loading parameters has no effect. RegisteredProductWeb hands
 * out a new instance of this handler on each getSetupHandler call, and the handler declares no
 * fields of its own.
 */
package com.sydalia.web.setup.components;

import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcesses;
import com.sydalia.infra.setup.core.product.ProductSetupHandler;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.web.setup.components.files.PackagesSpecifierWebForBa;
import com.sydalia.web.setup.components.files.PackagesSpecifierWebForI3fp;
import com.sydalia.web.setup.components.files.PackagesSpecifierWebForPwFocal;
import com.sydalia.web.setup.components.processes.SetupProcessAppTierWeb;
import com.sydalia.web.setup.components.processes.SetupProcessFocalWeb;

/**
 * handler class used by setup for retrieving information RegisteredProductWeb.
 *
 */
public class ProductSetupHandlerWeb extends ProductSetupHandler {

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
		// The checks run in order and the first equal type wins: infrastructure BA, then
		// infrastructure focal, then the Pw product's focal type. Anything else returns null, and
		// a null compInstall or a null type throws NullPointerException.
		if (compInstall.getComponentInstallationType().equals(RegisteredProductInfrastructure.TYPE_BA)){
			return new PackagesSpecifierWebForBa();
		} else if (compInstall.getComponentInstallationType().equals(RegisteredProductInfrastructure.TYPE_FOCAL)){
			return new PackagesSpecifierWebForI3fp();
		} else if (compInstall.getComponentInstallationType().equals(RegisteredProductPw.TYPE_FOCAL)){
			return new PackagesSpecifierWebForPwFocal();
		} else {			
			return null;
		}
	}

	@Override
	public SetupProcesses reportSetupProcesses() throws PssInternalException {
		// A new list is built on each call, holding the focal Web process followed by the
		// application tier Web process.
		SetupProcesses processes = new SetupProcesses();	        
        processes.addSetupProcess(new SetupProcessFocalWeb());
        processes.addSetupProcess(new SetupProcessAppTierWeb());
        return processes;
	}

	/**
	 * The body is empty, so the context's parameters stay unchanged for every process type and
	 * password loader.
	 */
	@Override
	public void loadParameters(SetupProcess context, LoadPasswords loadPasswords) throws PssInternalException {					
	}

	
}
