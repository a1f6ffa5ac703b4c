/*
 * Setup handler for the J2EE product. It maps a component installation type to the package
 * specifier that lists that component's files. It adds InstallerJ2eeOa only for a
 * SetupProcessAppTierOa process paired with an Insight OA component type. It reports the focal and
 * app-tier J2EE setup processes. It returns no collection entries or components and loads no
 * parameters.
 */
package com.sydalia.j2ee.setup.components;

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
import com.sydalia.insight.setup.components.types.ComponentInstallationTypeInsightOa;
import com.sydalia.j2ee.setup.components.files.PackagesSpecifierJ2eeForBa;
import com.sydalia.j2ee.setup.components.files.PackagesSpecifierJ2eeForI3fp;
import com.sydalia.j2ee.setup.components.files.PackagesSpecifierJ2eeForPwfp;
import com.sydalia.j2ee.setup.components.installers.InstallerJ2eeOa;
import com.sydalia.j2ee.setup.components.processes.SetupProcessAppTierJ2ee;
import com.sydalia.j2ee.setup.components.processes.SetupProcessFocalJ2ee;
import com.sydalia.oracle.setup.components.processes.SetupProcessAppTierOa;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.shared.exception.PssInternalException;

/**
 * <p> Title: ProductSetupHandlerJ2ee</p>
 */
public class ProductSetupHandlerJ2ee extends ProductSetupHandler
{

    public ProductSetupHandlerJ2ee()
    {

    }

    @Override
    public CollectionEntries getCollectionEntries(SetupProcess process)
        throws PssInternalException
    {
        return null;
    }

    @Override
    public ComponentsInstallations getComponents(SetupProcess process)
        throws PssInternalException
    {
        return null;
    }

    @Override
    public PackagesSpecifier getFilesHandler(ComponentInstallation componentInstallation)
        throws PssInternalException
    {
        // Types are compared with equals in this order: the infrastructure BA type, the
        // infrastructure focal type, then the PW focal type. The first match picks the specifier.
        if(componentInstallation.getComponentInstallationType().equals(RegisteredProductInfrastructure.TYPE_BA))
        {
            return new PackagesSpecifierJ2eeForBa();
        }
        else if(componentInstallation.getComponentInstallationType().equals(RegisteredProductInfrastructure.TYPE_FOCAL))
        {
            return new PackagesSpecifierJ2eeForI3fp();
        }
        else if(componentInstallation.getComponentInstallationType().equals(RegisteredProductPw.TYPE_FOCAL))
        {
            return new PackagesSpecifierJ2eeForPwfp();
        }
        
        // Any other installation type yields null, so callers must handle a missing specifier.
        return null;
    }

    @Override
    public Installers getInstallers(SetupProcess process, 
                                    ComponentInstallation componentInstallation)
        throws PssInternalException
    {
        // A new list is returned on every call and is never null, though it may be empty.
        Installers retVal = new Installers();
        
        // Both checks must hold. For example, a SetupProcessAppTierOa process with a component
        // type that is not ComponentInstallationTypeInsightOa gets an empty list.
        if (process instanceof SetupProcessAppTierOa &&
                componentInstallation.getComponentInstallationType() instanceof ComponentInstallationTypeInsightOa)
        {
            retVal.addInstaller(new InstallerJ2eeOa(process,
                    componentInstallation));
        }
        
        return retVal;
    }

    @Override
    public void loadParameters(SetupProcess process, 
                               LoadPasswords loadPasswords)
        throws PssInternalException
    {
        
    }

    @Override
    public SetupProcesses reportSetupProcesses()
        throws PssInternalException
    {
        // The focal process is added before the app-tier process, and callers receive the list in
        // that order.
        SetupProcesses retVal = new SetupProcesses();
        retVal.addSetupProcess(new SetupProcessFocalJ2ee());
        retVal.addSetupProcess(new SetupProcessAppTierJ2ee());
        return retVal;
    }

}
