package com.sydalia.infra.setup.core.collection.entries.predefined.apptier;

import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeFocal;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTier;
import com.sydalia.infra.setup.core.server.actions.CheckFocalUp;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.configuration.ProxyConfiguration;

/**
 * Verify Focal Up.
 *
 *
 */
public class EntryVerifyFocalUp extends CollectionEntryNoResponse
{
    private ComponentInstallationTypeFocal m_type;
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
     * @param type
     *            the type of focal to verify
     *
     * @throws PssInternalException
     */
    public EntryVerifyFocalUp( SetupProcess process, ComponentInstallationTypeFocal type ) throws PssInternalException
    {
        this( process, type, null, null );
    }

    /**
     * Class Constructor.
     *
     * @param process
     *            the process which the collection entry operates on.
     * @param type
     *            the type of focal to verify
     * @param indicationParameterName
     *            indication parameter to run the entry for.
     * @param runOnlyOnOracle
     *            true to run only on Oracle environment, false to run only on non-Oracle environment, null always
     *
     * @throws PssInternalException
     */
    public EntryVerifyFocalUp( SetupProcess process, ComponentInstallationTypeFocal type, String indicationParameterName, Boolean runOnlyOnOracle )
            throws PssInternalException
    {
        super( process );
        addScope( "detected-proxy-id" );

        m_type = type;
        m_runOnlyOnOracle = runOnlyOnOracle;
        m_existParameterName = indicationParameterName;
        if ( m_existParameterName != null )
        {
            addScope( m_existParameterName );
        }
    }

    /**
     * Forcing entry to run in every mode.
     *
     * @param mode
     *            the current mode
     *
     * @return true always
     *
     * @throws PssInternalException
     */
    @Override
    protected boolean runInMode( SetupMode mode ) throws PssInternalException
    {
        // The base mode filter is bypassed, so this entry is never skipped because of the setup
        // mode.
        return true;
    }

    /**
     * Checks that the focal is up when instances of the process technology exist.
     *
     * @throws PssInternalException
     */
    @Override
    protected void execute() throws PssInternalException
    {
        // This uses the same skip order as EntryVerifyFocalInstalled: the environment filter
        // first, then the indication parameter. There is no GUI-mode skip here.
        if ( m_runOnlyOnOracle != null )
        {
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
            if ( !getParameters().getParameterValueAsBoolean( m_existParameterName, true ) )
            {
                return;
            }
        }

        // The process must be a SetupProcessAppTier; any other process type throws
        // ClassCastException here.
        SetupProcessAppTier appTier = (SetupProcessAppTier) getSetupProcess();

        // Check the focal only if instances of the technology exist.
        DbInstances instances = DbInstances.loadByTechnology( appTier.getProxy(), appTier.getInstanceTechnology(), true );
        if ( instances.size() > 0 )
        {
            // The check is keyed only on the focal's product code, so the installation code of
            // m_type is not used.
            new CheckFocalUp( appTier.getGuiApi(), m_type.getProductCode(), appTier.getProxy() ).invoke();
        }
    }
}
