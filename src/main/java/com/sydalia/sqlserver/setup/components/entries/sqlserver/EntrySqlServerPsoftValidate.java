package com.sydalia.sqlserver.setup.components.entries.sqlserver;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.instance.InterPointInstance;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;

/**
 * Setup process entry revolves around the PsoftExt add-on of the SqlServer product.
 * <p>
 * This entry class validates the PsoftExt add-on selection and verifies that the PeopleSoft interpoint is allowed for the instance.
 * </p>
 */
public class EntrySqlServerPsoftValidate extends CollectionEntryNoResponse
{
    /**
     * Default constructor.
     * @param process
     *  The parent setup process.
     * @throws PssInternalException
     *  an unexpected failure.
     */
    public EntrySqlServerPsoftValidate (SetupProcess process) throws PssInternalException
    {
        // Also depends on the add-on flag, so a change to the selection re-runs this validation.
        super (process);
        addScope ("detected-proxy-id");
        addScope ("instance-name");
        addScope ("install-psoft-extension");
    }

    /** @see com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse#execute() */
    @Override
    protected void execute() throws PssInternalException
    {
        // The value is checked as a boolean before it is read as one on the next line.
        getParameters().validateBoolean("install-psoft-extension", true);
        // Nothing to verify when the add-on is not requested.
        if (!getParameters().getParameterValueAsBoolean("install-psoft-extension", true)) return;
        String instance = getParameters().getParameterValue("instance-name", true);
        DbProxy dbProxy = getSetupProcess().getProxy();
        DbInstance dbInstance = DbInstance.loadByProxyAndNameUnique(dbProxy, RegisteredProductSqlServer.TECHNOLOGY_SQL, 
            instance, false, false);
        // An unregistered instance is skipped, the same rule EntrySqlServerPsoft uses to enable
        // itself.
        if (dbInstance == null) return;
        // Applies to the selection the same interpoint rule the detector uses to decide whether it
        // is offered.
        InterPointInstance.verifyInterpointAllowed(dbInstance, RegisteredProductInfrastructure.TECHNOLOGY_PEOPLESOFT);
    }
}
