/*
 * Lets the user pick "oracle-version" from a table of every OracleVersion the factory knows, each
 * shown with its localized text in a "-display" column. isAllowVersion() filters the rows in
 * buildTable(), and it also decides whether handleDefaults() fills the display default for a
 * preset version.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectTable;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.oracle.setup.components.types.version.FactoryOracleVersion;
import com.sydalia.oracle.setup.components.types.version.OracleVersion;
import com.sydalia.oracle.setup.components.types.version.OracleVersion8;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;

public class EntryOracleVersion extends CollectionEntryDetectTable
{    
    public EntryOracleVersion(SetupProcess setupProcess) throws PssInternalException
    {
        super(setupProcess);
        
        addScope("setup-mode");
    }
    
    @Override
    protected String getRequiredField() throws PssInternalException
    {
        return "oracle-version";
    }

    @Override
    protected void handleDefaults() throws PssInternalException
    {
        UiLanguage language = new UiLanguage(getParameters());
        // The version is read from the defaults, not the entered parameters, and nothing happens
        // when no default exists.
        String version = getDefaults().getParameterValue("oracle-version");
        
        if (version != null)
        {
            // The display text is looked up with getByName, so a disallowed version gets no
            // display default.
            if (isAllowVersion(getSetupProcess(), version))
                getDefaults().setDefaultValue(getRequiredField() + "-display", new FactoryOracleVersion().getByName(version, getSetupProcess()).getResourceText(language));
        }
    }

    @Override
    protected void buildTable() throws PssInternalException
    {
        UiLanguage language = new UiLanguage(getParameters());
        
        // Row values go to "oracle-version" and the localized text goes to
        // "oracle-version-display", the same field handleDefaults() fills.
        setNames(getRequiredField(), getRequiredField() + "-display");
        
        for(OracleVersion type : new FactoryOracleVersion().getAllTypes())
        {
            if (isAllowVersion(getSetupProcess(), type.getCode()))
                addRow(type.getCode(), type.getResourceText(language));
        }
    }
    
    /**
     * Every version is allowed outside INSTALL mode. In INSTALL mode the result is false only when
     * an OracleVersion8 instance reports itself equal to the given code.
     */
    public static boolean isAllowVersion(SetupProcess setupProcess, String version) throws PssInternalException
    {
        if (!setupProcess.getMode().equals(FactorySetupMode.INSTALL))
            return true;
        
        if (!new OracleVersion8().equals(version))
            return true;
        
        return false;
    }
}
