/*
 * Finds the database server record matching a server alias, host name and port, for registration
 * steps where little is known about the server. locate runs locateServer's ordered fallbacks and
 * then, when a listener is required, drops a match lacking one. The fallbacks try the alias in the
 * database, first exactly and then by dotted-name parts. They then try the name the server reports
 * about itself over the network, and finally the full host name and its resolved IP. Every lookup
 * can be narrowed to one proxy and skips unmonitored records when mustHaveBa is set.
 */
package com.sydalia.infra.setup.core.server;

import com.sydalia.infra.communication.core.client.SiteConfiguration;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbServers;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.shared.communication.SiteConfigParms;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

import java.net.InetAddress;
import java.util.Iterator;
import java.util.StringTokenizer;

//class pick server from set of parametes, such as name,port and more.
//it used heavily at the first stages of registration where not much information is available
public class ServerLocator
{
    private String m_serverAlias;
    private String m_serverFullName;
    private int m_port;
    private DbProxy m_limitToProxy;
    private boolean m_mustHaveBa;
    private boolean m_useCommunication;
    private boolean m_locateByFullName;
    private boolean m_findAnyServerPort;  //when set no matter what the port, first found will be used

    /**
     * A null or zero port falls back to SiteConfigParms.getI3FPServerPort and also forces
     * findAnyServerPort, so the guessed port never excludes a match.
     */
    public ServerLocator(String serverAlias,String serverFullName,Integer port,boolean useCommunication,boolean mustHaveBa,boolean locateByFullName,boolean findAnyServerPort,DbProxy limitToProxy) throws PssInternalException
    {
        m_serverAlias = serverAlias;
        m_serverFullName = serverFullName;
        m_useCommunication = useCommunication;
        m_mustHaveBa = mustHaveBa;
        m_locateByFullName = locateByFullName;
        m_findAnyServerPort = findAnyServerPort;
        m_limitToProxy = limitToProxy;
        if (port == null || port == 0)
        {
            m_port = (new SiteConfigParms()).getI3FPServerPort();
            m_findAnyServerPort = true;
        }
        else
            m_port = port;
    }

    /**
     * Returns null when nothing is found, or when a listener is required and the found record
     * lacks one; later fallbacks are not retried in that case.
     */
    public DbServer locate() throws PssInternalException
    {
        DbServer server = locateServer();
        if (server == null)
            return null;

        if (m_mustHaveBa)
        {
            if (!RegisteredProductInfrastructure.containsListener(server,false))
            {
                SetupLogger.getLogger().fine("server ("+m_serverAlias+") does not have BA");
                //server does not contains BA, while BA is required
                return null;
            }
        }

        return server;
    }

    /**
     * When any port is acceptable, the name lookup runs first; with a fixed port, the network
     * query runs first and the name lookup follows. Full-name and IP lookups come last and only
     * when locateByFullName is set. The first non-null result wins.
     */
    private DbServer locateServer() throws PssInternalException
    {
        if (m_findAnyServerPort)
        {
            //if there are more servers with same name, we will find the first one. its OK since name is unique already
            DbServer server = locateByNameInDb();
            if (server != null)
                return server;
        }

        if (m_useCommunication)
        {
            DbServer server = locateByCommunicationMessage();
            if (server != null)
                return server;
        }

        if (!m_findAnyServerPort)
        {
            DbServer server = locateByNameInDb();
            if (server != null)
                return server;
        }

        if (m_locateByFullName)
        {
            DbServer server = locateByFullNameInDb(m_serverFullName);
            if (server != null)
                return server;

            server = locateByIpInDb();
            if (server != null)
                return server;
        }

        return null;
    }

    private DbServer locateByIpInDb() throws PssInternalException
    {
        String ip;
        try
        {
            // A resolution failure is logged at fine level and ends this fallback with null.
            ip = InetAddress.getByName(m_serverFullName).getHostAddress();
        }
        catch(Exception e)
        {
            SetupLogger.getLogger().fine("cannot translate server ("+m_serverFullName+") to IP",e);
            return null;
        }
        return locateByFullNameInDb(ip);
    }

