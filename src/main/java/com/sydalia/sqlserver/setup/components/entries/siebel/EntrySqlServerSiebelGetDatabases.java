package com.sydalia.sqlserver.setup.components.entries.siebel;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.parameters.Parameter;
import com.sydalia.infra.setup.core.collection.defaults.Defaults;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.infra.setup.core.types.mode.SetupModeEdit;
import com.sydalia.sqlserver.setup.components.types.TechnologyCodeSqlServer;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.configuration.ProxyConfiguration;
import com.sydalia.siebel.setup.components.entries.EntrySiebelGetDatabases;
import com.sydalia.siebel.setup.components.processes.SetupProcessAppTierSiebel;

import org.jdom.Element;

public class EntrySqlServerSiebelGetDatabases extends EntrySiebelGetDatabases
{

    /**
     * Narrows the generic Siebel database list to SQL Server instances and shows each one as "instance
     * (server)".
     */
    public EntrySqlServerSiebelGetDatabases(SetupProcess setupProcess) throws PssInternalException
    {
        super(setupProcess);

        addScope("detected-proxy-id");
    }

    /**
     * Returns null outside SQL Server environments, and isMandatory turns false there too, so the step
     * is neither run nor required.
     */
    @Override
    public Element invoke() throws PssInternalException
    {
        ProxyConfiguration proxyConfiguration = new ProxyConfiguration(getSetupProcess().getProxy());

        if (!proxyConfiguration.isSqlServerEnvironment())
        {
            return null; // Only runs on SQL Server environments
        }

        return super.invoke();
    }

    @Override
    protected boolean isMandatory() throws PssInternalException
    {
        if (!super.isMandatory())
        {
            return false;
        }

        ProxyConfiguration proxyConfiguration = new ProxyConfiguration(getSetupProcess().getProxy());
        return proxyConfiguration.isSqlServerEnvironment();
    }

    @Override
    protected TechnologyCode getDatabasesTechnology()
    {
        return new TechnologyCodeSqlServer();
    }

    /**
     * Rewrites the instance-name cell of each listed row, e.g. "ORCL" on server "dbhost1" becomes
     * "ORCL (dbhost1)". EntrySqlServerSiebelGetSystemDetails.setInstanceServerDetails splits this
     * text back into its two parts, so both formats must stay identical.
     */
    @Override
    protected void setDatabaseAdditionalDetails(Element row, DbInstance siebelDatabase) throws PssInternalException
    {
        Element databaseInstanceNameElement = row
                .getChild(SetupProcessAppTierSiebel.PARAMETER_SIEBEL_DATABASE_INSTANCE_NAME);

        // Set: instance name (server name)
        String datasbaseInstanceName = databaseInstanceNameElement.getText();
        String datasbaseServerName = siebelDatabase.getServer().getName();
        databaseInstanceNameElement.setText(datasbaseInstanceName + " (" + datasbaseServerName + ")");
    }

    /**
     * In edit mode - we set the default value as "instance name (server name)",
     * matching the format of the listed databases
     */
    @Override
    protected void handleDefaults() throws PssInternalException
    {
        super.handleDefaults();

        if (getSetupProcess().getMode().equals(new SetupModeEdit()))
        {
            Defaults defaults = getDefaults();

            String databaseServerName = defaults
                    .getParameterValue(SetupProcessAppTierSiebel.PARAMETER_SIEBEL_DATABASE_SERVER_NAME);
            String databaseInstanceName = defaults
                    .getParameterValue(SetupProcessAppTierSiebel.PARAMETER_SIEBEL_DATABASE_INSTANCE_NAME);

            // Built the same way as the listed rows, so an existing edit-mode value matches one of
            // them.
            defaults.setDefaultValue(new Parameter(SetupProcessAppTierSiebel.PARAMETER_SIEBEL_DATABASE_INSTANCE_NAME,
                    databaseInstanceName + " (" + databaseServerName + ")"), true);
        }
    }

}
