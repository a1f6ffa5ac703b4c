/*
 * Declares an add-on entry for the Veritas storage installation type, stored in the
 * "install-veritas-storage" parameter. The detection and storage logic lives in
 * CollectionEntryDetectAddon, and this class only supplies the add-on type and parameter and
 * allows the value to be changed on edit.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectAddon;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.exception.PssInternalException;

public class EntryOracleVeritasStorage extends CollectionEntryDetectAddon
{
    public EntryOracleVeritasStorage(SetupProcess setupProcess) throws PssInternalException
    {
        super(setupProcess);
    }
    
    @Override
    protected boolean isAllowEditChange() throws PssInternalException
    {
        // Returning true allows the add-on choice to be changed when an existing setup is edited.
        return true; 
    }
    
    @Override
    protected ComponentInstallationType getAddonType()
    {
        return RegisteredProductOracle.TYPE_VERITAS_STORAGE;
    }
    
    @Override
    protected String getAddonParameter()
    {
        return "install-veritas-storage";
    }
}
