/*
 * Validates the PW framework settings on install and, when install-pw is false, blocks removal of
 * an existing PW installation that other installations depend on. isScopeExist builds the list of
 * parameters this entry needs. The two static helpers hold the Oracle and SQL Server parameter
 * lists and are shared with EntryPwDbVerify. execute either validates those same parameters for
 * the process DB type or walks the installations recorded through the process proxy. Neither path
 * asks the user anything.
 */
package com.sydalia.pw.setup.components.entries;

import java.util.Iterator;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstallations;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.components.processes.SetupProcessFramework;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntry;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.pw.setup.components.types.dbtype.DbTypeOracle;
import com.sydalia.pw.setup.components.types.dbtype.DbTypeSqlServer;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

public class EntryPwFrameworkLogic extends CollectionEntryNoResponse
{
    public EntryPwFrameworkLogic(SetupProcess p_System) throws PssInternalException
    {
        super(p_System);
        addScope("install-pw");
        addScope("detected-proxy-id");
    }

    protected boolean isScopeExist(boolean forceMandatory) throws PssInternalException
    {
        // An unset install-pw reads as null and is treated as false, leaving only the scope added
        // by the constructor.
        Boolean installPw = getParameters().getParameterValueAsBoolean("install-pw", false);
        if (installPw != null && installPw.booleanValue())
        {
            addScope("pw-server-machine-name");
            addScope("dbms-type");
            // The DB-specific lists are added only after the scope, including
            // pw-server-machine-name and dbms-type, is reported present; if it is not, false is
            // returned without them.
            if (!super.isScopeExist(forceMandatory)) {
                return false;
            }
            addOraclePwParametersToScope(this);
            addSqlServerPwParametersToScope(this);

        }
        // Called again so the result covers any parameters just added.
        return super.isScopeExist(forceMandatory);
    }

    /**
     * Adds the SQL Server parameters to the given entry's scope for any DB type that is not
     * DbTypeOracle, including when getDbType returns null. Because the receiver can be any
     * CollectionEntry, EntryPwDbVerify can reuse the list.
     */
    public static void addSqlServerPwParametersToScope(CollectionEntry p_oCollectionEntry) throws PssInternalException
    {
        SetupProcessFramework process = (SetupProcessFramework) p_oCollectionEntry.getSetupProcess();
        if (process.getDbType() instanceof DbTypeOracle) {
            return;
        }
        p_oCollectionEntry.addScope("dbms-file-groups");
        p_oCollectionEntry.addScope("dbms-use-win-authentication");
        p_oCollectionEntry.addScope("dbms-database");
    }

    /**
     * Mirror of addSqlServerPwParametersToScope: every DB type except DbTypeSqlServer gets the
     * Oracle list, so when the type is neither, both lists are added.
     */
    public static void addOraclePwParametersToScope(CollectionEntry p_oCollectionEntry) throws PssInternalException
    {
        SetupProcessFramework process = (SetupProcessFramework) p_oCollectionEntry.getSetupProcess();
        if (process.getDbType() instanceof DbTypeSqlServer) {
            return;
        }
        // These names match those checked by checkOraclePwParameters, except dbms-i3-user and
        // dbms-server; EntryPwDbVerify checks dbms-i3-user for a dash.
        p_oCollectionEntry.addScope("dbms-i3-user");
        p_oCollectionEntry.addScope("dbms-server");
        p_oCollectionEntry.addScope("dbms-tablespaces-folder");
        p_oCollectionEntry.addScope("dbms-tablespace-temp-name");
        p_oCollectionEntry.addScope("dbms-tablespace-temp-file");
        p_oCollectionEntry.addScope("dbms-tablespace-large-name");
        p_oCollectionEntry.addScope("dbms-tablespace-medium-name");
        p_oCollectionEntry.addScope("dbms-tablespace-small-name");
        p_oCollectionEntry.addScope("dbms-tablespace-sts-name");
        p_oCollectionEntry.addScope("dbms-tablespace-large-initial-size");
        p_oCollectionEntry.addScope("dbms-tablespace-medium-initial-size");
        p_oCollectionEntry.addScope("dbms-tablespace-small-initial-size");
        p_oCollectionEntry.addScope("dbms-tablespace-sts-initial-size");
        p_oCollectionEntry.addScope("dbms-tablespace-large-uniform-size");
        p_oCollectionEntry.addScope("dbms-tablespace-medium-uniform-size");
        p_oCollectionEntry.addScope("dbms-tablespace-small-uniform-size");
        p_oCollectionEntry.addScope("dbms-tablespace-sts-uniform-size");
        p_oCollectionEntry.addScope("dbms-tablespace-large-extent-size");
        p_oCollectionEntry.addScope("dbms-tablespace-medium-extent-size");
        p_oCollectionEntry.addScope("dbms-tablespace-small-extent-size");
        p_oCollectionEntry.addScope("dbms-tablespace-sts-extent-size");
        p_oCollectionEntry.addScope("dbms-ind-large-name");
        p_oCollectionEntry.addScope("dbms-ind-medium-name");
        p_oCollectionEntry.addScope("dbms-ind-small-name");
        p_oCollectionEntry.addScope("dbms-ind-large-initial-size");
        p_oCollectionEntry.addScope("dbms-ind-medium-initial-size");
        p_oCollectionEntry.addScope("dbms-ind-small-initial-size");
        p_oCollectionEntry.addScope("dbms-ind-large-uniform-size");
        p_oCollectionEntry.addScope("dbms-ind-medium-uniform-size");
        p_oCollectionEntry.addScope("dbms-ind-small-uniform-size");
        p_oCollectionEntry.addScope("dbms-ind-large-extent-size");
        p_oCollectionEntry.addScope("dbms-ind-medium-extent-size");
        p_oCollectionEntry.addScope("dbms-ind-small-extent-size");
    }

