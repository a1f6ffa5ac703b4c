package com.sydalia.insight.smartlink.nrt;

import com.sydalia.infra.sts.core.i3fp.ServerPullTask;

/**
 * <p> Title: SmartLinkServerPullTask</p>
 */
public class SmartLinkServerPullTask extends ServerPullTask
{
    /**
     * @param serverName - the name of the server to pull
     */
    public SmartLinkServerPullTask(String serverName)
    {
        // Passes the server name on with two fixed flags and the "ST" code, the same for every
        // server.
        super(serverName, true, false, "ST");
    }

}
