/*
 * Lists the Siebel packages transferred for an installation component. The single method returns a
 * new TransferredFiles holding the siebel zip in each of the three variants: for all, per flavor
 * and per platform. All three come from the given packages server under the Oracle product code,
 * and the setup process argument is not read.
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

public class PackagesSpecifierOracleSiebel
        extends PackagesSpecifier
{
    /**
     * Each call builds its own list, so a caller may add to the result without affecting the list
     * from any other call.
     */
    public TransferredFiles getFilesForInstallationComponent(SetupProcess setupProcess, DbServer serverOfPackages) throws PssInternalException
    {
        TransferredFiles transferredFilesForInstallationComponent = new TransferredFiles();

        transferredFilesForInstallationComponent.addFile(new TransferredFileZipForAll(serverOfPackages, RegisteredProductOracle.PRODUCT_CODE, "siebel"));
        transferredFilesForInstallationComponent.addFile(new TransferredFileZipPerFlavor(serverOfPackages, RegisteredProductOracle.PRODUCT_CODE, "siebel"));
        transferredFilesForInstallationComponent.addFile(new TransferredFileZipPerPlatform(serverOfPackages, RegisteredProductOracle.PRODUCT_CODE, "siebel"));
        return transferredFilesForInstallationComponent;
    }
}
