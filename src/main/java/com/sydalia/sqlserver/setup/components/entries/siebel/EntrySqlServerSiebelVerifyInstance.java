/*
 * Runs the "sq-siebel-verify" script to verify a Siebel instance, but only in SQL Server
 * environments. Elsewhere invoke returns null and isMandatory returns false. The chosen instance
 * name is passed to the script as an extra input line.
 */
package com.sydalia.sqlserver.setup.components.entries.siebel;

import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.configuration.ProxyConfiguration;
import com.sydalia.siebel.setup.components.entries.EntrySiebelVerifyInstance;

import org.jdom.Element;

public class EntrySqlServerSiebelVerifyInstance extends EntrySiebelVerifyInstance
{

    public EntrySqlServerSiebelVerifyInstance(SetupProcess setupProcess) throws PssInternalException
    {
        super(setupProcess);

        addScope("instance-name");
        addScope("detected-proxy-id");
    }

    /**
     * Returns null outside SQL Server environments. isMandatory is false there as well.
     */
    @Override
    public Element invoke() throws PssInternalException
    {
        ProxyConfiguration proxyConfiguration = new ProxyConfiguration(getSetupProcess().getProxy());

        // The environment is checked on each call through a new ProxyConfiguration, so no earlier
        // result is reused.
        if (!proxyConfiguration.isSqlServerEnvironment())
        {
            return null; // Only runs on SQL Server environments
        }

        return super.invoke();
    }

    @Override
    protected boolean isMandatory() throws PssInternalException
    {
        // If the base entry does not require this step, the proxy is never consulted.
        if (!super.isMandatory())
        {
            return false;
        }

        ProxyConfiguration proxyConfiguration = new ProxyConfiguration(getSetupProcess().getProxy());
        return proxyConfiguration.isSqlServerEnvironment();
    }

    @Override
    protected String getServiceIdForScript()
    {
        // Tells the base entry which script to run for this verification.
        return "sq-siebel-verify";
    }

    @Override
    protected void setAdditionalInputLines(ScriptInput input) throws PssInternalException
    {
        // The script receives the instance-name parameter under the key "enterprise-name".
        input.addLine("enterprise-name", getParameters().getParameterValue("instance-name", true));
    }

    @Override
    protected boolean supportNewScriptStdoutFormat()
    {
        // Returning false tells the base entry that this script's output is not in the new stdout
        // format.
        return false;
    }

}
