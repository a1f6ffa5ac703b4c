package com.sydalia.infra.setup.core.collection.entries.predefined.focal;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryForceAdvanced;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.mode.SetupModeInstall;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Sends the user to the advanced screen of a focal install when no default focal server can be
 * proposed and none was given.
 */
public abstract class CollectionEntryForceAdvancedForFocal extends CollectionEntryForceAdvanced
{
    /**
     * @return the proposed focal server, or null when there is none
     */
    protected abstract String getFocalDefaultServerName() throws PssInternalException;

    public CollectionEntryForceAdvancedForFocal(SetupProcess setupProcess) throws PssInternalException
    {
        super(setupProcess);
        addScope("detected-proxy-id");
    }

    @Override
    protected boolean isForceAdvancedRequired() throws PssInternalException
    {
        if (!(getSetupProcess().getMode() instanceof SetupModeInstall))
        {
            return false;
        }
        if (getParameters().getParameterValue(EntryFocalDefaultServer.PARAMETER_FOCAL_SERVER, false) != null)
        {
            return false;
        }
        return getFocalDefaultServerName() == null;
    }

    @Override
    protected String getForceAdvancedText() throws PssInternalException
    {
        return "Please enter the advanced screen to select the server of the focal.";
    }
}