    /**
     * Tries the name together with m_port first; only when that fails and any port is allowed does
     * it accept a record with that full name on any port.
     */
    private DbServer locateByFullNameInDb(String fullName) throws PssInternalException
    {
        DbServer server;
        boolean includeUnmonitored = !m_mustHaveBa; //if must have BA, unmonitored is not fine, since is has no BA
        if (m_limitToProxy == null)
            server = DbServer.loadByFullNameAndPort(fullName,m_port,includeUnmonitored,false);
        else
            server = DbServer.loadByProxyFullNameAndPort(m_limitToProxy,fullName,m_port,includeUnmonitored,false);
        if ((server == null) && m_findAnyServerPort)
        {
            if (m_limitToProxy == null)
                server = DbServer.loadByFullNameGlobal(fullName,includeUnmonitored,false);
            else
                server = DbServer.loadByProxyAndFullName(m_limitToProxy,fullName,includeUnmonitored,false);
        }
        return server;
    }

    /**
     * An exact alias lookup comes first. Otherwise every server record, limited to the proxy if
     * one is set, is scanned. The first record passing the port rule and serverNameMatch is
     * returned, so iteration order decides between several candidates.
     */
    private DbServer locateByNameInDb() throws PssInternalException
    {
        DbServer dbServer;
        boolean includeUnmonitored = !m_mustHaveBa; //if must have BA, unmonitored is not fine, since is has no BA
        if (m_limitToProxy == null)
            dbServer = DbServer.loadByNameGlobal(m_serverAlias,includeUnmonitored,false);
        else
            dbServer = DbServer.loadByProxyAndName(m_limitToProxy,m_serverAlias,includeUnmonitored,false);

        if (dbServer != null)
            return dbServer;

        //if there is server in DB, with name xyz, and another server in DB with name xyz.dom, perhaps they are same server
        DbServers dbServers;
        if (m_limitToProxy == null)
            dbServers = DbServers.loadAll(false,includeUnmonitored);
        else
            dbServers = DbServers.loadByProxy(m_limitToProxy,false,includeUnmonitored);
        
        Iterator iterator = dbServers.iterator();
        while (iterator.hasNext())
        {
            DbServer server = (DbServer) iterator.next();
            // With findAnyServerPort the port is ignored; otherwise it must equal m_port.
            if ((m_findAnyServerPort || (server.getPort() == m_port)) && serverNameMatch(server))
                return server;
        }

        return null;
    }

    /**
     * Compares names trimmed and lower-cased; if they differ, it compares dot-separated parts
     * pairwise only as far as the shorter name goes. For example xyz and xyz.dom match, because
     * xyz equals xyz and the shorter name then ends, while xyz.a and xyz.b fail on the second
     * part.
     */
    private boolean serverNameMatch(DbServer server) throws PssInternalException
    {
        String name1 = EnhancedString.lower(server.getName()).trim();
        String name2 = EnhancedString.lower(m_serverAlias).trim();
        if (name1.equals(name2))
            return true;
            
        StringTokenizer tok1 = new StringTokenizer(name1,".");
        StringTokenizer tok2 = new StringTokenizer(name2,".");
        while (tok1.hasMoreTokens() && tok2.hasMoreTokens())
        {
            String part1 = tok1.nextToken();
            String part2 = tok2.nextToken();
            if (!part1.equals(part2))
                return false;
        }
        
        return true;
    }

    /**
     * Asks the server at the host and port for its own site configuration and looks up the
     * reported local name in the database. Any exception, such as an unreachable host, is logged
     * and treated as no match so the later fallbacks still run.
     */
    private DbServer locateByCommunicationMessage() throws PssInternalException
    {
        boolean includeUnmonitored = !m_mustHaveBa; //if must have BA, unmonitored is not fine, since is has no BA

        try
        {
            SiteConfiguration configuration = SiteConfiguration.getServerSiteConfiguration(m_serverFullName,m_port);
            // A server reporting no configuration, or no local name, gives no match.
            if (configuration == null)
                return null;

            String name = configuration.getLocalName();
            if (name == null)
                return null;

            if (m_limitToProxy == null)
                return DbServer.loadByNameGlobal(name,includeUnmonitored,false);
            else
                return DbServer.loadByProxyAndName(m_limitToProxy,name,includeUnmonitored,false);
        }
        catch (Exception e)
        {
            SetupLogger.getLogger().fine("failed getting server ("+m_serverFullName+") port ("+m_port+") details",e);
            return null;
        }
    }
}
