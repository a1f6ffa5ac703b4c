package com.sydalia.infra.setup.core.components.types;

import com.sydalia.alerts.setup.components.RegisteredProductAlertsFocal;
import com.sydalia.alerts.setup.components.RegisteredProductAlertsPoint;
import com.sydalia.infra.actionitem.core.ActionItemOrigin;
import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.entities.EntityInstallation;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.collection.Code;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessage;

/**
 * Handles the setup of something that can be installed on a server,
 * identified by a product code and an installation code.
 */
public abstract class ComponentInstallationType extends Code {
	/**
	 * The code value is "product-installation", built by getCode; the two fields keep the parts it
	 * was built from.
	 */
	private ProductCode m_productCode;
	private InstallationCode m_installationCode;

	public abstract void registryAdd(SetupProcess setupProcess, DbServer dbServer) throws PssInternalException;

	public abstract void registryRemove(SetupProcess setupProcess, DbServer dbServer) throws PssInternalException;
	
	public abstract boolean isServerValid(DbServer dbServer) throws PssInternalException;

	public abstract Installers getInstallers(SetupProcess setupProcess, ComponentInstallation installator) throws PssInternalException; 
	
	public abstract PackagesSpecifier getFilesHandler() throws PssInternalException; 

	public ComponentInstallationType(ProductCode productCode, InstallationCode installationCode) {
		super(getCode(productCode, installationCode));
		m_productCode = productCode;
		m_installationCode = installationCode;
	}

	/**
	 * Key format shared with the ComponentInstallationTypes lookups. Example: product "AB" and
	 * installation "CD" give "AB-CD".
	 */
	public static String getCode(ProductCode productCode, InstallationCode installationCode) {
		return productCode.getCode() + "-" + installationCode.getCode();
	}

	public ProductCode getProductCode() {
		return m_productCode;
	}

	public InstallationCode getInstallationCode() {
		return m_installationCode;
	}

	@Override
	public String toString() {
		// Same text as getCode, so toString matches the map key.
		return m_productCode.getCode() + "-" + m_installationCode.getCode();
	}
	
	/**
	 * Remove the installation
	 * @throws PssInternalException 
	 */
	public void remove(SetupProcess setupProcess, DbServer dbServer) throws PssInternalException {
		// The registry is cleared before the DB row, and dbRemove loads that row as mandatory.
		registryRemove(setupProcess, dbServer); // remove first from registry
		dbRemove(setupProcess, dbServer); // then removes dbinstallation (and action item)
	}

	/**
	 * change whether installation is monitored or not
	 * @throws PssInternalException 
	 */
	public void setMonitored(DbServer dbServer, boolean monitored) throws PssInternalException {
		DbInstallation dbInstallation = getDbInstallation(dbServer, true, true);
		new EntityInstallation(dbInstallation).remove(false);
	}

	/**
	 * Add the installation.
	 * @return isFreshlyAdded (that is, was not found in DB before this procedure)
	 * @throws PssInternalException 
	 */
	public boolean add(SetupProcess setupProcess, DbServer dbServer) throws PssInternalException {
		// first, write data to registry
		registryAdd(setupProcess, dbServer);
		// Returns true only when no DB row existed before this call; the registry write happens
		// either way.
		return dbAdd(setupProcess, dbServer);
	}

	/**
	 * includeUnmonitored widens the search, and mandatory is passed through to the loader
	 * unchanged.
	 */
	public DbInstallation getDbInstallation(DbServer dbServer, boolean includeUnmonitored, boolean mandatory) throws PssInternalException {
		return DbInstallation.loadByServerProductAndType(dbServer, getProductCode(), getInstallationCode(), includeUnmonitored, mandatory);
	}

	/**
	 * Returns true iff the installation is installed on the server.
	 */
	public boolean isInstalled(DbServer dbServer, boolean includeUnmonitored) throws PssInternalException {

		// The lookup is not mandatory, so a missing row yields false.
		if (getDbInstallation(dbServer, includeUnmonitored, false) == null)
			return false;
		return true;
	}
	
	/**
	 * Adds the installation information to the Db41.
	 * @return true if the installation was not found in the DB before
	 * @throws PssInternalException 
	 */
	protected boolean dbAdd(SetupProcess setupProcess, DbServer dbServer) throws PssInternalException {

		EntityInstallation ei = new EntityInstallation(dbServer, getProductCode(), getInstallationCode());

		boolean isNewlyAdded = false;

		// The flag is set when the row is missing before ei.add(), which is what add reports as
		// freshly added.
		if (ei.getDbInstallation(true, false) == null)
			isNewlyAdded = true;
		
		ei.add();

		return isNewlyAdded;

	}

	/**
	 * Removes the installation from db41.
	 * @throws PssInternalException 
	 */
	protected void dbRemove(SetupProcess setupProcess, DbServer dbServer) throws PssInternalException {

		DbInstallation dbInstallation = dbRemoveInstallation(dbServer);
		removeActionItem(dbInstallation);
	}

	/**
	 * remove dbinstallation and return its value
	 */
	private DbInstallation dbRemoveInstallation(DbServer dbServer) throws PssInternalException {
		// The row object is kept after removal so its pending action items can still be matched
		// against it.
		DbInstallation dbInstallation = getDbInstallation(dbServer, true, true);
		new EntityInstallation(dbInstallation).remove(true);
		return dbInstallation;
	}

	private void removeActionItem(DbInstallation dbInstallation) throws PssInternalException {
		// Only pending items tied to this installation are deleted, leaving those with UNINSTALL
		// origin.
		ActionItems aiFilter = ActionItems.getPendingItems();
		aiFilter = aiFilter.filter(dbInstallation);
		aiFilter = aiFilter.filter(ActionItemOrigin.UNINSTALL, false);	// get only adds
		aiFilter.invokeDelete();
	}

	/**
	 * Get a translation that can be used as the installation nice name.
	 * Takes into account the product name.
	 */
	public static String getNiceTranslation(String productCode, String installationCode, UiLanguage lang) throws PssInternalException {
		String sep = " ";
		
		// if alerts focal -> point, prepare the product so that we get the point text
		if (RegisteredProductAlertsFocal.PRODUCT_CODE.equals(productCode)) {
			productCode = RegisteredProductAlertsPoint.PRODUCT_CODE.getCode();
		}
		
		// handle more special cases here
		if (! (RegisteredProductInfrastructure.INSTALLATION_BA.equals(installationCode) || RegisteredProductAlertsPoint.TYPE_POINT.equals(installationCode)) &&	// exclude product code
				installationCode.startsWith(productCode))	// installation code starts with the product code
			sep = " - ";
		
		// Example: product "X" with installation "XY" gives "#X# - #XY#"; installation "Z" gives
		// "#X# #Z#".
		String resource = "#" + productCode + "#" + sep + "#" + installationCode + "#";
		UiMessage type = new UiMessage(resource);
		return type.getText(lang, false);
	}

	public static String getNiceTranslation(ProductCode productCode, InstallationCode installationCode, UiLanguage lang) throws PssInternalException {
		return getNiceTranslation(productCode.getCode(), installationCode.getCode(), lang);
	}

	public String getNiceTranslation(UiLanguage lang) throws PssInternalException {
		return getNiceTranslation(m_productCode, m_installationCode, lang);
	}
}
