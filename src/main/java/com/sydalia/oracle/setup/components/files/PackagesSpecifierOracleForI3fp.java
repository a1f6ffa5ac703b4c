/*
 * Extends the ba package list with two more zips for all, i3fp and ini. It takes the list the
 * parent class builds and appends to it, so the parent's ba entries always come first in the
 * result, followed by i3fp and then ini.
 */
package com.sydalia.oracle.setup.components.files;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.files.TransferredFiles;
import com.sydalia.infra.setup.core.files.transferred.TransferredFileZipForAll;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.exception.PssInternalException;

public class PackagesSpecifierOracleForI3fp
        extends PackagesSpecifierOracleForBa
{
    public TransferredFiles getFilesForInstallationComponent(SetupProcess setupProcess, DbServer serverOfPackages) throws PssInternalException
    {
        // The parent builds a new list on each call, so these appends cannot leak into the result
        // of another call.
        TransferredFiles transferredFilesForInstallationComponent = super.getFilesForInstallationComponent(setupProcess, serverOfPackages);
        transferredFilesForInstallationComponent.addFile(new TransferredFileZipForAll(serverOfPackages, RegisteredProductOracle.PRODUCT_CODE, "i3fp"));
        transferredFilesForInstallationComponent.addFile(new TransferredFileZipForAll(serverOfPackages, RegisteredProductOracle.PRODUCT_CODE, "ini"));
        return transferredFilesForInstallationComponent;
    }
}
