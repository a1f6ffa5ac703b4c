/*
 * Lets the user choose how SqlServer storage is installed, as a table of four codes (HP, Hitachi,
 * Windows, symmetric mapping), each paired with a localized display string and stored in
 * install-storage-type. When the application tier is remote the entry is disabled and its default
 * stays empty; otherwise Windows is the default.
 */
package com.sydalia.sqlserver.setup.components.entries.sqlserver;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectTable;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessageConstants;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;
import com.sydalia.sqlserver.setup.components.processes.SetupProcessAppTierSqlServer;

/**
 * Setup process entry revolves around the Storage of the SqlServer product.
 * <p>
 * This entry class creates the storage type selection options for the user; it is disabled when the application tier is remote.
 * </p>
 */
public class EntrySqlServerStorageType extends CollectionEntryDetectTable
{
    /**
     * Default constructor.
     * @param process
     *  The parent setup process.
     * @throws PssInternalException
     *  an unexpected failure.
     */
    public EntrySqlServerStorageType (SetupProcess process) throws PssInternalException
    {
        super (process);
        addScope ("detected-proxy-id");
        addScope ("collector-server-machine-name");
        addScope ("instance-server-machine-name");
    }
    
    @Override
    protected boolean isAllowEditChange () throws PssInternalException
    {
        return true;
    }

    @Override
    protected void handleDefaults() throws PssInternalException
    {
        // A default that is already present is left as it is, so this only fills an unset default.
        if (getDefaults().getParameterValue("install-storage-type") != null) return;
        // An empty code is among the values the storage type validator accepts, and it stays the
        // default while the entry is disabled.
        String defaultStorage = "";
        if (isEnabled()) defaultStorage = RegisteredProductSqlServer.INSTALLATION_WINDOWS.getCode();    // Default is Windows
        getDefaults().setDefaultValue("install-storage-type", defaultStorage);
    }

    /** @see com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectTable#buildTable() */
    @Override
    protected void buildTable() throws PssInternalException
    {
        // The table has two columns: install-storage-type holds the code and
        // install-storage-type-display holds the text shown to the user.
        setNames(getRequiredField(), getRequiredField() + "-display");
        UiLanguage language = new UiLanguage (getParameters());
        UiMessageConstants constants = new UiMessageConstants (language);
        String code = RegisteredProductSqlServer.INSTALLATION_HP.getCode();
        // Each display text is looked up under the code plus the -display suffix, in the language
        // taken from the current parameters; rows appear in the order HP, Hitachi, Windows,
        // symmetric mapping.
        addRow(code, constants.getConstantSafe(code + "-display"));
        code = RegisteredProductSqlServer.INSTALLATION_HITACHI.getCode();
        addRow(code, constants.getConstantSafe(code + "-display"));
        code = RegisteredProductSqlServer.INSTALLATION_WINDOWS.getCode();
        addRow(code, constants.getConstantSafe(code + "-display"));
        code = RegisteredProductSqlServer.INSTALLATION_SYMMETRIC_MAPPING.getCode();
        addRow(code, constants.getConstantSafe(code + "-display"));
    }

    /** @see com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectTable#getRequiredField() */
    @Override
    protected String getRequiredField() throws PssInternalException
    {
        return "install-storage-type";
    }

    @Override
    protected boolean isEnabled() throws PssInternalException 
    {
        // The cast requires the entry to run inside a SqlServer application tier process; any
        // other process type throws a ClassCastException here.
        SetupProcessAppTierSqlServer process = (SetupProcessAppTierSqlServer) getSetupProcess(); 
        if (process.isAppTierRemote()) return false;
        return true;
    }

}
