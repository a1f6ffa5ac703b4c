/*
 * Gives the base servers pull task the name of its query and builds one SmartLinkServerPullTask
 * for each server name it is handed.
 */
package com.sydalia.insight.smartlink.nrt;

import com.sydalia.infra.sts.core.i3fp.ServerPullTask;
import com.sydalia.infra.sts.core.i3fp.ServersPullTask;

/**
 * <p> Title: SmartLinkServersPullTask</p>
 */
public class SmartLinkServersPullTask extends ServersPullTask
{
    @Override
    protected String getQueryName()
    {
        return "GetSmartLinkServersAndInstances";
    }
    

    @Override
    protected ServerPullTask getNewServer(String serverName, 
                                          boolean isCorrelation)
    {
        // The correlation flag is ignored, so every server gets the same task settings.
        return new SmartLinkServerPullTask(serverName);
    }
}
