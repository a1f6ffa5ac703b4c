/*
 * Setup handler for the API product. Only getFilesHandler produces a result: it returns a
 * PackagesSpecifierApiFullIntegrated for seven component installation types drawn from the DotNet,
 * SAP and Web products. The other overrides do nothing or return null, so callers must handle null
 * results.
 */
package com.sydalia.api.setup.components;

import com.sydalia.api.setup.components.files.PackagesSpecifierApiFullIntegrated;
import com.sydalia.dotnet.setup.components.RegisteredProductDotNet;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcesses;
import com.sydalia.infra.setup.core.product.ProductSetupHandler;
import com.sydalia.sap.setup.components.RegisteredProductSap;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.web.setup.components.RegisteredProductWeb;

public class ProductSetupHandlerApi extends ProductSetupHandler
{

	@Override
	public void loadParameters(SetupProcess setupProcess, LoadPasswords loadPasswords) throws PssInternalException {
		
	}

	@Override
	public SetupProcesses reportSetupProcesses() throws PssInternalException {
		// Reports no setup processes; callers receive null.
		return null;
	}

	@Override
	public ComponentsInstallations getComponents(SetupProcess setupProcess)
			throws PssInternalException {
		return null;
	}

	@Override
	public PackagesSpecifier getFilesHandler(ComponentInstallation componentInstallation) throws PssInternalException {
		// The checks call equals on the installation type, so a null type throws a
		// NullPointerException before any branch matches.
		if (componentInstallation.getComponentInstallationType().equals(RegisteredProductDotNet.TYPE_FOCAL)) {
			return new PackagesSpecifierApiFullIntegrated();
		}
		
		else if (componentInstallation.getComponentInstallationType().equals(RegisteredProductSap.TYPE_FOCAL)) {
			return new PackagesSpecifierApiFullIntegrated();
		}
		else if (componentInstallation.getComponentInstallationType().equals(RegisteredProductWeb.TYPE_FOCAL)) {
			return new PackagesSpecifierApiFullIntegrated();
		}
		else if (componentInstallation.getComponentInstallationType().equals(RegisteredProductWeb.TYPE_INSTRUMENTATION)) {
			return new PackagesSpecifierApiFullIntegrated();
		}
		else if (componentInstallation.getComponentInstallationType().equals(RegisteredProductWeb.TYPE_FILTERS)) {
			return new PackagesSpecifierApiFullIntegrated();
		}
		else if (componentInstallation.getComponentInstallationType().equals(RegisteredProductWeb.TYPE_NEW_COLLECTOR)) {
			return new PackagesSpecifierApiFullIntegrated();
		}
		else if (componentInstallation.getComponentInstallationType().equals(RegisteredProductWeb.TYPE_CLIENT_COLLECTOR)) {
			return new PackagesSpecifierApiFullIntegrated();
		}
		
		// Any unlisted installation type gets no packages specifier.
		return null;
	}

	@Override
	public Installers getInstallers(SetupProcess setupProcess, ComponentInstallation componentInstallation)
			throws PssInternalException {
		// No installers are supplied for any component.
		return null;
	}

	@Override
	public CollectionEntries getCollectionEntries(SetupProcess setupProcess) throws PssInternalException {
		return null;
	}
}
