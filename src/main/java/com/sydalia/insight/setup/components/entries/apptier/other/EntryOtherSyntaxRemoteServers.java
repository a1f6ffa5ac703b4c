/*
 * Checks that every server listed in the other-remote-servers parameter is registered under the
 * setup proxy and has a valid version. execute reads each sub-parameter's remote-server attribute,
 * looks the server up by proxy and name, and stops at the first missing one with an exception
 * naming it. The entry is mandatory only when other-monitor-method equals the remote method,
 * compared case-insensitively.
 */
package com.sydalia.insight.setup.components.entries.apptier.other;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.infra.parameters.complex.ComplexSubParameter;
import com.sydalia.infra.setup.components.entries.server.EntryServerVersionValidate;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.insight.setup.components.types.OtherMonitorMethodEnum;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Validate each remote server is installed and has a valid version.
 * entry=EntryOtherSyntaxRemoteServers
 */
public class EntryOtherSyntaxRemoteServers extends CollectionEntryNoResponse
{
    public EntryOtherSyntaxRemoteServers(SetupProcess process) throws PssInternalException
    {
        super(process);
        addScope("detected-proxy-id");
        addScope("other-remote-servers");
    }

    @Override
    protected void execute() throws PssInternalException
    {
        // The cast expects other-remote-servers to be a complex parameter; an empty sub-parameter
        // list passes without any check.
        ComplexParameter parameter = (ComplexParameter)getParameters().getParameter("other-remote-servers", true);
        
        for (ComplexSubParameter subParameter : parameter.getSubParameters())
        {
            String serverName = subParameter.getAttribute("remote-server").getValue();
            DbServer dbServer = DbServer.loadByProxyAndName(getSetupProcess().getProxy(), serverName, false, true);
            // A null lookup means the name is not installed under this proxy, and throwing here
            // leaves any later servers in the list unchecked.
            if (dbServer == null)
            {
                throw new PssInternalException("Server " + serverName + " is not installed.");
            }
            //validate server version
            EntryServerVersionValidate.validateServerVersion(dbServer, true);
        }

      
    }
    
    @Override
    public boolean isMandatory() throws PssInternalException {
        String monitorMethod = getParameters().getParameterValue("other-monitor-method", true);
        if (monitorMethod.equalsIgnoreCase(OtherMonitorMethodEnum.MONITOR_METHOD_REMOTE.toString())){
            return true;
        }
        return false;
    }
}
