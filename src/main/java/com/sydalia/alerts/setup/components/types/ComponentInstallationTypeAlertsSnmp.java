/*
 * Describes an SNMP installation of the alerts focal product that has no files, installers or
 * registry entries and is accepted on any server.
 */
package com.sydalia.alerts.setup.components.types;

import com.sydalia.alerts.setup.components.RegisteredProductAlertsFocal;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeUnique;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class ComponentInstallationTypeAlertsSnmp extends ComponentInstallationTypeUnique {
	
	public ComponentInstallationTypeAlertsSnmp() {
		// Reuses the focal product code, with INSTALLATION_SNMP telling this installation apart
		// from others of the same product.
		super(RegisteredProductAlertsFocal.PRODUCT_CODE, RegisteredProductAlertsFocal.INSTALLATION_SNMP);
	}

	@Override
	public PackagesSpecifier getFilesHandler() throws PssInternalException {
		// Returns null rather than an empty specifier, so callers get no files handler for this
		// type.
		return null;
	}

	@Override
	public Installers getInstallers(SetupProcess setupProcess, ComponentInstallation componentInstallation)
			throws PssInternalException {
				
		// Likewise returns null instead of an empty Installers, so callers must allow for no
		// installer list.
		return null;
	}
	
	@Override
	public boolean isServerValid(DbServer server) throws PssInternalException {
		// can be installed on every machine, so no validation
		return true;
	}
	
	@Override
	public void registryAdd(SetupProcess setupProcess, DbServer server) throws PssInternalException {
		// no components, so no registry
	}
	
	@Override
	public void registryRemove(SetupProcess setupProcess, DbServer server) throws PssInternalException {
		// no components, so no registry
	}
}
