package com.sydalia.pw.setup.components.entries;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.components.processes.SetupProcessFramework;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavorWindows;
import com.sydalia.pw.setup.components.types.dbtype.DbTypeSqlServer;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

/**
 * A PW on SQL Server is installed and reached from a Windows PW server only; Oracle has no such
 * limit. Nothing is checked when PW is not installed.
 */
public class EntryPwSqlOnWindows extends CollectionEntryNoResponse {
    public EntryPwSqlOnWindows(SetupProcess p_System) throws PssInternalException {
        super(p_System);
        addScope("install-pw");
    }

    /**
     * The server and the db type join the scope only when PW is installed.
     */
    protected boolean isScopeExist(boolean forceMandatory) throws PssInternalException {
        if (getParameters().getParameterValueAsBooleanWithDefault("install-pw", false)) {
            addScope("pw-server-machine-name");
            addScope("dbms-type");
        }
        return super.isScopeExist(forceMandatory);
    }

    protected void execute() throws PssInternalException {
        if (!getParameters().getParameterValueAsBoolean("install-pw", true)) {
            return;
        }
        SetupProcessFramework process = (SetupProcessFramework) getSetupProcess();
        if (!(process.getDbType() instanceof DbTypeSqlServer)) {
            return;
        }
        String serverName = getParameters().getParameterValue("pw-server-machine-name", true);
        DbServer pwServer = process.getServers().getServerByName(serverName, true).getDbServer();
        if (pwServer.getOsFlavor().equals(new OsFlavorWindows())) {
            return;
        }
        InfraException e = new InfraException(null, "PW on SQL Server requires a Windows PW server");
        e.setParameter("server", serverName);
        throw e;
    }
}
