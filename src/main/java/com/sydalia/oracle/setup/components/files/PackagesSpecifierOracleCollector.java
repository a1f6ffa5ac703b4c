/*
 * Builds the list of packages to transfer for an installation component. The single method returns
 * a new TransferredFiles filled with zip entries, and each entry is keyed by the packages server
 * passed in, the Oracle product code and a package name. No state is kept between calls, so every
 * call yields a fresh list. The setup process argument is not read.
 */
package com.sydalia.oracle.setup.components.files;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.core.files.TransferredFiles;
import com.sydalia.infra.setup.core.files.transferred.TransferredFileZipForAll;
import com.sydalia.infra.setup.core.files.transferred.TransferredFileZipPerFlavor;
import com.sydalia.infra.setup.core.files.transferred.TransferredFileZipPerPlatform;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.exception.PssInternalException;

public class PackagesSpecifierOracleCollector
        extends PackagesSpecifier
{
    /**
     * Adds six entries in a fixed order: resources and collector as TransferredFileZipForAll, then
     * collector again per flavor and per platform, then nls per platform and i4o per flavor. The
     * name collector appears three times, each time with a different zip class.
     */
    public TransferredFiles getFilesForInstallationComponent(SetupProcess setupProcess, DbServer serverOfPackages) throws PssInternalException
    {
        TransferredFiles transferredFilesForInstallationComponent = new TransferredFiles();
        transferredFilesForInstallationComponent.addFile(new TransferredFileZipForAll(serverOfPackages, RegisteredProductOracle.PRODUCT_CODE, "resources"));
        transferredFilesForInstallationComponent.addFile(new TransferredFileZipForAll(serverOfPackages, RegisteredProductOracle.PRODUCT_CODE, "collector"));
        transferredFilesForInstallationComponent.addFile(new TransferredFileZipPerFlavor(serverOfPackages, RegisteredProductOracle.PRODUCT_CODE, "collector"));
        transferredFilesForInstallationComponent.addFile(new TransferredFileZipPerPlatform(serverOfPackages, RegisteredProductOracle.PRODUCT_CODE, "collector"));
        transferredFilesForInstallationComponent.addFile(new TransferredFileZipPerPlatform(serverOfPackages, RegisteredProductOracle.PRODUCT_CODE, "nls"));
        transferredFilesForInstallationComponent.addFile(new TransferredFileZipPerFlavor(serverOfPackages, RegisteredProductOracle.PRODUCT_CODE, "i4o"));
        return transferredFilesForInstallationComponent;
    }
}
