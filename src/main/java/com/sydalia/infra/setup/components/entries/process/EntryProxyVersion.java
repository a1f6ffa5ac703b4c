/*
 * Checks that the focal server of the setup's proxy runs the same version as the main server. It
 * returns when that focal server is the main server itself or is reported up to date. Otherwise it
 * compares version strings to tell a failed proxy update (17729) from a proxy that was never
 * updated (17527).
 */
package com.sydalia.infra.setup.components.entries.process;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.update.core.version.ServersVersions;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

public class EntryProxyVersion extends CollectionEntryNoResponse
{
    //C'tor
    public EntryProxyVersion(SetupProcess setupProcess) throws PssInternalException
    {
        super(setupProcess);
        
        // The proxy id is in scope because the focal server is resolved through the setup's proxy.
        this.addScope("detected-proxy-id");
    }

    //Overridden
    @Override
    protected void execute() throws PssInternalException
    {
        //init data
        DbServer main = RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbServer();
        DbProxy proxy = getSetupProcess().getProxy();
        // The focal server belongs to the setup's proxy, while main is the single installed main
        // server.
        DbServer focal = RegisteredProductInfrastructure.TYPE_FOCAL.getInstalledDbServer(proxy);
        
        //root update
        if (main.equals(focal))
            return;
        
        //proxy is up to date
        ServersVersions serversVersions = new ServersVersions();
        // An up-to-date focal server ends the check with no further version comparison.
        if (serversVersions.isServerUptoDate(focal))
            return;
        
        //same version as main but not up to date - the update failed
        String proxyVersion = serversVersions.getServerVersion(focal).toString();
        // Versions are compared as strings: a focal server at the main version that is still not
        // up to date counts as a failed update.
        String mainVersion = serversVersions.getMainServerVersion().toString();
        if (proxyVersion.equals(mainVersion))
        {
            InfraException infraException = new InfraException(null, "proxy update failed");
            infraException.setErrorNumber(17729);
            infraException.setParameter("proxy", proxy.getAlias());
            throw infraException;
        }
        else
        {
            InfraException infraException = new InfraException(null, "proxy not updated");
            infraException.setErrorNumber(17527);
            infraException.setParameter("proxy", proxy.getAlias());
            infraException.setParameter("proxy-version", proxyVersion);
            infraException.setParameter("main-version", mainVersion);
            throw infraException;
        }
    }
}
