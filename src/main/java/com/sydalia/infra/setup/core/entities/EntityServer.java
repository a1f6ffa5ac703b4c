/*
 * Creates, fills and removes the server record that a proxy knows by an alias, which is stored as
 * the record name, and a full name. A record is created either by copying another server's
 * properties, or by querying the machine's OS and listener folder on a given port. Removal first
 * deletes dependent rows, then either deletes the record, resets it to placeholders, or just
 * unmonitors it, depending on realDelete and the instances that remain. The mutating methods check
 * for the main thread unless setMainThreadOnly(false) was called.
 */
package com.sydalia.infra.setup.core.entities;

import com.sydalia.infra.communication.services.ListenerIdCheck;
import com.sydalia.infra.db.DbActionItem;
import com.sydalia.infra.db.DbActionItems;
import com.sydalia.infra.db.DbClusterServer;
import com.sydalia.infra.db.DbClusterServers;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbUpdate;
import com.sydalia.infra.db.DbUpdateRequired;
import com.sydalia.infra.db.DbUpdates;
import com.sydalia.infra.db.DbUpdatesRequired;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.setup.core.server.GetOs;
import com.sydalia.shared.exception.PssInternalException;

public class EntityServer
{

    // Attributes

    private DbProxy  m_proxy;
    /**
     * Stored as the record name and used as the key when loading by proxy.
     */
    private String   m_alias;
    private String   m_fullName;
    /**
     * Defaults to true, so addAsOtherServer, addByGetOs and remove verify the main thread.
     */
    private boolean m_mainThreadOnly = true;

    // C'tor

    public EntityServer( DbProxy proxy, String alias, String fullname )
    {
        m_alias = alias;
        m_fullName = fullname;
        m_proxy = proxy;
    }

    public EntityServer( DbServer server )
            throws PssInternalException
    {
        this( server.getProxy(), server.getName(), server.getFullName() );
    }

    /**
     * Loads this proxy's record by alias; with mandatory false the result may be null.
     */
    public DbServer getDbServer( boolean includeUnmonitored, boolean mandatory )
            throws PssInternalException
    {
        return DbServer.loadByProxyAndName( m_proxy, m_alias, includeUnmonitored, mandatory );
    }

    /**
     * Copies every property of other into a new record, then replaces only the name, full name and
     * proxy before addOrUpdate stores it.
     */
    public DbServer addAsOtherServer( DbServer other )
            throws PssInternalException
    {
        if ( m_mainThreadOnly )
        {
            MainThread.verifyMainThread();
        }
        other.load();
        DbServer newServer = new DbServer();
        newServer.copyProperties( other );
        newServer.setName( m_alias );
        newServer.setFullName( m_fullName );
        newServer.setProxy( m_proxy );
        newServer.addOrUpdate();
        return newServer;
    }

    /**
     * Reuses the existing monitored record for the alias, or starts a new one. Because
     * includeUnmonitored is false here, an unmonitored record is not picked up.
     */
    public DbServer addByGetOs( int port, boolean hasJRE )
            throws PssInternalException
    {
        if ( m_mainThreadOnly )
        {
            MainThread.verifyMainThread();
        }
        DbServer newServer = getDbServer( false, false );
        if ( newServer == null )
        {
            newServer = new DbServer();
        }

        // GetOs contacts the full name on the given port and writes the OS details it finds into
        // the record.
        GetOs getOs = new GetOs( m_fullName, port );
        getOs.invoke();
        getOs.fillDbServer( newServer );

        ListenerIdCheck listenerIdCheck = new ListenerIdCheck( m_fullName, port );

        newServer.setInstallationFolder( listenerIdCheck.getFolder() );
        newServer.setEnabled( true );
        newServer.setMonitored( true );
        newServer.setInstallationAgent( true );
        // Both branches set the flag, so an existing JRE value is always overwritten by hasJRE.
        if ( hasJRE )
        {
            newServer.setJre( true );
        }
        else
        {
            newServer.setJre( false );
        }
        newServer.setName( m_alias );
        newServer.setFullName( m_fullName );
        newServer.setPort( port );
        newServer.setRelay( false );
        newServer.setProxy( m_proxy );

        newServer.addOrUpdate();
        return newServer;

    }

    /**
     * Loads the record as mandatory, strips its relations, and then decides how far to remove the
     * record.
     */
    public void remove( boolean realDelete, boolean deleteActionItems )
            throws PssInternalException
    {
        if ( m_mainThreadOnly )
        {
            MainThread.verifyMainThread();
        }
        DbServer newServer = DbServer.loadByProxyAndName( m_proxy, m_alias, true, true );

        removeSeverRelations( newServer, realDelete, deleteActionItems );
        // While any instance remains, even an unmonitored one, the discovered fields are reset to
        // placeholders and saved, because the record cannot go away yet.
        if ( hasRemoteInstances( newServer, true ) )
        {
            EntityRemoteServer.updateDbServer( newServer );
            newServer.update();
        }
        // Real delete removes the record only when no instances at all remain. Otherwise the
        // record is unmonitored when no monitored instance remains. For example, with realDelete
        // false and one unmonitored instance, the record is reset above and then unmonitored here.
        if ( realDelete )
        {
            if ( !( hasRemoteInstances( newServer, true ) ) )
            {
                newServer.delete();
            }
        }
        else
        {
            if ( !( hasRemoteInstances( newServer, false ) ) )
            {
                newServer.setInstallationAgent( false );
                newServer.setMonitored( false );
                newServer.update();
            }
        }

    }

    /**
     * True when the server has at least one instance, counting unmonitored ones only if asked.
     */
    private boolean hasRemoteInstances( DbServer newServer, boolean includeUnmonitored )
            throws PssInternalException
    {
        if ( newServer.getInstances( includeUnmonitored ).size() > 0 )
        {
            return true;
        }
        return false;
    }

    /**
     * Deletes, in this order, the server's updates, required updates, installations (each through
     * EntityInstallation, passing realDelete), cluster memberships, and, when asked, action items.
     */
    private void removeSeverRelations( DbServer newServer, boolean realDelete,
            boolean deleteActionItems )
            throws PssInternalException
    {
        for ( DbUpdate update : DbUpdates.loadByServerSortedByTimeStartingFromNewest( newServer ) )
        {
            update.delete();
        }
        for ( DbUpdateRequired updateReq : DbUpdatesRequired.loadByServer( newServer ) )
        {
            updateReq.delete();
        }
        for ( DbInstallation inst : newServer.getInstallations( true ) )
        {
            new EntityInstallation( inst ).remove( realDelete );
        }
        for ( DbClusterServer clusterServer : DbClusterServers.loadByServer( newServer ) )
        {
            clusterServer.delete();
        }
        if ( deleteActionItems )
        {
            for ( DbActionItem actionItem : DbActionItems.loadByServer( newServer ) )
            {
                actionItem.delete();

            }
        }
    }

    public void setMainThreadOnly( boolean mainThreadOnly )
    {
        m_mainThreadOnly = mainThreadOnly;
    }
}
