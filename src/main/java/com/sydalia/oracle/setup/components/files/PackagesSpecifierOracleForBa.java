/*
 * Lists the two ba packages transferred for this installation component, one zip for all and one
 * per flavor, both keyed by the packages server and the Oracle product code. A subclass in the
 * same package appends to this list instead of building its own, so the returned object must be
 * freshly created and open to further additions on every call.
 */
package com.sydalia.oracle.setup.components.files;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.core.files.TransferredFiles;
import com.sydalia.infra.setup.core.files.transferred.TransferredFileZipForAll;
import com.sydalia.infra.setup.core.files.transferred.TransferredFileZipPerFlavor;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.exception.PssInternalException;

public class PackagesSpecifierOracleForBa
        extends PackagesSpecifier
{
    public TransferredFiles getFilesForInstallationComponent(SetupProcess setupProcess, DbServer serverOfPackages) throws PssInternalException
    {
        TransferredFiles transferredFilesForInstallationComponent = new TransferredFiles();

        transferredFilesForInstallationComponent.addFile(new TransferredFileZipForAll(serverOfPackages, RegisteredProductOracle.PRODUCT_CODE, "ba"));
        transferredFilesForInstallationComponent.addFile(new TransferredFileZipPerFlavor(serverOfPackages, RegisteredProductOracle.PRODUCT_CODE, "ba"));
        return transferredFilesForInstallationComponent;
    }
}
