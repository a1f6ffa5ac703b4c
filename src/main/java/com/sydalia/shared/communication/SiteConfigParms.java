/*
 * Gives this site's configuration: the I3fp server address and port, the local name and the
 * I3fp-machine flag. It also loads the local DbServer and tests whether an address or DbServer
 * refers to this machine. The first load is cached in a static field that later instances reuse
 * until clearCache, and manualUpdate replaces that cache without loading. Each instance keeps its
 * own reference, so clearing or replacing the cache leaves existing instances unchanged.
 */
package com.sydalia.shared.communication;

import com.sydalia.infra.communication.core.client.SiteConfiguration;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.exception.PssInternalException;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class SiteConfigParms {

    /**
     * Volatile so new instances see the latest value. Construction is not synchronized, so two
     * first constructions may both load.
     */
    private static volatile SiteConfiguration m_siteStatic = null;
    private static volatile String m_ip = null;
    private volatile SiteConfiguration m_site = null;
    

    
    private static String getMyIp()
    {
        if(m_ip == null)
        {
        	try
        	{
        		// Cached after the first call; an empty string is cached if the local host cannot
        		// be resolved.
        		m_ip = InetAddress.getLocalHost().getHostAddress();
        	}
        	catch(UnknownHostException e)
        	{
        		m_ip = "";
        	}
        }
        return m_ip;
    }

    public SiteConfigParms() throws CommunicationException
    {
        // try to read site from local cache
        m_site = m_siteStatic;
        if (m_site != null)
            return;
        // If load throws, the cache stays unset and the next construction tries again.
        SiteConfiguration site = new SiteConfiguration();
        // load site info
        site.load();
        m_siteStatic = site;
        m_site = site;
    }

    /**
     * Attach to site info when calling from main thread, dont do a call to local
     * database.
     * @param i3Address
     * @param i3Port
     * @param localName
     */
    private SiteConfigParms(String i3Address, int i3Port, String localName)
    {
        // Built from the given values only, with no load. Storing it in the static cache is what
        // matters to manualUpdate.
        SiteConfiguration site = new SiteConfiguration();
        site.setI3fpAddress(i3Address);
        site.setI3fpPort(i3Port);
        site.setLocalName(localName);
        m_siteStatic = site;
        m_site = site;
    }

    public static synchronized void manualUpdate(String i3Address, int i3Port, String localName)
    {
        // The new instance is discarded; only its update of the static cache remains.
        new SiteConfigParms(i3Address, i3Port, localName);
    }

    public String getI3FPServerAddress()
    {
        return m_site.getI3fpAddress();
    }

    public int getI3FPServerPort()
    {
        return m_site.getI3fpPort();
    }

    /**
     * The address a process of this machine reaches its listener on; the listener accepts on
     * every interface.
     */
    public static String getLocalBindAddress()
    {
        return "127.0.0.1";
    }

    public String getLocalName()
    {
        return m_site.getLocalName();
    }
    
    public DbServer getLocalDbServer() throws PssInternalException
    {
        // no cache, read the local in server
        // disconnect from main threed before reading the db info
        boolean isMain = MainThread.isMainThread();
        try
        {
            MainThread.setMainThread(false);
            return DbServer.loadByNameGlobal(getLocalName(), false, true);
        }
        finally
        {
            MainThread.setMainThread(isMain);
        }
    }

    public DbServer getLocalDbServerByPort() throws PssInternalException
    {
        // no cache, read the local in server
        // read the db info as main thread
        boolean isMain = MainThread.isMainThread();
        try
        {
            MainThread.setMainThread(true);
            int port = PortsData.getConfiguredPort("IN");
            return DbServer.loadByNameAndPort(getLocalName(), port, false, true);
        }
        finally
        {
            MainThread.setMainThread(isMain);
        }
    }
        
    public boolean isLocalAddress(String address)
    {
        // The loopback literal, "localhost" or the site local name (the last two in any case)
        // match at once, so "LOCALHOST" needs no lookup. Anything else is resolved and compared
        // with this host's IP, and a resolution failure counts as not local.
        if (address.equals("127.0.0.1") || address.equalsIgnoreCase("localhost") || address.equalsIgnoreCase(m_site.getLocalName()))
            return true;
        String addressIp;
        try
        {
            addressIp = InetAddress.getByName(address).getHostAddress();
        }
        catch (Exception e)
        {
            return false;
        }
        if (addressIp.equalsIgnoreCase(getMyIp()))
            return true;
        return false;
    }	
    public boolean isLocalAddress(DbServer dbServer) throws PssInternalException
    {
        String address = dbServer.getFullName();
        int port = dbServer.getPort();
        // Same address tests as the string overload, but each match also needs the server's port
        // to equal this machine's IN port. A name match with a different port falls through to the
        // resolved-IP test, which checks the port again.
        if (address.equals("127.0.0.1") || address.equalsIgnoreCase("localhost") || address.equalsIgnoreCase(m_site.getLocalName()))
        {
            if (isLocalPort(port))
                return true;
        }
        String addressIp;
        try
        {
            addressIp = InetAddress.getByName(address).getHostAddress();
        }
        catch (Exception e)
        {
            return false;
        }
        if (addressIp.equalsIgnoreCase(getMyIp()))
        {
            if (isLocalPort(port))
                return true;
        }
        return false;
    }

    private boolean isLocalPort(int port) throws PssInternalException
    {
        // Port 0 is never local. getProductPort reads the table or port_IN.xml and throws if
        // neither has a port, and that exception propagates out of isLocalAddress.
        if (port != 0 && new PortsData().getProductPort("IN") == port)
            return true;
        return false;
    }

    public boolean isI3fpMachine() throws PssInternalException
    {
        return m_site.getIsI3fp();
    }

    public static void clearCache()
    {
        // Only instances built afterwards load again; existing ones keep their m_site.
        m_siteStatic = null;
    }
}
