/*
 * Checks the database settings gathered for the PW install in a step that asks the user nothing.
 * isScopeExist widens the set of parameters this entry depends on once install-pw is true. execute
 * then runs verifyParms followed by DbmsParameters.verifyDb. The whole check is skipped while
 * component-still-active is set, unless move-pw-db is also set.
 */
package com.sydalia.pw.setup.components.entries;

import com.sydalia.infra.setup.components.processes.SetupProcessFramework;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.pw.setup.components.DbmsParameters;
import com.sydalia.pw.setup.components.types.dbtype.DbTypeOracle;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;

public class EntryPwDbVerify extends CollectionEntryNoResponse {

    public EntryPwDbVerify(SetupProcess p_System) throws PssInternalException {
        super(p_System);
        addScope("install-pw");
        addScope("detected-proxy-id");
    }

    protected boolean isScopeExist(boolean forceMandatory) throws PssInternalException {
        // The null check treats an unset install-pw as false, so no further scope is added.
        Boolean installPw = getParameters().getParameterValueAsBoolean("install-pw", false);
        if (installPw != null && installPw.booleanValue()) {
            addScope("pw-server-machine-name");
            addScope("dbms-type");
            addScope("dbms-instance");
            addScope("dbms-dba-user");
            addScope("dbms-dba-encrypted-password");
            addScope("dbms-service");
            String dbms = getParameters().getParameterValue("dbms-type", false);
            // The DB-specific lists are added only once dbms-type has a value, and each helper
            // adds its list unless the process DB type is the other kind.
            if (dbms != null) {
                EntryPwFrameworkLogic.addSqlServerPwParametersToScope(this);
                EntryPwFrameworkLogic.addOraclePwParametersToScope(this);
            }
        }
        return super.isScopeExist(forceMandatory);
    }

    protected void execute() throws PssInternalException {
        boolean bMovePw = getParameters().getParameterValueAsBooleanWithDefault("move-pw-db", false);
        // Example: component-still-active true with move-pw-db false returns here; with move-pw-db
        // true the checks still run and verifyDb receives true.
        if (getParameters().getParameterValueAsBooleanWithDefault("component-still-active", false) && !bMovePw) {
            return;
        }

        if (getParameters().getParameterValueAsBoolean("install-pw", true)) {
            // verifyParms runs first, so a bad Oracle user name fails before verifyDb is reached.
            verifyParms();
            DbmsParameters dbmsParameters = new DbmsParameters(getSetupProcess());
            dbmsParameters.verifyDb(bMovePw);
        }
    }

    private void verifyParms() throws PssInternalException {
        int nIndex;
        SetupProcessFramework process = (SetupProcessFramework) getSetupProcess();
        if (process.getDbType() instanceof DbTypeOracle) {
            String sUser = getParameters().getParameterValue("dbms-i3-user", true);
            // Only Oracle is checked: a user such as A_B passes, while A-B throws an
            // InfraException carrying UiMessage 11375.
            nIndex = sUser.indexOf("-");
            if (nIndex != -1) {
                UiMessage msgError = new UiMessage(11375, "Parameter dbms-i3-user can't contain - ");
                throw new InfraException(msgError);
            }
        }
    }
}
