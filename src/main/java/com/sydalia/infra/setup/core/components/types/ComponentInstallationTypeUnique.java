package com.sydalia.infra.setup.core.components.types;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Handles an installation of an agent that is installed once, not per instance.
 */
public abstract class ComponentInstallationTypeUnique extends ComponentInstallationType {
	
	/**
	 * The lookups below treat this type as having a single installation per proxy, or in the whole
	 * DB for the anywhere variants.
	 */
	public ComponentInstallationTypeUnique(ProductCode productCode, InstallationCode installationCode) {
		super(productCode, installationCode);
	}
	
	/**
	 * Finds the Db41 installation of this type on the proxy
	 * @throws PssInternalException 
	 */
	public DbInstallation getInstalledDbInstallation(DbProxy dbProxy) throws PssInternalException {

		// Mandatory variant of the lookup that isInstalled(DbProxy) runs without requiring a
		// result.
		return DbInstallation.loadByComponentInstallationType(dbProxy, this, false, true);
	}
	
	/**
	 * uses getInstalledDbInstallation but returns dbServer 
	 */
	public DbServer getInstalledDbServer(DbProxy dbProxy) throws PssInternalException {
		// Relies on the mandatory lookup to supply a row before getServer is called.
		return getInstalledDbInstallation(dbProxy).getServer();
	}

	/**
	 * Returns the proxy of the server of the installation found anywhere in the DB.
	 */
	public DbProxy getProxyAnywhereInDb() throws PssInternalException {
		// Relies in the same way on the mandatory anywhere-in-DB lookup.
		return getInstalledDbInstallationAnywhereInDb().getServer().getProxy();
	}

	/**
	 * Returns whether there is a Db41 installation of this type on the proxy
	 * @throws PssInternalException 
	 */
	public boolean isInstalled(DbProxy dbProxy) throws PssInternalException {

		if (DbInstallation.loadByComponentInstallationType(dbProxy, this, false, false) == null)
			return false;
		return true;
	}
	
	/**
	 * Returns whether there is a Db41 installation of this type ANYWHERE IN DB
	 * @throws PssInternalException 
	 */
	public boolean isInstalledAnywhereInDb() throws PssInternalException {

		// The lookup is not mandatory, so absence gives false.
		if (DbInstallation.loadByComponentInstallationTypeUnique(this, false, false) == null)
			return false;
		return true;
	}
	
	/**
	 * Finds the Db41 installation of the product ANYWHERE IN DB
	 * @throws PssInternalException 
	 */
	public DbInstallation getInstalledDbInstallationAnywhereInDb() throws PssInternalException {

		return DbInstallation.loadByComponentInstallationTypeUnique(this, false, true);
	}
}
