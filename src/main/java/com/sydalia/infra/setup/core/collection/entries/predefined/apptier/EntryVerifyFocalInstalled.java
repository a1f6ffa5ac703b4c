package com.sydalia.infra.setup.core.collection.entries.predefined.apptier;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeFocal;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.configuration.ProxyConfiguration;

/**
 * Verify focal installed type.
 *
 *
 */
public class EntryVerifyFocalInstalled extends CollectionEntryNoResponse
{
    private ComponentInstallationTypeFocal m_focal;
    private TechnologyCode m_technology;
    private String m_existParameterName;
    /**
     * Tri-state value: null runs on any environment, true runs only on Oracle, and false runs only
     * on a non-Oracle environment.
     */
    private Boolean m_runOnlyOnOracle;

    /**
     * Class Constructor.
     *
     * @param process
     *            the process which the collection entry operates on.
     * @param focal
     *            the type of focal to verify
     * @param technologyCode
     *            the instance type that issued this check
     *
     * @throws PssInternalException
     */
    public EntryVerifyFocalInstalled( SetupProcess process, ComponentInstallationTypeFocal focal, TechnologyCode technologyCode )
            throws PssInternalException
    {
        this( process, focal, technologyCode, null, null );
    }

    /**
     * Class Constructor.
     *
     * @param process
     *            the process which the collection entry operates on.
     * @param focal
     *            the type of focal to verify
     * @param technologyCode
     *            the instance type that issued this check
     * @param indicationParameterName
     *            indication parameter to run the entry for.
     * @param runOnlyOnOracle
     *            true to run only on Oracle environment, false to run only on non-Oracle environment, null always
     *
     * @throws PssInternalException
     */
    public EntryVerifyFocalInstalled( SetupProcess process, ComponentInstallationTypeFocal focal, TechnologyCode technologyCode,
            String indicationParameterName, Boolean runOnlyOnOracle ) throws PssInternalException
    {
        super( process );
        m_focal = focal;
        m_technology = technologyCode;
        m_existParameterName = indicationParameterName;
        if ( m_existParameterName != null )
        {
            addScope( m_existParameterName );
        }
        // The proxy id is always in scope, while the indication parameter is added only when one
        // is given.
        addScope( "detected-proxy-id" );

        m_runOnlyOnOracle = runOnlyOnOracle;
    }

    /**
     * Checks that the required focal is installed.
     *
     * @throws PssInternalException
     */
    @Override
    protected void execute() throws PssInternalException
    {
        // The skip conditions apply in order: the environment filter, then the indication
        // parameter, then GUI mode. Any of them ends the entry without an error.
        if ( m_runOnlyOnOracle != null )
        {
            // The proxy configuration is read only when an environment filter is set.
            ProxyConfiguration configuration = new ProxyConfiguration( getSetupProcess().getProxy() );
            if ( m_runOnlyOnOracle && !( configuration.isOracleEnvironment() ) )
            {
                return;
            }

            if ( !m_runOnlyOnOracle && configuration.isOracleEnvironment() )
            {
                return;
            }
        }

        if ( m_existParameterName != null )
        {
            // If the indication parameter is false, the focal is not verified.
            if ( !getParameters().getParameterValueAsBoolean( m_existParameterName, true ) )
            {
                return;
            }
        }

        // No verification in GUI mode.
        if ( getSetupProcess().isGuiMode() )
        {
            return;
        }

        verifyInstalled( m_focal, m_technology, getSetupProcess().getProxy() );
    }

    /**
     * Verifes if an installation (focal only) is installed.<br>
     * If not installed, provide relevant error and required installations information.
     *
     * @param requiredFocal
     *            focal of installed type to check for
     * @param installedTechnology
     *            the technology installation type to print installed type in case of failure
     * @param dbProxy
     *            the db proxy to operate on
     *
     * @throws PssInternalException
     */
    public void verifyInstalled( ComponentInstallationTypeFocal requiredFocal, TechnologyCode installedTechnology, DbProxy dbProxy )
            throws PssInternalException
    {
        // An installed focal returns quietly. A missing one raises error 17700, which is not the
        // number EntryAppTierRequiresFramework uses for the same condition.
        if ( requiredFocal.isInstalled( dbProxy ) )
        {
            return;
        }

        InfraException error = new InfraException( null, "required component not installed" );
        error.setErrorNumber( 17700 );
        error.setParameter( "technology", installedTechnology.getCode() );
        error.setParameter( "required-installation", requiredFocal.getInstallationCode() );
        error.setParameter( "required-product", requiredFocal.getProductCode() );
        throw error;
    }
}
