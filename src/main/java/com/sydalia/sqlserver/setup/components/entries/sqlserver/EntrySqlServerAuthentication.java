/*
 * Defines the setup entry for choosing how SQL Server authenticates, offered as a table of codes
 * and display texts. buildTable fills one row for each type the factory returns. handleDefaults
 * preselects the NT type's code, and isAllowEditChange lets the value be changed after it is
 * chosen.
 */
package com.sydalia.sqlserver.setup.components.entries.sqlserver;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectTable;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.sqlserver.setup.components.types.authentication.FactorySqlServerAuthentication;
import com.sydalia.sqlserver.setup.components.types.authentication.SqlServerAuthentication;
import com.sydalia.sqlserver.setup.components.types.authentication.SqlServerAuthenticationNt;

public class EntrySqlServerAuthentication extends CollectionEntryDetectTable {
    public EntrySqlServerAuthentication(SetupProcess setupProcess) throws PssInternalException {
        super(setupProcess);
    }
    
    @Override
    protected String getRequiredField() throws PssInternalException {
        return "sqlserver-authentication";
    }
    
    @Override
    protected void buildTable() throws PssInternalException {
        String fieldName = getRequiredField();
        // The first name holds the stored code and the second, with the -display suffix, holds the
        // localized text shown beside it.
        setNames(fieldName, fieldName + "-display");
        
        UiLanguage language = new UiLanguage(getParameters());
        
        FactorySqlServerAuthentication factory = new FactorySqlServerAuthentication();
        // Rows appear in the order getAllTypes returns them, and labels use the language built
        // from the setup parameters.
        for (SqlServerAuthentication authentication : factory.getAllTypes()) {
            addRow(authentication.getCode(), authentication.getResourceTextSafe(language));
        }
    }
    
    @Override
    protected void handleDefaults() throws PssInternalException {
        // The default is stored under the same field name that buildTable fills.
        getDefaults().setDefaultValue(getRequiredField(), new SqlServerAuthenticationNt().getCode());
    }

    
    @Override
    protected boolean isAllowEditChange() throws PssInternalException {
        return true;
    }
}
