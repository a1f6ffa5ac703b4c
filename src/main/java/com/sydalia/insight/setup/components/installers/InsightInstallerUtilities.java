/*
 * Helper used by the insight uninstallers. It appends, under the key
 * amount_of_agents_left_on_server, the number of agents remaining for the given installation,
 * delegating to the generic InstallerUtilities with both boolean options set to true.
 */
package com.sydalia.insight.setup.components.installers;

import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerUtilities;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.shared.exception.PssInternalException;

public class InsightInstallerUtilities
{
    public void addAmountOfAgents(ScriptInput scriptInput, ComponentInstallation componentInstallation) throws PssInternalException
    {
        new InstallerUtilities().addAmountOfAgents(scriptInput, "amount_of_agents_left_on_server", componentInstallation,true,true);
    }
}
