package com.sydalia.sqlserver.setup.components.entries.sqlserver;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectAddon;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;
import com.sydalia.sqlserver.setup.components.processes.SetupProcessAppTierSqlServer;

/**
 * Setup process entry revolves around the Storage of the SqlServer product.
 * <p>
 * This entry class auto detects the symmetric add-on to the SqlServer product.
 * </p>
 */
public class EntrySqlServerSymmetricAddon extends CollectionEntryDetectAddon
{
    /**
     * Default constructor.
     * @param process
     *  The parent setup process.
     * @throws PssInternalException
     *  an unexpected failure.
     */
    public EntrySqlServerSymmetricAddon (SetupProcess process) throws PssInternalException
    {
        // Depends on the instance and both machine names, so a change to any of them re-runs the
        // detection.
        super (process);
       addScope ("instance-name");
       addScope ("collector-server-machine-name");
       addScope ("instance-server-machine-name");
    }

    /** @see com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectAddon#getAddonType() */
    @Override
    protected ComponentInstallationType getAddonType()
    {
        // The add-on type the base detector looks for on the SqlServer installation.
        return RegisteredProductSqlServer.TYPE_SYMMETRIC_MAPPING;
    }

    /** @see com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectAddon#getAddonParameter() */
    @Override
    protected String getAddonParameter()
    {
        // Legacy flag that EntrySqlServerStorageTypeConvert turns into the symmetric mapping
        // storage type.
        return "install-symmetric";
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
        SetupProcessAppTierSqlServer process = (SetupProcessAppTierSqlServer) getSetupProcess(); 
        if (process.isAppTierRemote()) return false;
        return true;
    }
}
