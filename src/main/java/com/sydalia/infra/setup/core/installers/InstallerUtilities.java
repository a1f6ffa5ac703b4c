/*
 * Writes into a script input, under the given line name, how many agents the component's server
 * holds. With includeFocal the count runs over installations of the component's product, leaving
 * out focal ones; otherwise it counts the server's instances of one technology, taken from the
 * instance for per-instance components and from the product otherwise. operatorEquals subtracts
 * one, and the result is clamped at zero.
 */
package com.sydalia.infra.setup.core.installers;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstallations;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.ComponentInstallationPerInstance;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.shared.exception.PssInternalException;

public class InstallerUtilities
{
    public void addAmountOfAgents(ScriptInput scriptInput, String lineName, ComponentInstallation componentInstallation,
            boolean operatorEquals, boolean includeFocal) throws PssInternalException
    {
        TechnologyCode technologyCode;
        if (includeFocal)
        {
            // A null technology selects the installation-based count below.
            technologyCode = null;
        }
        else if (componentInstallation instanceof ComponentInstallationPerInstance)
        {
            ComponentInstallationPerInstance componentPerInstance = (ComponentInstallationPerInstance) componentInstallation;
            technologyCode = componentPerInstance.getInstanceTechnology();
        }
        else
        {
            technologyCode = componentInstallation.getComponentInstallationType().getProductCode().getTechnologyCode();
        }

        int amountOfAgents = 0;
        if (technologyCode != null)
        {
            amountOfAgents = DbInstances.loadByServer(componentInstallation.getServer(), false)
                    .filterByTechnology(technologyCode).size();
        }
        else
        {
            for (DbInstallation dbInstallation : DbInstallations.loadByServer(componentInstallation.getServer(), false)
                    .filterByProduct(componentInstallation.getComponentInstallationType().getProductCode()))
            {
                // focal installations are not counted as agents
                if (!dbInstallation.getType().getInstallationCode().equals(InstallationCode.FOCAL))
                {
                    amountOfAgents++;
                }
            }
        }

        if (operatorEquals)
        {
            // Example: 3 matching instances with operatorEquals gives 2; 0 matching gives -1,
            // which is then clamped to 0.
            amountOfAgents--;
        }

        if (amountOfAgents < 0)
        {
            amountOfAgents = 0;
        }

        scriptInput.addLine(lineName, amountOfAgents);
    }
}
