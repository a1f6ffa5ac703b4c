package com.sydalia.infra.setup.core.collection.entries.predefined.apptier;

import com.sydalia.alerts.setup.components.RegisteredProductAlertsFocal;
import com.sydalia.foresight.setup.components.RegisteredProductForesight;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeFocal;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

/**
 * This class defines collection entry that checks if the framework focals required by the app tier are installed.
 *
 *
 */
public class EntryAppTierRequiresFramework extends CollectionEntryNoResponse
{
    private TechnologyCode m_technologyCode;

    /**
     * Class Constructor.
     *
     * @param process
     *            the setup process which the collection entry belongs to
     * @param technologyCode
     *            the technology of the target validation for
     *
     * @throws PssInternalException
     */
    public EntryAppTierRequiresFramework( SetupProcess process, TechnologyCode technologyCode ) throws PssInternalException
    {
        super( process );
        m_technologyCode = technologyCode;
        // execute() checks every focal against the process's proxy.
        addScope( "detected-proxy-id" );
    }

    /**
     * Checks if base framework exists.
     *
     * @throws PssInternalException
     */
    @Override
    protected void execute() throws PssInternalException
    {
        DbProxy dbProxy = getSetupProcess().getProxy();

        // The checks run in this fixed order and stop at the first missing focal, so the error
        // names only that one. The technology passed is the one being installed and is reported
        // for context.
        verifyInstalled( RegisteredProductInfrastructure.TYPE_FOCAL, m_technologyCode, dbProxy );
        verifyInstalled( RegisteredProductPw.TYPE_FOCAL, m_technologyCode, dbProxy );
        verifyInstalled( RegisteredProductAlertsFocal.TYPE_FOCAL, m_technologyCode, dbProxy );
        verifyInstalled( RegisteredProductInsight.TYPE_FOCAL, m_technologyCode, dbProxy );
        verifyInstalled( RegisteredProductForesight.TYPE_FOCAL, m_technologyCode, dbProxy );
    }

    /**
     * Verifes if an installation (focal only) is installed.<br>
     * If not installed, provide relevant error with required installation information.
     *
     * @param requiredFocal
     *            the focal installed type to check for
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
        // An installed focal returns quietly. A missing one raises error 17524, which is not the
        // number EntryVerifyFocalInstalled uses for the same condition.
        if ( requiredFocal.isInstalled( dbProxy ) )
        {
            return;
        }

        InfraException error = new InfraException( null, "required component not installed" );
        error.setErrorNumber( 17524 );
        error.setParameter( "technology", installedTechnology.getCode() );
        error.setParameter( "required-installation", requiredFocal.getInstallationCode() );
        error.setParameter( "required-product", requiredFocal.getProductCode() );
        throw error;
    }
}
