/*
 * Removes the optional focal uninstall action item once per setup process, and only during
 * uninstall. Install and edit do nothing, and all three time estimates are zero. The removal is
 * skipped when the process parameter component-still-active is true. Otherwise it uses the focal
 * product code of the in-depth focal process and the process proxy.
 */
package com.sydalia.infra.setup.components.installers.focal;

import com.sydalia.infra.setup.components.installers.instance.InstallerFocalOptionalUninstallActionItem;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.installers.InstallerProcessOnce;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessIndepthFocal;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.mode.SetupModeUninstall;
import com.sydalia.shared.exception.PssInternalException;

public class InstallerFocalCompleteUninstallActionItemRemove extends InstallerProcessOnce
{
    public InstallerFocalCompleteUninstallActionItemRemove(SetupProcess setupProcess) throws PssInternalException
    {
        super(setupProcess);
    }
    
    @Override
    protected void doEdit() throws PssInternalException
    {
    }

    @Override
    protected void doInstall() throws PssInternalException
    {
    }

    @Override
    protected int getTimeEstimationEdit() throws PssInternalException
    {
        return 0;
    }

    @Override
    protected int getTimeEstimationInstall() throws PssInternalException
    {
        return 0;
    }

    @Override
    protected int getTimeEstimationUninstall() throws PssInternalException
    {
        return(0) ;
    }
    
    @Override
    protected void doUninstall() throws PssInternalException
    {
        // the action item is kept while the component is still active
        boolean isStillActive = getParameters().getParameterValueAsBooleanWithDefault("component-still-active", false);
        // The parameter defaults to false, so when it is absent the item is removed.
        if(isStillActive) return ;

        // Precondition: this installer runs inside a SetupProcessIndepthFocal. With any other
        // process class the cast throws ClassCastException.
        SetupProcessIndepthFocal focalSetupProcess = (SetupProcessIndepthFocal) getSetupProcess();

        ProductCode productCode = focalSetupProcess.getFocalProductCode();

        InstallerFocalOptionalUninstallActionItem.removeActionItem(productCode, getSetupProcess().getProxy());
    }

    @Override
    protected InstallerPriority getPriority() throws PssInternalException
    {
        // In uninstall mode this runs in the commit-uninstall action-item slot. Other modes use
        // the slot for adding uninstall action items.
        if (getSetupProcess().getMode() instanceof SetupModeUninstall) return (InstallerPriority.COMMIT_UNINSTALL_ACTION_ITEMS);
        return (InstallerPriority.UNINSTALL_ADD_ACTION_ITEMS);
    }
}
