/*
 * Controls an agent like AgentControl, but skips starting it on install when SchemaInstallScript
 * reports manual schema mode for this process and its proxy. Edit, uninstall, priority and time
 * estimates are inherited unchanged.
 */
package com.sydalia.infra.setup.core.installers.predefined;

import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.pw.setup.components.utils.SchemaInstallScript;
import com.sydalia.shared.exception.PssInternalException;

public class AgentControlFramework extends AgentControl
{

    private boolean m_manualSchemaMode;

    public AgentControlFramework(SetupProcess process,
            ComponentInstallation installation) throws PssInternalException
    {
        super(process, installation);
        // Read once, after the parent constructor has already decided m_enabled and built the
        // agent.
        m_manualSchemaMode = SchemaInstallScript.isManualSchemaMode(process, process.getProxy());
    }

    @Override
    protected void doInstall() throws PssInternalException
    {
        if (!m_manualSchemaMode)
        {
            super.doInstall();
        }
    }

}
