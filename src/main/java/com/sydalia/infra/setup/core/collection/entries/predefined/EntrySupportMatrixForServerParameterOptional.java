package com.sydalia.infra.setup.core.collection.entries.predefined;

import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

/**
 * This class provide access to check support of installation on server instance when the installation might be optional.
 *
 *
 */
public abstract class EntrySupportMatrixForServerParameterOptional extends EntrySupportMatrixForServerParameter
{

    private String m_installIndicationParameterName;

    /**
     * Class Constructor.
     *
     * @param process
     *            the setup process which the collection entry operates on.
     * @param installIndicationParameterName
     *            the name of the parameter that indicates if the installation will be done or not.
     *
     * @throws PssInternalException
     */
    public EntrySupportMatrixForServerParameterOptional( SetupProcess process, String installIndicationParameterName )
            throws PssInternalException
    {
        this( process, installIndicationParameterName, true );
    }

    /**
     * Class Constructor.
     *
     * @param process
     *            the setup process which the collection entry operates on.
     * @param installIndicationParameterName
     *            the name of the parameter that indicates if the installation will be done or not.
     * @param autoAddScope
     *            indicates if to add to scope the parameter that will be set on.
     *
     * @throws PssInternalException
     */
    public EntrySupportMatrixForServerParameterOptional( SetupProcess process, String installIndicationParameterName, boolean autoAddScope ) throws PssInternalException
    {
        // With autoAddScope false, this class adds neither the server parameter nor the indication
        // parameter to the scope.
        super( process, autoAddScope );
        if (autoAddScope )
        {
            addScope( installIndicationParameterName );
        }

        m_installIndicationParameterName = installIndicationParameterName;
    }

    /**
     * Verifies the support of the server.
     *
     * @throws PssInternalException
     */
    @Override
    protected void execute() throws PssInternalException
    {
        // If the installation is not requested, the server support check is skipped entirely.
        if ( !getParameters().getParameterValueAsBoolean( m_installIndicationParameterName, true ) )
        {
            return;
        }

        super.execute();
    }

    /**
     * Updates the collection entry dynamic mandatory status.
     *
     * @return true if mandatory, false otherwise
     *
     * @throws PssInternalException
     */
    @Override
    public boolean isMandatory() throws PssInternalException
    {
        if ( !super.isMandatory() )
        {
            return false;
        }

        // The entry is mandatory only if the base says so and the installation is requested, so an
        // unrequested installation never makes it mandatory.
        return getParameters().getParameterValueAsBoolean( m_installIndicationParameterName, true );
    }

}
