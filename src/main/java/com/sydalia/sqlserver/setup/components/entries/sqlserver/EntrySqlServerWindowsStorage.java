/*
 * Controls whether the Windows storage add-on of the SQL Server product is installed. It supplies
 * the add-on type and the "install-windows-storage" parameter to the detector base class. The
 * instance and machine name parameters must exist first, including the
 * instance-server-machine-name written by EntrySqlServerVerifyInstance. A remote app tier leaves
 * the add-on unchecked and disabled. Otherwise it is checked and enabled, and editing is allowed
 * in both cases.
 */
package com.sydalia.sqlserver.setup.components.entries.sqlserver;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectAddon;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;
import com.sydalia.sqlserver.setup.components.processes.SetupProcessAppTierSqlServer;

/**
 * Decide if we install sql server windows storage or not.
 */
public class EntrySqlServerWindowsStorage extends CollectionEntryDetectAddon {

    /**
     * Constructor.
     *
     * @param process SetupProcess
     * @throws PssInternalException Internal error.
     */
    public EntrySqlServerWindowsStorage(SetupProcess process) throws PssInternalException {

        super(process);

        addScope("instance-name");
        addScope("collector-server-machine-name");
        addScope("instance-server-machine-name");
    }

    @Override
    protected ComponentInstallationType getAddonType() {
        return RegisteredProductSqlServer.TYPE_WINDOWS;
    }

    @Override
    protected String getAddonParameter() {
        return "install-windows-storage";
    }

    @Override
    protected boolean isAllowEditChange() throws PssInternalException {
        return true;
    }

    @Override
    protected boolean isChecked() throws PssInternalException {
        SetupProcessAppTierSqlServer process = (SetupProcessAppTierSqlServer) getSetupProcess();
        // !true is false, so a remote app tier leaves the add-on unchecked.
        if (process.isAppTierRemote()) {
            return !true;
        } else {
            return true;
        }
    }

    @Override
    protected boolean isEnabled() throws PssInternalException {
        SetupProcessAppTierSqlServer process = (SetupProcessAppTierSqlServer) getSetupProcess();
        // Same rule as isChecked: remote app tier gives false, local gives true.
        if (process.isAppTierRemote()) {
            return !true;
        } else {
            return true;
        }
    }
}
