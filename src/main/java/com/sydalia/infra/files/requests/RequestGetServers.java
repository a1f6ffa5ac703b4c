/*
 * Answers a request with a collection of all servers, keyed by server id and shown by a readable
 * description. The main installed server is preselected as the default. Proxies are loaded once
 * and reused to look up each server's proxy alias for the description.
 */
package com.sydalia.infra.files.requests;

import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbServers;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.InterfaceRequestXml;

import java.io.InputStream;

import org.jdom.Element;

/**
 * Returns the list of servers, with the main server as default
 */
public class RequestGetServers implements InterfaceRequestXml
{
    public static final String REQUEST_TYPE = "get-servers";
    public static final String SERVER = "server";

    public InputStream getReturnedStream() throws Throwable
    {
        return null;
    }
    
    public void doWork(Element sent, Element ans) throws Throwable
    {
        ans.addContent(getServers());
    }

    /*************************************************************************************************
     * Servers
     *************************************************************************************************/

    private Element getServers() throws PssInternalException
    {
        // define as main thread
        MainThread.setMainThread(true);
        // Loaded once up front so each server's description can look up its proxy without another
        // load.
        DbProxies dbProxies = DbProxies.loadAll(false);

        // The same two columns name the sub-parameter values and the default parameters, so the
        // default row lines up with the listed rows.
        String[] columns = {SERVER, "server-display"};
        ComplexParameter servers = new ComplexParameter(SERVER, "");

        // add all servers
        for (DbServer dbServer: DbServers.loadAll(true, false))
        {
            String serverDisplay = getServerDescription(dbServer, dbProxies);
            servers.addSubParameter(columns, Integer.toString(dbServer.getId()), serverDisplay);
        }

        Parameters defaults = new Parameters();
        DbServer mainServer = RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbServer();
        // The default uses the main server's id and its description, so the answer preselects it.
        defaults.setParameter(SERVER, mainServer.getId());
        defaults.setParameter("server-display", getServerDescription(mainServer, dbProxies));

        return servers.toCollectionXmlFormat(defaults, false, columns, true);
    }

    private String getServerDescription(DbServer dbServer, DbProxies dbProxies) throws PssInternalException
    {
        // Builds "name (alias)" followed by seven spaces and the installation folder. For example
        // server "srv1" on proxy alias "p1" in "/opt/x" gives "srv1 (p1)       /opt/x".
        DbProxy dbProxy = dbProxies.getById(dbServer.getProxy().getId());
        return dbServer.getName() + " (" + dbProxy.getAlias() + ")" + "       " + dbServer.getInstallationFolder();
    }
}
