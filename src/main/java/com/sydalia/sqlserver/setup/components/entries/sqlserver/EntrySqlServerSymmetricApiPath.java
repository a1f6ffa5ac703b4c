/*
 * Detects the path of the symmetric API and offers it as the default for install-symmetric-db-file
 * when the storage type is symmetric mapping. Detection runs the sq-get-agents-data script on the
 * collector database server, passing the collector machine, the instance name and the credentials,
 * then takes the first detect result whose name ends in sqsym-api-path. The SQL authentication
 * user and encrypted password join the scope only when SQL authentication is chosen, and the entry
 * is disabled for a remote application tier.
 */
package com.sydalia.sqlserver.setup.components.entries.sqlserver;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptCollection;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.scripts.result.ScriptResult;
import com.sydalia.infra.setup.core.scripts.result.ScriptResultDetect;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;
import com.sydalia.sqlserver.setup.components.processes.SetupProcessAppTierSqlServer;
import com.sydalia.sqlserver.setup.components.types.authentication.SqlServerAuthenticationSql;

import java.util.LinkedList;

/**
 * Setup process entry revolves around the Storage of the SqlServer product.
 * <p>
 * This entry class auto-detects the symmetric API path.
 * </p>
 */
public class EntrySqlServerSymmetricApiPath extends CollectionEntryDetectOneField
{
    /**
     * Default constructor.
     * @param process
     *  The parent setup process.
     * @throws PssInternalException
     *  an unexpected failure.
     */
    public EntrySqlServerSymmetricApiPath (SetupProcess process) throws PssInternalException
    {
        super (process);
        addScope ("instance-name");
        addScope ("collector-server-machine-name");
        addScope ("sqlserver-authentication"); 
        addScope ("install-storage-type"); 
    }

    @Override
    protected boolean isScopeExist(boolean forceMandatory) throws PssInternalException
    {
        // Both credential scopes are dropped first on every call, so that after switching away
        // from SQL authentication they no longer count toward the scope.
        removeScope ("sqlserver-i3-user"); 
        removeScope ("sqlserver-i3-encrypted-password"); 
        // A missing authentication value is allowed here and leaves only the base scope.
        String authentication = getParameters().getParameterValue("sqlserver-authentication", false);
        if (authentication != null)
        {
            if (authentication.equals(new SqlServerAuthenticationSql().getCode()))
            {
                addScope ("sqlserver-i3-user");
                addScope ("sqlserver-i3-encrypted-password");
            }
        }
        return super.isScopeExist(forceMandatory);
    }

    /** @see com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField#getRequiredField() */
    @Override
    protected String getRequiredField() throws PssInternalException
    {
        return "install-symmetric-db-file";
    }

    @Override
    protected boolean isAllowEditChange () throws PssInternalException
    {
        return true;
    }

    @Override
    protected void handleDefaults() throws PssInternalException
    {
        String type = getFromDefaultsOrParameters("install-storage-type", false);
        // Nothing is detected unless a storage type is already set in the defaults or parameters,
        // and only a match with symmetric mapping triggers the script run.
        if (type != null)
        {
            if (RegisteredProductSqlServer.INSTALLATION_SYMMETRIC_MAPPING.equals(type))
            {
                getDefaults().setDefaultValue("install-symmetric-db-file", getDetectedPath());
            }
        }
    }

    /**
     * Runs the agents data script on the collector server and looks up the symmetric API path in its results.
     * @return
     *  the detected path, or an empty string if none was reported.
     * @throws PssInternalException
     *  an unexpected failure.
     */
    private String getDetectedPath () throws PssInternalException
    {
        SetupProcessAppTierSqlServer process = (SetupProcessAppTierSqlServer) getSetupProcess(); 
        ScriptInput input = new ScriptInput();
        // Auto input is turned off, and lines are added in a fixed order: machine path, instance,
        // authentication, user, password and the result path.
        input.setAutoInput(false);

        SetupParameters parameters = process.getParameters();
        input.addLineWithoutValue("\\instances\\sql-server\\" + parameters.getParameterValue("collector-server-machine-name",true));
        input.addLineWithoutValue(parameters.getParameterValue("instance-name",true));
        input.addLine("authentication", parameters.getParameterValue("sqlserver-authentication", true));
        String authentication = parameters.getParameterValue("sqlserver-authentication", true);
        // Under nt authentication the user and password lines are sent with no values; every other
        // authentication sends the stored user and encrypted password.
        if (authentication.equals("nt"))
        {
            input.addLineWithoutValue("user");
            input.addLineWithoutValue("password");
        }
        else
        {
            input.addLine("user", parameters.getParameterValue("sqlserver-i3-user", true));
            input.addLine("password", parameters.getParameterValue("sqlserver-i3-encrypted-password", true));
        }
        input.addLineWithoutValue("/products/i3fp/install/properties/result");
        ScriptCollection script = new ScriptCollection(getSetupProcess(), "sq-get-agents-data", input, process.getCollectorDbServer());
        script.setOldStdoutFormat(true, true);
        script.invoke();
        LinkedList<ScriptResult> scriptResults = script.getScriptResults();
        LinkedList<ScriptResult>results = scriptResults;
        // The path stays empty when no detect result matches, so the default then becomes an empty
        // string.
        String apiPath = "";
        for (ScriptResult result : results)
        {
            // Results of other kinds are skipped, because only detect results carry a name and
            // value pair.
            if (!(result instanceof ScriptResultDetect)) continue;
            String name = ((ScriptResultDetect) result).getDetectedName();
            String value = ((ScriptResultDetect) result).getDetectedValue();
            // Only the name suffix is compared, so any prefix before sqsym-api-path matches, and
            // the loop stops at the first match.
            if (name.endsWith("sqsym-api-path")) 
            {
                apiPath = value;
                break;
            }
        }
        return apiPath;
    }

    @Override
    protected boolean isEnabled() throws PssInternalException
    {
        SetupProcessAppTierSqlServer process = (SetupProcessAppTierSqlServer) getSetupProcess(); 
        if (process.isAppTierRemote()) return false;
        return true;
    }
}
