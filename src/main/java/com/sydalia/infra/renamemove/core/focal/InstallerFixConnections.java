/*
 * An installer step that points existing database records at the product's FOCAL installation.
 * Each listed instance gets an instance-installation link to that focal, and each installation of
 * the product under the process proxy gets its focal reference set to it. Install and edit run the
 * same update, while uninstall and delete do nothing. The step reports COMMIT_INSTALL_CONNECTION
 * priority and a time estimate of 1 for every mode.
 */
package com.sydalia.infra.renamemove.core.focal;

import com.sydalia.alerts.setup.components.RegisteredProductAlertsFocal;
import com.sydalia.alerts.setup.components.RegisteredProductAlertsPoint;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstallations;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceInstallation;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.installers.InstallerProcess;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.shared.exception.PssInternalException;

import java.util.HashSet;

public class InstallerFixConnections extends InstallerProcess
{
	private ProductCode m_productCode;
	/**
	 * The set of instance ids to link to the focal. It is stored as given, so any changes the
	 * caller makes before the installer runs are seen by updateConnections.
	 */
	private HashSet<Integer> m_instancesConnections;
	
	public InstallerFixConnections(SetupProcess setupProcess, ProductCode productCode, HashSet<Integer> instancesConnections) throws PssInternalException
	{
		super(setupProcess);
		
		m_productCode = productCode;
		m_instancesConnections = instancesConnections;
	}
	
	private void update() throws PssInternalException
	{
		// Connections are updated before installations, and each of the two steps loads the FOCAL
		// installation again on its own.
		updateConnections();
		updateInstallations();
	}
	
	private void updateConnections() throws PssInternalException
	{
		DbInstallation newFocal = DbInstallation.loadByProductAndType(getSetupProcess().getProxy(), m_productCode, InstallationCode.FOCAL, false, true);
		
		// The same focal is linked to every instance, and an empty id set writes no link at all.
		for (Integer instanceId : m_instancesConnections)
		{
			DbInstance dbInstance = DbInstance.loadById(instanceId.intValue(), true);
			
			DbInstanceInstallation dbInstanceInstallation = new DbInstanceInstallation(dbInstance, newFocal, true);
			
			dbInstanceInstallation.addOrUpdate();
		}
	}
	
	private void updateInstallations() throws PssInternalException
	{
		DbInstallation focal = DbInstallation.loadByProductAndType(getSetupProcess().getProxy(), m_productCode, InstallationCode.FOCAL, false, true);
		
		updateInstallations(focal, m_productCode);
		
		// For the alerts focal product, installations of the alerts point product also get this
		// focal. Any other product updates only its own installations.
		if (m_productCode.equals(RegisteredProductAlertsFocal.PRODUCT_CODE))
		{
			updateInstallations(focal, RegisteredProductAlertsPoint.PRODUCT_CODE);
		}
	}
	
	private void updateInstallations(DbInstallation focal, ProductCode productCode) throws PssInternalException
	{
		// Each installation is given the focal and saved individually.
		for (DbInstallation dbInstallation : DbInstallations.loadByProxyAndProduct(getSetupProcess().getProxy(), productCode, true))
		{
			dbInstallation.setFocal(focal);
			dbInstallation.update();
		}
	}
	
	/**
	 * Edit and install share update, so the links and focal references are written again whenever
	 * the installer runs in either mode.
	 */
	@Override
	protected void doEdit() throws PssInternalException
	{
		update();
	}
	
	@Override
	protected void doInstall() throws PssInternalException
	{
		update();
	}
	
	@Override
	protected void doUninstall() throws PssInternalException
	{
	}
	
	@Override
	protected int getTimeEstimationEdit() throws PssInternalException
	{
		return 1;
	}
	
	@Override
	protected int getTimeEstimationInstall() throws PssInternalException
	{
		return 1;
	}
	
	@Override
	protected int getTimeEstimationUninstall() throws PssInternalException
	{
		return 1;
	}
	
	@Override
	protected void doDelete() throws PssInternalException
	{
	}
	
	@Override
	protected InstallerPriority getPriority() throws PssInternalException
	{
		return InstallerPriority.COMMIT_INSTALL_CONNECTION;
	}
}
