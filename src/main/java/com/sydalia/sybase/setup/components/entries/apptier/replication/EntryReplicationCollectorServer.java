/*
 * Picks a server for the replication server product and prefills the collector machine name from
 * the database server installed for the focal product on the process's proxy. That default is
 * written only when the server passes the replication server validity check. It is set before the
 * base class builds the detected section.
 */
package com.sydalia.sybase.setup.components.entries.apptier.replication;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.collection.entries.predefined.EntryGetServers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.sybase.setup.components.RegisteredProductSybase;

import org.jdom.Element;

public class EntryReplicationCollectorServer extends EntryGetServers
{
    public EntryReplicationCollectorServer(SetupProcess setupProcess) throws PssInternalException
    {
        // The base server lookup is bound to the replication server type, and "detected-proxy-id"
        // joins this entry's scope.
        super(setupProcess, RegisteredProductSybase.TYPE_REPLICATION_SERVER);
        addScope("detected-proxy-id");
    }

    @Override
    protected Element getDetectedSection() throws PssInternalException
    {
        // The installed focal server is looked up per proxy, so a different proxy can yield a
        // different server, or none that passes validation.
        DbServer pwFpServer = RegisteredProductPw.TYPE_FOCAL.getInstalledDbServer(getSetupProcess().getProxy());

        boolean validServer = RegisteredProductSybase.TYPE_REPLICATION_SERVER.isServerValid(pwFpServer);
        if(validServer)
        {
            // If validation fails, the default is left as it was.
            getDefaults().setDefaultValue("collector-server-machine-name", pwFpServer.getName());
        }
        return super.getDetectedSection();
    }

}
