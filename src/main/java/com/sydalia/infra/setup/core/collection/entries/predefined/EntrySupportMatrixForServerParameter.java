package com.sydalia.infra.setup.core.collection.entries.predefined;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

/**
 * This class provide access to check support of installation on server instance.
 *
 *
 */
public abstract class EntrySupportMatrixForServerParameter extends EntrySupportMatrixForServer
{
    /**
     * Gets the server parameter name.
     *
     * @return the name of the parameter
     *
     * @throws PssInternalException
     */
    public abstract String getServerParameterName() throws PssInternalException;

    /**
     * Class Constructor.
     *
     * @param process
     *            the setup process which the collection entry operates on.
     *
     * @throws PssInternalException
     */
    public EntrySupportMatrixForServerParameter( SetupProcess process ) throws PssInternalException
    {
        this( process, true );
        // The chained constructor has already added this scope and the server parameter's scope.
        addScope( "detected-proxy-id" );
    }

    /**
     * Class Constructor.
     *
     * @param process
     *            the setup process which the collection entry operates on.
     * @param autoAddScope
     *            indicates if to add to scope the parameter that will be set on.
     *
     * @throws PssInternalException
     */
    public EntrySupportMatrixForServerParameter( SetupProcess process, boolean autoAddScope ) throws PssInternalException
    {
        super( process );
        addScope( "detected-proxy-id" );
        if ( autoAddScope )
        {
            // This abstract method is called from the constructor, before subclass fields are set,
            // so overrides must not rely on their own instance fields.
            addScope( getServerParameterName() );
        }
    }

    /**
     * Gets the server to verify support matrix for.
     *
     * @return the server
     *
     * @throws PssInternalException
     */
    @Override
    protected DbServer getServer() throws PssInternalException
    {
        // The server comes from the value of the named parameter, which is why that parameter is
        // put in scope.
        return getSetupProcess().getServers().getServerByParameter( getServerParameterName(), true ).getDbServer();
    }

    /**
     * Gets a description of the entry.
     *
     * @return the description of the entry
     */
    @Override
    public String toString()
    {
        try
        {
            return super.toString() + " of installation " + getComponentInstallationType() + " on server parameter "
                    + getServerParameterName();
        }
        catch ( Exception e )
        {
            SetupLogger.trace( e, "internal error" );
            return super.toString();
        }
    }
}
