package com.sydalia.infra.setup.core.collection.entries.predefined;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

/**
 * This class defines a collection entry that checks if required component exists.
 *
 *
 */
public abstract class EntryRequiredComponent extends CollectionEntryNoResponse
{
    /**
     * Class Constructor.
     *
     * @param process
     *            the setup process which the collection entry operated on
     *
     * @throws PssInternalException
     */
    public EntryRequiredComponent( SetupProcess process ) throws PssInternalException
    {
        super( process );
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
        // All subclasses share the DEPENDENCIES priority unless they override this method.
        return CollectionEntryPriority.DEPENDENCIES;
    }

    /**
     * Provides error for failed installation.
     *
     * @param required
     *            the required component installation type
     * @param installed
     *            the installed component installation type
     *
     * @throws PssInternalException
     */
    public static void provideError( ComponentInstallationType required, ComponentInstallationType installed ) throws PssInternalException
    {
        // Convenience form that splits the installed type into its product and installation codes.
        provideError( required, installed.getProductCode(), installed.getInstallationCode() );
    }

    /**
     * Provides error for failed installation.
     *
     * @param required
     *            the required component installation type
     * @param installedProduct
     *            the installed component product code
     * @param installedType
     *            the installed component installation code
     *
     * @throws PssInternalException
     */
    public static void provideError( ComponentInstallationType required, ProductCode installedProduct, InstallationCode installedType )
            throws PssInternalException
    {
        // This method never returns normally, so callers can treat a call as the end of the check.
        InfraException error = new InfraException( null, "required component not installed" );
        error.setErrorNumber( 17646 );
        // The error carries both the installed and the required product and installation codes, so
        // the message can name both sides.
        error.setParameter( "installation", installedType );
        error.setParameter( "product", installedProduct );
        error.setParameter( "required-installation", required.getInstallationCode() );
        error.setParameter( "required-product", required.getProductCode() );
        throw error;
    }
}
