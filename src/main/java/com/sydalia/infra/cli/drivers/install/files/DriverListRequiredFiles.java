package com.sydalia.infra.cli.drivers.install.files;

import com.sydalia.infra.cli.drivers.general.DriverRunThroughMainLocally;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.files.TransferredFiles;
import com.sydalia.infra.setup.core.files.distribution.DistributionSource;
import com.sydalia.infra.setup.core.files.transferred.TransferredFile;
import com.sydalia.infra.setup.core.process.SetupProcessDummy;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.File;

import org.jdom.Element;

/**
 * Lists, as XML, all the files required for a given product installation on a server.
 * <br/>If the distribution source has the file, its path is listed, otherwise the path in the installer folder.
 * Partial staging files of each required file are listed as well.
 */
public abstract class DriverListRequiredFiles extends DriverRunThroughMainLocally
{
    @Override
    protected void addValidArguments() throws PssInternalException
    {
        getArguments().addValidArgument("output-file");
    }

    protected void produceList(DbServer server, ProductCode productCode,
                               InstallationCode installationCode, String subCode) throws PssInternalException
    {
        // get a list of the required files for this installation
        TransferredFiles filesListOnHost = getFilesForServer(server, productCode, installationCode, subCode, false);
        DistributionSource source = DistributionSource.getInstance();
        Element topElement = new Element("files");
        // use the file found in the distribution source if one exists, otherwise the installer folder path
        for (TransferredFile transferredFile : filesListOnHost.getList())
        {
            // Looks the file up in the distribution source through the server's proxy; null means
            // the source lacks it, and the installer folder path is used instead.
            File prioritizedFile = source.getFile(server.getProxy(), transferredFile.getFileName(), null, false);
            String fileName;
            if (prioritizedFile == null)
            {
                // The installer folder and file name are joined by plain concatenation, with no
                // separator added here.
                fileName = source.getFolderInstaller() + transferredFile.getFileName();
            }
            else
            {
                fileName = prioritizedFile.getPath();
            }
            addFile(topElement, fileName);
            // add the partial staging files of this file as well
            for (File partialFile : source.getPartialStaging(server.getProxy(), transferredFile.getFileName()))
            {
                addFile(topElement, partialFile.getPath());
            }
        }
        // The XML is written only after every file has been added, so an exception inside the loop
        // writes no output.
        new XmlPrinter(topElement).print(getOutputFile("files"));
    }

    private void addFile(Element topElement, String path) throws PssInternalException
    {
        // Every path is brought to standard form before being written, so both branches of the
        // lookup give paths in the same form.
        path = new EnhancedFile(path).getStandardName(false, false);
        topElement.addContent(new Element("file").setText(path));
    }

    @Override
    protected Permission getRequiredPermission() throws PssInternalException
    {
        // Listing required files needs the install administration permission in every subclass.
        return UserPermissionsManager.ADMINISTRATE_INSTALL;
    }

    /**
     * Builds the required file list for a product installation on the given server without running
     * a real setup. This class always passes packagesAsZip as false.
     */
    public static TransferredFiles getFilesForServer(DbServer server, ProductCode productCode,
                                                     InstallationCode installationCode, String subCode,
                                                     boolean packagesAsZip) throws PssInternalException
    {
        RegisteredProducts products = RegisteredProducts.getInstance();
        // need to get the type for this specific product so we can get the files for the type
        ComponentInstallationType type =
                products.getTypes().getType(productCode, installationCode, true);
        DbProxy dbProxy = server.getProxy();
        // create our own dummy setup process
        SetupProcessDummy setupProcess = new SetupProcessDummy(null);
        // we must set the following parameters in the setup process dummy
        setupProcess.getParameters().setParameter("detected-proxy-id", dbProxy.getId());
        // Both parameters must be set before getTransferredFiles is called below.
        setupProcess.getParameters().setParameter("packages-as-zip", packagesAsZip);
        // we can then create our component installation object with our type and server
        ComponentInstallation componentInstallation = new ComponentInstallation(type, server);
        // finally we can get all of the transferred files for this type and server
        return componentInstallation.getTransferredFiles(setupProcess, subCode);
    }
}
