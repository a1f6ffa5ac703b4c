/*
 * Every action starts by looking up the proxy's Insight focal installation with mandatory set to
 * false, and a null result ends the call with nothing changed. Install, which edit repeats, adds
 * the instance-to-focal link only when it is absent, so repeated runs leave a single link.
 * Uninstall goes through doDelete, which loads the link without requiring it and deletes it only
 * if one is found. The priority follows the setup mode, so during an uninstall the link is removed
 * under the uninstall-first priority.
 */
package com.sydalia.insight.setup.components.installers.apptiers;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstanceInstallation;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.installers.InstallerProcessOnce;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTier;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.mode.SetupModeUninstall;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Links the app tier's instance to the proxy's Insight focal installation, so that Insight shows
 * the instance; on uninstall the link goes. A proxy without an Insight focal gets no link.
 */
public class InstallerInstanceConnectionInsight extends InstallerProcessOnce
{
    /**
     * All three time estimates return this value.
     */
    private static final int TIME = 2;

    public InstallerInstanceConnectionInsight(SetupProcess setupProcess) throws PssInternalException
    {
        super(setupProcess);
    }

    private DbInstallation getInsightFocal(boolean mandatory) throws PssInternalException
    {
        // With mandatory false, both callers test the result for null before using it.
        return DbInstallation.loadByProductAndType(getSetupProcess().getProxy(), RegisteredProductInsight.PRODUCT_CODE, InstallationCode.FOCAL, true, mandatory);
    }

    @Override
    protected void doInstall() throws PssInternalException
    {
        DbInstallation focal = getInsightFocal(false);
        if (focal == null)
        {
            return;
        }
        SetupProcessAppTier process = (SetupProcessAppTier) getSetupProcess();
        // addIfNotExist keeps repeated installs or edits from creating a duplicate link.
        new DbInstanceInstallation(process.getDbInstance(), focal, true).addIfNotExist();
    }

    @Override
    protected void doEdit() throws PssInternalException
    {
        doInstall();
    }

    @Override
    protected void doUninstall() throws PssInternalException
    {
        doDelete();
    }

    @Override
    protected void doDelete() throws PssInternalException
    {
        DbInstallation focal = getInsightFocal(false);
        if (focal == null)
        {
            return;
        }
        SetupProcessAppTier process = (SetupProcessAppTier) getSetupProcess();
        // The false argument lets a missing link come back as null, which is checked next, so
        // deleting twice does nothing the second time.
        DbInstanceInstallation connection = DbInstanceInstallation.load(process.getDbInstance(), focal, false);
        if (connection != null)
        {
            connection.delete();
        }
    }

    @Override
    protected InstallerPriority getPriority() throws PssInternalException
    {
        // Only the uninstall mode gets COMMIT_UNINSTALL_FIRST; install and edit use the connection
        // commit priority.
        if (getSetupProcess().getMode() instanceof SetupModeUninstall)
        {
            return InstallerPriority.COMMIT_UNINSTALL_FIRST;
        }
        return InstallerPriority.COMMIT_INSTALL_CONNECTION;
    }

    @Override
    protected int getTimeEstimationEdit() throws PssInternalException
    {
        return TIME;
    }

    @Override
    protected int getTimeEstimationInstall() throws PssInternalException
    {
        return TIME;
    }

    @Override
    protected int getTimeEstimationUninstall() throws PssInternalException
    {
        return TIME;
    }
}
