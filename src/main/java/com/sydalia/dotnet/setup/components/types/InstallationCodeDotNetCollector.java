/*
 * Installation code "DNCOL" for the .NET collector. It maps to the .NET technology and reports
 * that it is always tied to an instance.
 */
package com.sydalia.dotnet.setup.components.types;

import com.sydalia.dotnet.setup.components.RegisteredProductDotNet;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Installation code "DNCOL" of the .NET collector, always tied to its instance.
 */
public class InstallationCodeDotNetCollector extends InstallationCode
{
    public InstallationCodeDotNetCollector()
    {
        super("DNCOL");
    }

    @Override
    public TechnologyCode getTechnologyCode() throws PssInternalException
    {
        // Returns the shared .NET technology constant defined on RegisteredProductDotNet.
        return RegisteredProductDotNet.TECHNOLOGY_DOTNET;
    }

    @Override
    public boolean isAlwaysConnectedToInstance()
    {
        // This is a fixed true that does not depend on any state.
        return true;
    }
}
