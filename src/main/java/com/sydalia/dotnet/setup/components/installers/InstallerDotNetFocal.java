/*
 * Installs the .NET focal component by reusing the standard focal installer unchanged, passing it
 * only the .NET focal component type.
 */
package com.sydalia.dotnet.setup.components.installers;

import com.sydalia.dotnet.setup.components.RegisteredProductDotNet;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.predefined.InstallerFocalStandard;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class InstallerDotNetFocal extends InstallerFocalStandard
{
    public InstallerDotNetFocal(SetupProcess setupProcess, ComponentInstallation componentInstallation) throws PssInternalException
    {
        super(RegisteredProductDotNet.TYPE_FOCAL, setupProcess, componentInstallation);
    }
}
