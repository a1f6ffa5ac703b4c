package com.sydalia.infra.setup.core.collection.entries.predefined;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

/**
 * This class provides the ability to check if given server is valid for installations or not.
 *
 *
 */
public abstract class EntrySupportMatrixForServer extends CollectionEntryNoResponse
{
    /**
     * Gets the server.
     *
     * @return the server
     *
     * @throws PssInternalException
     */
    protected abstract DbServer getServer() throws PssInternalException;

    /**
     * Gets the component installation type for support matrix check.
     *
     * @return the component installation type
     *
     * @throws PssInternalException
     */
    protected abstract ComponentInstallationType getComponentInstallationType() throws PssInternalException;

    /**
     * Class Constructor.
     *
     * @param process
     *            the setup process which the collection entry operates on.
     *
     * @throws PssInternalException
     */
    public EntrySupportMatrixForServer( SetupProcess process ) throws PssInternalException
    {
        super( process );
    }

    /**
     * Verifies the support of the server.
     *
     * @throws PssInternalException
     */
    @Override
    protected void execute() throws PssInternalException
    {
        ComponentInstallationType type = getComponentInstallationType();
        DbServer server = getServer();
        // getServer() must not return null, because its name, OS flavor and version are read here
        // before the check.
        SetupLogger.getLogger().fine(
                "checking if server (name='" + server.getName() + "',flavor='" + server.getOsFlavor() + "',version='"
                        + server.getOsVersion() + "') valid for installation (" + type + ")" );
        // A supported server ends the entry quietly; an unsupported one always raises error 17627,
        // so execute() never finishes silently on an unsupported server.
        if ( type.isServerValid( server ) )
        {
            return;
        }
        InfraException error = new InfraException( null, "server (" + server.getName() + ") is not supported for installation of ("
                + type.toString() + ")" );
        error.setErrorNumber( 17627 );
        // The error parameters use the plain codes from getCode(), while the message text uses the
        // type's toString().
        error.setParameter( "product", type.getProductCode().getCode() );
        error.setParameter( "installation", type.getInstallationCode().getCode() );
        error.setParameter( "server", server.getName() );
        throw error;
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
            // toString() must not throw, so if reading the installation type fails, the error is
            // traced and the base description is used.
            return super.toString() + " of installation " + getComponentInstallationType();
        }
        catch ( Exception e )
        {
            SetupLogger.trace( e, "internal error" );
            return super.toString();
        }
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
        // Subclasses share the SUPPORT_MATRIX priority unless they override this method.
        return CollectionEntryPriority.SUPPORT_MATRIX;
    }
}
