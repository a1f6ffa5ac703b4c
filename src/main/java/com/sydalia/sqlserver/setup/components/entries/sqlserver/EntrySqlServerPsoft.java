package com.sydalia.sqlserver.setup.components.entries.sqlserver;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectAddon;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.instance.InterPointInstance;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;

/**
 * Setup process entry revolves around the PsoftExt add-on of the SqlServer product.
 * <p>
 * The entry comes preloaded with a dependency on SqlServer's proxy ID parameter, and provides auto detection of the existence of a PsoftExt on SqlServer.
 * </p>
 */
public class EntrySqlServerPsoft extends CollectionEntryDetectAddon
{
    /**
     * Default constructor.
     * @param process
     *  The parent setup process.
     * @throws PssInternalException
     *  an unexpected failure.
     */
    public EntrySqlServerPsoft (SetupProcess process) throws PssInternalException
    {
        // Declares the parameters this entry depends on: the detected proxy and the instance name
        // used by the interpoint lookup below.
        super (process);
        addScope ("detected-proxy-id");
        addScope ("instance-name");
    }

    /**
     * @see com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectAddon#getAddonType()
     */
    @Override
    protected ComponentInstallationType getAddonType ()
    {
        // The add-on type the base detector looks for on the SqlServer installation.
        return RegisteredProductSqlServer.TYPE_PEOPLESOFT;
    }

    /** @see com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectAddon#getAddonParameter() */
    @Override
    protected String getAddonParameter()
    {
        // Parameter that receives the detected or chosen PsoftExt selection;
        // EntrySqlServerPsoftValidate reads the same name.
        return "install-psoft-extension";
    }

    @Override
    protected boolean isAllowEditChange () throws PssInternalException
    {
        return true;
    }

/** @see com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectAddon#isEnabled() */
    @Override
    protected boolean isEnabled() throws PssInternalException
    {
        // The base check runs first, so the database lookup in isAllowedInterpoint happens only
        // when the base class would already enable the entry.
        if (!super.isEnabled()) return false;
        if (!isAllowedInterpoint()) return false;
        return true;
    }

    /**
     * Whether the instance may take a PeopleSoft interpoint. An instance not yet known under this
     * proxy counts as allowed, so a new instance is never blocked here.
     */
    private boolean isAllowedInterpoint () throws PssInternalException
    {
        String instance = getParameters().getParameterValue("instance-name", true);
        DbProxy dbProxy = getSetupProcess().getProxy();
        DbInstance dbInstance = DbInstance.loadByProxyAndNameUnique(dbProxy, RegisteredProductSqlServer.TECHNOLOGY_SQL, 
            instance, false, false);
        // No registered instance means nothing to check against.
        if (dbInstance == null) return true;
        return InterPointInstance.isInterpointAllowed(dbInstance, RegisteredProductInfrastructure.TECHNOLOGY_PEOPLESOFT);
    }
}
