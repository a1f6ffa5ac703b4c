/*
 * Plugs the .NET product into the setup framework by overriding the hooks a ProductSetupHandler
 * exposes. Only two hooks do work: getFilesHandler picks a packages specifier from a component's
 * installation type, and reportSetupProcesses lists the two setup processes the product offers.
 * The remaining hooks return null or have an empty body.
 */
package com.sydalia.dotnet.setup.components;

import com.sydalia.dotnet.setup.components.files.PackagesSpecifierDotNetForBa;
import com.sydalia.dotnet.setup.components.files.PackagesSpecifierDotNetForI3fp;
import com.sydalia.dotnet.setup.components.files.PackagesSpecifierDotNetForPw;
import com.sydalia.dotnet.setup.components.processes.SetupProcessAppTierDotNet;
import com.sydalia.dotnet.setup.components.processes.SetupProcessFocalDotNet;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcesses;
import com.sydalia.infra.setup.core.product.ProductSetupHandler;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.shared.exception.PssInternalException;

public class ProductSetupHandlerDotNet extends ProductSetupHandler {

    @Override
    public CollectionEntries getCollectionEntries(SetupProcess setupProcess) throws PssInternalException {
        return null;
    }

    @Override
    public ComponentsInstallations getComponents(SetupProcess setupProcess) throws PssInternalException {
        return null;
    }

    @Override
    public PackagesSpecifier getFilesHandler(ComponentInstallation componentInstallation) throws PssInternalException {
        // The checks run top to bottom using equals on the installation type object, so the first
        // matching constant decides which specifier is created, and a type matching none of the
        // three gets null.
        if (componentInstallation.getComponentInstallationType().equals(RegisteredProductInfrastructure.TYPE_BA)) {
            return new PackagesSpecifierDotNetForBa();
        } else if (componentInstallation.getComponentInstallationType().equals(RegisteredProductInfrastructure.TYPE_FOCAL)) {
            return new PackagesSpecifierDotNetForI3fp();
        } else if (componentInstallation.getComponentInstallationType().equals(RegisteredProductPw.TYPE_FOCAL)) {
            return new PackagesSpecifierDotNetForPw();
        }

        return null;
    }

    @Override
    public Installers getInstallers(SetupProcess setupProcess, ComponentInstallation componentInstallation) throws PssInternalException {
        return null;
    }

    @Override
    public SetupProcesses reportSetupProcesses() throws PssInternalException {
        // A new collection is built on every call, holding one fresh instance of the focal process
        // and one of the app-tier process.
        SetupProcesses setupProcesses = new SetupProcesses();

        setupProcesses.addSetupProcess(new SetupProcessFocalDotNet());
        setupProcesses.addSetupProcess(new SetupProcessAppTierDotNet());

        return setupProcesses;
    }

    /**
     * The body is empty, so no parameters or passwords are loaded for any process.
     */
    @Override
    public void loadParameters(SetupProcess setupProcess, LoadPasswords loadPasswords) throws PssInternalException {
    }
}
