/*
 * Links an app-tier instance to a framework installation, but only when the focal product of the
 * instance technology has that framework recorded as an add-on. Subclasses choose the framework
 * through getFrameworkInstallationType. Both doInstall and doDelete re-check isAddOnSet before
 * touching the instance-installation record: install adds or updates the link, and delete removes
 * it only if one exists. Edit and uninstall do nothing, while install and delete each report one
 * progress unit even when no add-on is registered.
 */
package com.sydalia.infra.setup.core.installers.predefined;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstanceInstallation;
import com.sydalia.infra.db.DbProductAddOn;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.installers.InstallerProcessOnce;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTier;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Connects the instance to the framework installation when the focal product
 * of the instance technology has the framework registered as an add-on.
 */
public abstract class InstallerInstanceAddOnConnection extends InstallerProcessOnce
{
	/**
	 * Progress units reported by install and delete, and the value returned as the install and
	 * uninstall time estimate.
	 */
	private static final int TIME_FOR_COMMIT = 1;
	
	public InstallerInstanceAddOnConnection(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
	}

	@Override
	protected void doEdit() throws PssInternalException
	{
	}

	/**
	 * The returned type supplies the product and installation codes for the add-on lookup, and it
	 * selects the framework installation to link.
	 */
	protected abstract ComponentInstallationType getFrameworkInstallationType();

	protected boolean isAddOnSet() throws PssInternalException
	{
		ComponentInstallationType type = getFrameworkInstallationType();
		// The cast requires an app-tier setup process; any other process type throws
		// ClassCastException here.
		SetupProcessAppTier process = (SetupProcessAppTier)getSetupProcess();
		
		TechnologyCode technology = process.getInstanceTechnology();
		ProductCode productCode = technology.getFocalProductCode(process.getProxy());
		// A technology without a focal product cannot own an add-on, so the add-on table is not
		// queried.
		if (productCode == null)
		{
			return false;
		}
		
		if (DbProductAddOn.load(
					getSetupProcess().getProxy(),
					productCode,
					type.getProductCode(),
					type.getInstallationCode(),
					false) != null)
		{
			return true;
		}
		
		return false;

	}
	
	@Override
	protected void doInstall() throws PssInternalException
	{
		if (isAddOnSet())
		{
			SetupProcessAppTier process = (SetupProcessAppTier)getSetupProcess();
			DbInstallation frameworkInstallation = DbInstallation.loadByComponentInstallationType(process.getProxy(), getFrameworkInstallationType(), false, true);
		
			DbInstanceInstallation dbInstanceInstallation = 
					new DbInstanceInstallation(process.getDbInstance(), frameworkInstallation, true);
			dbInstanceInstallation.addOrUpdate();
		}

		// Reported outside the if, so progress advances by TIME_FOR_COMMIT whether or not a link
		// was written.
		getSetupProcess().progressReportCompleted(TIME_FOR_COMMIT, "addon commit done");
	}
	
	@Override
	protected void doDelete() throws PssInternalException
	{
		if (isAddOnSet())
		{
			SetupProcessAppTier process = (SetupProcessAppTier)getSetupProcess();
			DbInstallation frameworkInstallation = DbInstallation.loadByComponentInstallationType(process.getProxy(), getFrameworkInstallationType(), false, true);
		
			DbInstanceInstallation dbInstanceInstallation = DbInstanceInstallation.load(process.getDbInstance(), frameworkInstallation, false);
			// No link may have been recorded, in which case there is nothing to delete.
			if (dbInstanceInstallation != null)
			{
				dbInstanceInstallation.delete();
			}
		}

		getSetupProcess().progressReportCompleted(TIME_FOR_COMMIT, "addon commit done");
	}

	@Override
	protected void doUninstall() throws PssInternalException
	{
	}
	
	@Override
	protected InstallerPriority getPriority()
	{
		return InstallerPriority.COMMIT_INSTALL_CONNECTION;
	}

	@Override
	protected int getTimeEstimationEdit() throws PssInternalException
	{
		return 0;
	}

	@Override
	protected int getTimeEstimationInstall() throws PssInternalException
	{
		return TIME_FOR_COMMIT;
	}

	@Override
	protected int getTimeEstimationUninstall() throws PssInternalException
	{
		return TIME_FOR_COMMIT;
	}
}
