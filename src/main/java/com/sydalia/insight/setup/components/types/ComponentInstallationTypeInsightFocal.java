/*
 * Defines the Insight focal point component type under the Insight product code. When the
 * component is added, registryAdd copies three default XML files into the registry: a JDBC
 * connection pool definition and the focalpoint and oa_servlet settings under
 * /registry/products/insight. getFilesHandler supplies the package specifier for the component's
 * files, and getInstallers returns the installers that set it up.
 */
package com.sydalia.insight.setup.components.types;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.components.installers.focal.InstallerFocalInformer;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeFocal;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.installers.predefined.AgentControlFramework;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.registry.RegistryDefaultFile;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.insight.setup.components.files.PackagesSpecifierInsightFocal;
import com.sydalia.insight.setup.components.installers.focals.InstallerInsightFocal;
import com.sydalia.shared.exception.PssInternalException;

import java.io.File;

public class ComponentInstallationTypeInsightFocal extends ComponentInstallationTypeFocal {

    public ComponentInstallationTypeInsightFocal() {
        super(RegisteredProductInsight.PRODUCT_CODE);
    }

    @Override
    public void registryAdd(SetupProcess setupProcess, DbServer server) throws PssInternalException {
        // Writes the IS.xml default from the isfocalpoint folder into the IS JDBC pool path. No
        // directory is created for this path here.
        new RegistryDefaultFile("isfocalpoint" + File.separator + "IS.xml").setToRegistry("registry/connection-pools/jdbc/pools/IS", setupProcess.getProxy());

        String parentPath = "/registry/products/insight/focalpoint";
        // The target directory is created before the focalpoint.xml default is written into it,
        // and the same is done for oa_servlet below. The server argument is not used.
        RegistryWrapper.createDir(parentPath, setupProcess);
        new RegistryDefaultFile("isfocalpoint" + File.separator + "focalpoint.xml").setToRegistry(parentPath, setupProcess.getProxy());

        parentPath = "/registry/products/insight/oa_servlet";
        RegistryWrapper.createDir(parentPath, setupProcess);
        new RegistryDefaultFile("isfocalpoint" + File.separator + "oa_servlet.xml").setToRegistry(parentPath, setupProcess.getProxy());
    }

    @Override
    public void registryRemove(SetupProcess setupProcess, DbServer server) throws PssInternalException {
    }

    @Override
    public PackagesSpecifier getFilesHandler() throws PssInternalException {
        return new PackagesSpecifierInsightFocal();
    }

    @Override
    public Installers getInstallers(SetupProcess setupProcess, ComponentInstallation componentInstallation) throws PssInternalException {
        // Adds three installers in this order: the Insight focal installer, then the focal
        // informer, then the agent control framework.
        Installers installers = new Installers();

        installers.addInstaller(new InstallerInsightFocal(setupProcess, componentInstallation));
        installers.addInstaller(new InstallerFocalInformer(setupProcess, componentInstallation));
        installers.addInstaller(new AgentControlFramework(setupProcess, componentInstallation));

        return installers;
    }

}