    protected void execute() throws PssInternalException
    {
        SetupProcessFramework process = (SetupProcessFramework) getSetupProcess();
        DbProxy proxy = process.getProxy();
        // install-pw true means an install: the parameters are validated and execute returns
        // without reaching the removal checks below.
        if (getParameters().getParameterValueAsBoolean("install-pw", true))
        {
            getParameters().validateNotEmpty("pw-server-machine-name");
            // Unlike the scope helpers, this split sends every non-Oracle type, including null, to
            // the SQL Server checks.
            if (process.getDbType() instanceof DbTypeOracle) {
                checkOraclePwParameters();
            }
            else {
                checkSqlServerPwParameters();
            }
            return;
        }

        // handle removal of the fw engine and logic
        DbInstallation iinst = DbInstallation.loadByComponentInstallationType(proxy, RegisteredProductPw.TYPE_FOCAL, false, false);
        // The removal checks apply only when a TYPE_FOCAL installation of RegisteredProductPw is
        // found through the proxy.
        if (iinst == null) { // fw not installed
            return;
        }
        // This is the same component-still-active flag that makes EntryPwDbVerify skip its checks.
        if (getParameters().getParameterValueAsBooleanWithDefault("component-still-active", false)) { // dependencies exists
            return;
        }

        // validate no dependencies on focal
        Iterator<DbInstallation> it = DbInstallations.loadByProxyAndType(proxy, InstallationCode.FOCAL, false).iterator();
        // Every FOCAL-code installation is visited. One that isFrameworkInstallation accepts is
        // skipped, and the first other one aborts with an InfraException naming its product code.
        while (it.hasNext())
        {
            DbInstallation focal = it.next();
            // Example: if the list holds a framework installation followed by one other, the first
            // is skipped and the second throws. An empty or framework-only list lets execute
            // finish normally.
            if (SetupProcessFramework.isFrameworkInstallation(focal.getProduct().getProductCode(), focal.getType().getInstallationCode())) {
                continue;
            }
            throw new InfraException(null, "cannot uninstall PW since it has depdendecies (" + focal.getProduct().getCode() + ")");
        }
    }

    private void checkSqlServerPwParameters() throws PssInternalException
    {
        // Both names must be non-empty, and dbms-use-win-authentication must pass validateBoolean.
        getParameters().validateNotEmpty("dbms-file-groups");
        getParameters().validateNotEmpty("dbms-database");
        getParameters().validateBoolean("dbms-use-win-authentication", true);
    }

    private void checkOraclePwParameters() throws PssInternalException
    {
        // Names are checked for content first, then every size for an integer value, in the same
        // large, medium, small, sts order used by the scope list.
        getParameters().validateNotEmpty("dbms-tablespaces-folder");
        getParameters().validateNotEmpty("dbms-tablespace-temp-name");
        getParameters().validateNotEmpty("dbms-tablespace-temp-file");
        getParameters().validateNotEmpty("dbms-tablespace-large-name");
        getParameters().validateNotEmpty("dbms-tablespace-medium-name");
        getParameters().validateNotEmpty("dbms-tablespace-small-name");
        getParameters().validateNotEmpty("dbms-tablespace-sts-name");
        getParameters().validateNotEmpty("dbms-ind-large-name");
        getParameters().validateNotEmpty("dbms-ind-medium-name");
        getParameters().validateNotEmpty("dbms-ind-small-name");
        // Each of the 21 size parameters goes through validateInteger with the same true argument.
        getParameters().validateInteger("dbms-tablespace-large-initial-size", true);
        getParameters().validateInteger("dbms-tablespace-medium-initial-size", true);
        getParameters().validateInteger("dbms-tablespace-small-initial-size", true);
        getParameters().validateInteger("dbms-tablespace-sts-initial-size", true);
        getParameters().validateInteger("dbms-tablespace-large-uniform-size", true);
        getParameters().validateInteger("dbms-tablespace-medium-uniform-size", true);
        getParameters().validateInteger("dbms-tablespace-small-uniform-size", true);
        getParameters().validateInteger("dbms-tablespace-sts-uniform-size", true);
        getParameters().validateInteger("dbms-tablespace-large-extent-size", true);
        getParameters().validateInteger("dbms-tablespace-medium-extent-size", true);
        getParameters().validateInteger("dbms-tablespace-small-extent-size", true);
        getParameters().validateInteger("dbms-tablespace-sts-extent-size", true);
        getParameters().validateInteger("dbms-ind-large-initial-size", true);
        getParameters().validateInteger("dbms-ind-medium-initial-size", true);
        getParameters().validateInteger("dbms-ind-small-initial-size", true);
        getParameters().validateInteger("dbms-ind-large-uniform-size", true);
        getParameters().validateInteger("dbms-ind-medium-uniform-size", true);
        getParameters().validateInteger("dbms-ind-small-uniform-size", true);
        getParameters().validateInteger("dbms-ind-large-extent-size", true);
        getParameters().validateInteger("dbms-ind-medium-extent-size", true);
        getParameters().validateInteger("dbms-ind-small-extent-size", true);
    }
}
