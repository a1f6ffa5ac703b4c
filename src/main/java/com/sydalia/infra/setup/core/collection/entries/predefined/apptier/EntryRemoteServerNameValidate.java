package com.sydalia.infra.setup.core.collection.entries.predefined.apptier;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.server.ServerLocator;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Rejects an instance server name when the same server is already registered under a different
 * name.
 */
public class EntryRemoteServerNameValidate extends CollectionEntryNoResponse
{
    /**
     * Class Constructor.
     * 
     * @param process
     *            the process which the collection entry operates on.
     * 
     * @throws PssInternalException
     */
    public EntryRemoteServerNameValidate( SetupProcess process ) throws PssInternalException
    {
        super( process );

        addScope( "detected-proxy-id" );
        addScope( "instance-server-machine-name" );
    }

    /**
     * Return the next collection entry priority.<br>
     * 
     * @return the priority of the entry
     * 
     * @throws PssInternalException
     */
    @Override
    protected CollectionEntryPriority getPriority() throws PssInternalException
    {
        return CollectionEntryPriority.SYNTAX;
    }

    /**
     * Verifies that the instance server is not already registered under a different name.
     * 
     * @throws PssInternalException
     */
    @Override
    protected void execute() throws PssInternalException
    {
        String instanceServer = getParameters().getParameterValue( "instance-server-machine-name", true );
        ServerLocator locator = new ServerLocator( instanceServer, instanceServer, 0, true, false, true, true, getSetupProcess()
                .getProxy() );
        DbServer dbServer = locator.locate();
        // If no registered server is found, the name is new and is accepted.
        if ( dbServer != null )
        {
            // String.equals is exact and case-sensitive, so a registered name that differs only in
            // case is also reported as a different name.
            if ( !dbServer.getName().equals( instanceServer ) )
            {
                InfraException error = new InfraException( null, "server already exists in different name" );
                error.setErrorNumber( 17630 );
                error.setParameter( "name", instanceServer );
                error.setParameter( "exist", dbServer.getName() );
                throw error;
            }
        }
    }

}
