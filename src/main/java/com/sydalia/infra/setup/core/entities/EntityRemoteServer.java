/*
 * Adds a remote server record under a proxy, or removes it once nothing depends on it. addNew can
 * first locate the server by contacting it. If no record is found, it builds a placeholder record
 * and adds it while holding a per-name lock, and that lock is shared by all instances through a
 * static map. removeIfRequired deletes the record only when the server has no listener, no
 * instances and no installations. It then reports the removal either at once or through the
 * delayed-servers collector. Both public operations check that they run on the main thread.
 */
package com.sydalia.infra.setup.core.entities;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.components.installers.server.ServerInformer;
import com.sydalia.infra.setup.core.server.ServerLocator;
import com.sydalia.infra.setup.core.types.os.OsVersion;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavorOther;
import com.sydalia.infra.setup.core.types.os.types.OsTypeOther;
import com.sydalia.infra.virtualization.core.InformDelayedServers;
import com.sydalia.shared.exception.PssInternalException;

import java.util.Hashtable;

public class EntityRemoteServer
{

    /**
     * Placeholder text for fields whose real value is unknown, such as the installation folder and
     * hardware model.
     */
    public static final String UNKNOWN = "N/A";

    private String                    m_serverName;
    private DbProxy                   m_proxy;
    /**
     * Computed once in the constructor; when true, removeIfRequired returns without touching the
     * record.
     */
    private boolean                   m_hasBa;
    private boolean                   m_useLocate = true;

    /**
     * Guards only the get-or-create step on m_servers, not the database work that follows.
     */
    private static volatile Object                     m_locker  = new Object();
    /**
     * Maps a server name to the lock object used for adding that name; entries are created on
     * first use and are not removed by this class.
     */
    private static volatile Hashtable< String, Object> m_servers = new Hashtable< String, Object>();

    private InformDelayedServers m_delayedServers;

    public EntityRemoteServer( DbProxy proxy, String serverName, InformDelayedServers vmInformServers )
            throws PssInternalException
    {
        m_serverName = serverName;
        m_proxy = proxy;
        m_delayedServers = vmInformServers;
        // The listener lookup runs once per instance, so later listener changes are not seen by
        // removeIfRequired.
        m_hasBa = RegisteredProductInfrastructure.containsListener( m_proxy, m_serverName, false );
    }

    public EntityRemoteServer( DbServer server, InformDelayedServers vmInformServers )
            throws PssInternalException
    {
        this( server.getProxy(), server.getName(), vmInformServers );
    }

    /**
     * With locate off, addNew looks the server up by name only, without contacting it.
     */
    public void setUseLocate( boolean useLocate )
    {
        m_useLocate = useLocate;
    }

    public DbServer addNew()
            throws PssInternalException
    {
        return addNew( false );
    }

    public DbServer addNew( boolean vmwareAutoAdded )
            throws PssInternalException
    {
        MainThread.verifyMainThread();
        DbServer server = null;
        if ( m_useLocate )
        {
            // The server name is passed as both the name and the full name; if locate finds
            // nothing, server stays null and the placeholder path below is taken.
            ServerLocator serverLocator = new ServerLocator( m_serverName, m_serverName, 0, true, false,
                    true, true, m_proxy );
            server = serverLocator.locate();
        }

        if ( server == null )
        {
            return addNewSynchronized( vmwareAutoAdded );
        }
        // A located record is switched back to monitored and saved instead of creating a second
        // one.
        server.setMonitored( true );
        server.update();
        return server;
    }

    /**
     * Adds a placeholder record unless another thread or an earlier call already stored one for
     * this proxy and name, in which case that record is marked monitored and returned.
     */
    private DbServer addNewSynchronized( boolean vmwareAutoAdded )
            throws PssInternalException
    {
        DbServer server = new DbServer();
        server.setName( m_serverName );
        server.setFullName( m_serverName );
        updateDbServer( server );
        server.setProxy( m_proxy );
        Object lockServerObject = null;
        // Getting or creating the per-name lock must be atomic; otherwise two threads could each
        // create their own lock object, both miss the record, and both add it.
        synchronized ( m_locker )
        {
            lockServerObject = m_servers.get( m_serverName );
            if ( lockServerObject == null )
            {
                lockServerObject = new Object();
                m_servers.put( m_serverName, lockServerObject );
            }
        }

        synchronized ( lockServerObject )
        {
            // Runs inside the name lock with includeUnmonitored true and mandatory false, so an
            // unmonitored record is reused rather than duplicated, and null means none exists.
            DbServer testServer = DbServer.loadByProxyAndName( m_proxy, m_serverName, true, false );

            if ( testServer == null )
            {
                server.add();
                return server;
            }
            testServer.setMonitored( true );
            testServer.update();
            return testServer;
        }

    }

    public static void updateDbServer( DbServer server )
            throws PssInternalException
    {
        server.setInstallationFolder( UNKNOWN );
        server.setOsFlavor( new OsFlavorOther() );
        server.setOsType( new OsTypeOther() );
        server.setBits( -1 );
        server.setCpus( -1 );
        server.setCores( -1 );
        server.setPort( -1 );
        server.setInstallationAgent( false );
        server.setJre( false );
        server.setOsVersion( new OsVersion( "0.0.0.0" ) );
        server.setEnabled( true );
        server.setMonitored( true );
        server.setOsHardwareModel( UNKNOWN );
    }

    /**
     * Removes the record only when nothing still depends on it. realDelete is passed on both to
     * the instance and installation counts and to the removal itself.
     */
    public void removeIfRequired( boolean realDelete )
            throws PssInternalException
    {
        MainThread.verifyMainThread();
        if ( m_hasBa )
        {
            return;
        }
        // Loaded as mandatory, including unmonitored records.
        DbServer server = DbServer.loadByProxyAndName( m_proxy, m_serverName, true, true );
        if ( server.getInstances( realDelete ).size() != 0 )
        {
            return;

        }
        if ( server.getInstallations( realDelete ).size() != 0 )
        {
            return;
        }
        // The informer is built from the server before EntityServer.remove runs.
        ServerInformer informer = new ServerInformer( server );
        // Passing false keeps the server's action items.
        new EntityServer( server ).remove( realDelete, false );
        // Without a delayed-servers collector, the UNINSTALL notice is sent immediately with the
        // proxy id; otherwise the server is handed to the collector.
        if ( m_delayedServers == null )
        {
            informer.syncAndinform( "UNINSTALL", server.getProxy().getId() );
        }
        else
            m_delayedServers.removeServer( server );

    }
}
