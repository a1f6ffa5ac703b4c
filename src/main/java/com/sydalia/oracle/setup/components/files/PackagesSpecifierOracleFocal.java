/*
 * Lists the packages transferred for an installation component of this product variant. The single
 * method builds a new TransferredFiles and fills it in a fixed order. Unlike the zip-only lists of
 * the other specifiers, it also adds a JRE file set and a TransferredFileDdml entry. Both of these
 * are built from the setup process, so this list can vary with the running process and not only
 * with the packages server.
 */
package com.sydalia.oracle.setup.components.files;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.files.JreFiles;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.core.files.TransferredFiles;
import com.sydalia.infra.setup.core.files.transferred.TransferredFileZipForAll;
import com.sydalia.infra.setup.core.files.transferred.TransferredFileZipPerFlavor;
import com.sydalia.infra.setup.core.files.transferred.TransferredFileZipPerPlatform;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.pw.setup.components.utils.TransferredFileDdml;
import com.sydalia.shared.exception.PssInternalException;

public class PackagesSpecifierOracleFocal
        extends PackagesSpecifier
{
    /**
     * The JRE files come first, then the DDML entry, then the zip entries. The zips are resources,
     * fp for all and per flavor, smartune, nls per platform, tuner in all three variants, and
     * finally i4o per flavor.
     */
    public TransferredFiles getFilesForInstallationComponent(SetupProcess setupProcess, DbServer serverOfPackages) throws PssInternalException
    {
        TransferredFiles transferredFilesForInstallationComponent = new TransferredFiles();

        // JreFiles goes in through addFiles, the bulk variant, whereas every other entry is added
        // singly with addFile.
        transferredFilesForInstallationComponent.addFiles(new JreFiles(setupProcess, serverOfPackages));
        transferredFilesForInstallationComponent.addFile(new TransferredFileDdml(setupProcess, RegisteredProductOracle.PRODUCT_CODE));
        transferredFilesForInstallationComponent.addFile(new TransferredFileZipForAll(serverOfPackages, RegisteredProductOracle.PRODUCT_CODE, "resources"));
        transferredFilesForInstallationComponent.addFile(new TransferredFileZipForAll(serverOfPackages, RegisteredProductOracle.PRODUCT_CODE, "fp"));
        transferredFilesForInstallationComponent.addFile(new TransferredFileZipPerFlavor(serverOfPackages, RegisteredProductOracle.PRODUCT_CODE, "fp"));
        transferredFilesForInstallationComponent.addFile(new TransferredFileZipForAll(serverOfPackages, RegisteredProductOracle.PRODUCT_CODE, "smartune"));
        transferredFilesForInstallationComponent.addFile(new TransferredFileZipPerPlatform(serverOfPackages, RegisteredProductOracle.PRODUCT_CODE, "nls"));
        transferredFilesForInstallationComponent.addFile(new TransferredFileZipForAll(serverOfPackages, RegisteredProductOracle.PRODUCT_CODE, "tuner"));
        transferredFilesForInstallationComponent.addFile(new TransferredFileZipPerFlavor(serverOfPackages, RegisteredProductOracle.PRODUCT_CODE, "tuner"));
        transferredFilesForInstallationComponent.addFile(new TransferredFileZipPerPlatform(serverOfPackages, RegisteredProductOracle.PRODUCT_CODE, "tuner"));
        transferredFilesForInstallationComponent.addFile(new TransferredFileZipPerFlavor(serverOfPackages, RegisteredProductOracle.PRODUCT_CODE, "i4o"));
        return transferredFilesForInstallationComponent;
    }
}
