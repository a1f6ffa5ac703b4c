/*
 * Base for PW parameters that receive a default value. The default applies only when install-pw is
 * true and the subclass reports the process DB type as relevant; otherwise getValue returns null
 * and nothing is detected. isScopeExist adds dbms-type to the scope once install-pw is true.
 */
package com.sydalia.pw.setup.components.entries;

import com.sydalia.infra.setup.components.processes.SetupProcessFramework;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.pw.setup.components.types.dbtype.DbType;
import com.sydalia.shared.exception.PssInternalException;

public abstract class EntryPwDefault extends CollectionEntryDetectOneField {

    public EntryPwDefault(SetupProcess p_System) throws PssInternalException {
        super(p_System);
        addScope("install-pw");
    }

    protected boolean isScopeExist(boolean forceMandatory) throws PssInternalException
    {
        // The base scope, which holds install-pw, is checked first, and install-pw is read only
        // after that check passes. The scope is then checked again with dbms-type added.
        if (!super.isScopeExist(forceMandatory)) {
            return false;
        }
        if (getParameters().getParameterValueAsBoolean("install-pw", true)) {
            addScope("dbms-type");
        }
        return super.isScopeExist(forceMandatory);
    }

    protected String getValue() throws PssInternalException
    {
        SetupProcessFramework process = (SetupProcessFramework) getSetupProcess();
        if (!getParameters().getParameterValueAsBoolean("install-pw", true)) {
            return null;
        }
        if (!isPwParameterRelevant(process.getDbType())) {
            return null;
        }
        return getPwParameterDefaultValue();
    }
    
    protected abstract boolean isPwParameterRelevant(DbType p_oDbType) throws PssInternalException;

    protected abstract String getPwParameterDefaultValue() throws PssInternalException;
}
