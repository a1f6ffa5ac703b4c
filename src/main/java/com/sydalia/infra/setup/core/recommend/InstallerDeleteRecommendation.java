package com.sydalia.infra.setup.core.recommend;

import com.sydalia.infra.db.DbInstallRecommend;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.installers.InstallerProcessOnce;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.shared.exception.PssInternalException;

/**
 * After an install made from a recommendation, the recommendation is done: its row is deleted and
 * "recommend-id" is taken out of the parameters, so an edit of the instance does not use it again.
 */
public class InstallerDeleteRecommendation extends InstallerProcessOnce
{
    public InstallerDeleteRecommendation(SetupProcessTier process) throws PssInternalException
    {
        super(process);
    }

    /**
     * After the instance is committed.
     */
    @Override
    protected InstallerPriority getPriority() throws PssInternalException
    {
        return InstallerPriority.POST_COMMIT_INSTALL_NORMAL;
    }

    @Override
    protected void doInstall() throws PssInternalException
    {
        Integer recommendId = getParameters().getParameterValueAsInteger(SetupProcessTier.PARAMETER_RECOMMEND_ID, false);
        if (recommendId == null)
            return;
        // Adding the instance may already have removed it.
        DbInstallRecommend recommend = EntryApptierRecommendParameters.loadRecommend(recommendId, false);
        if (recommend != null)
            recommend.delete();
        getParameters().removeParameter(SetupProcessTier.PARAMETER_RECOMMEND_ID);
    }

    @Override
    protected void doEdit() throws PssInternalException
    {
    }

    @Override
    protected void doUninstall() throws PssInternalException
    {
    }

    @Override
    protected int getTimeEstimationInstall() throws PssInternalException
    {
        return 0;
    }

    @Override
    protected int getTimeEstimationUninstall() throws PssInternalException
    {
        return 0;
    }

    @Override
    protected int getTimeEstimationEdit() throws PssInternalException
    {
        return 0;
    }
}
