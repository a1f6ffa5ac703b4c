package com.sydalia.web.setup.components.files;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.files.TransferredFiles;
import com.sydalia.infra.setup.core.files.transferred.TransferredFileZipForAll;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.web.setup.components.RegisteredProductWeb;

public class PackagesSpecifierWebForI3fp extends PackagesSpecifierWebForBa
{
    @Override
    public TransferredFiles getFilesForInstallationComponent(SetupProcess setupProcess,
                                                             DbServer dbServer) throws PssInternalException
    {
        // Starting from the parent's collection means any change to the "ba" entries or the S390
        // condition also changes this list.
        TransferredFiles transferredFiles = super.getFilesForInstallationComponent(setupProcess, dbServer);
        transferredFiles.addFile(new TransferredFileZipForAll(dbServer, RegisteredProductWeb.PRODUCT_CODE, "i3fp"));
        transferredFiles.addFile(new TransferredFileZipForAll(dbServer, RegisteredProductWeb.PRODUCT_CODE, "ini"));

        return transferredFiles;
    }
}
