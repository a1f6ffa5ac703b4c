package com.sydalia.infra.setup.core.collection.entries.predefined;

import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbServers;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectList;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * This class opens a list of valid servers to pick from.
 *
 *
 */
public class EntryGetServers extends CollectionEntryDetectList
{
    /**
     * Component type whose isServerValid decides which servers are offered, after the listener
     * check.
     */
    private ComponentInstallationType m_type;

    /**
     * Class Constructor.
     *
     * @param process
     *            the setup process which the collection entry belongs to
     * @param type
     *            the type of component to check for support or valid for.
     *
     * @throws PssInternalException
     */
    public EntryGetServers( SetupProcess process, ComponentInstallationType type ) throws PssInternalException
    {
        this( process, type, true );
    }

    /**
     * Class Constructor.
     *
     * @param process
     *            the setup process which the collection entry belongs to
     * @param type
     *            the type of component to check for support or valid for.
     * @param addEnvironmentToScope
     *            indicates if to add environment dialog to the entry.
     *
     * @throws PssInternalException
     */
    public EntryGetServers( SetupProcess process, ComponentInstallationType type, boolean addEnvironmentToScope )
            throws PssInternalException
    {
        super( process );

        // The environment choice is offered only when more than one proxy is loaded; otherwise
        // getProxy() falls back to the first proxy.
        if ( ( addEnvironmentToScope ) && ( DbProxies.loadAll( true ).size() > 1 ) )
        {
            addScope( "environment-name" );
        }

        m_type = type;
    }

    /**
     * Gets the relevant proxy.
     *
     * @return the relevant proxy
     *
     * @throws PssInternalException
     */
    protected DbProxy getProxy() throws PssInternalException
    {
        String environmentName = getParameters().getParameterValue( "environment-name", false );
        // No environment chosen, so the first proxy is used.
        if ( environmentName == null )
        {
            return DbProxy.loadFirst();
        }

        DbEnvironment dbEnvironment = DbEnvironment.loadSystemEnvironmentByName( environmentName, false );
        DbProxy dbProxy;
        // An unknown environment name also falls back to the first proxy rather than failing.
        if ( dbEnvironment == null )
        {
            dbProxy = DbProxy.loadFirst();
        }
        else
        {
            dbProxy = dbEnvironment.getProxy();
        }

        return dbProxy;
    }

    /**
     * @see com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectList#getList()
     */
    @Override
    protected List<String> getList() throws PssInternalException
    {
        LinkedList<String> list = new LinkedList<String>();
        // The flag is passed once as is and once negated, so the two load options given to
        // loadByProxy are always opposite.
        boolean onlyWithListener = getOnlyWithBa();
        for ( DbServer dbServer : DbServers.loadByProxy( getProxy(), onlyWithListener, !onlyWithListener ) )
        {
            if ( isValid( dbServer ) )
            {
                list.add( dbServer.getName() );
            }
        }
        // Names are sorted in natural String order, which is case-sensitive, so the list order
        // does not depend on load order.
        Collections.sort( list );
        return list;
    }

    /**
     * Gets if to return only servers with ba.
     *
     * @return true to return only servers that have ba
     *
     * @throws PssInternalException
     */
    protected boolean getOnlyWithBa() throws PssInternalException
    {
        // Subclasses may return false to also list servers without ba, which flips both load flags
        // in getList().
        return true;
    }

    /**
     * Gets the parameter name of the required field.
     *
     * @return the parameter name
     */
    @Override
    protected String getRequiredField() throws PssInternalException
    {
        return "collector-server-machine-name";
    }

    /**
     * Checks if the server is valid for installation.
     *
     * @param dbServer
     *            the server to check
     *
     * @return true if valid
     *
     * @throws PssInternalException
     */
    protected boolean isValid( DbServer dbServer ) throws PssInternalException
    {
        // A server without a registered listener is never offered, whatever the component type
        // allows.
        if ( !RegisteredProductInfrastructure.containsListener( dbServer, false ) )
        {
            return false;
        }

        return m_type.isServerValid( dbServer );
    }

}
