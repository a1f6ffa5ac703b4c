package com.sydalia.web.setup.components.files;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.core.files.TransferredFiles;
import com.sydalia.infra.setup.core.files.transferred.TransferredFileZipForAll;
import com.sydalia.infra.setup.core.files.transferred.TransferredFileZipPerFlavor;
import com.sydalia.infra.setup.core.files.transferred.TransferredFileZipPerPlatform;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.os.types.OsTypeS390;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.web.setup.components.RegisteredProductWeb;

public class PackagesSpecifierWebForBa extends PackagesSpecifier
{
    @Override
    public TransferredFiles getFilesForInstallationComponent(SetupProcess setupProcess,
                                                             DbServer dbServer) throws PssInternalException
    {
        TransferredFiles transferredFiles = new TransferredFiles();
        transferredFiles.addFile(new TransferredFileZipForAll(dbServer, RegisteredProductWeb.PRODUCT_CODE, "ba"));
        transferredFiles.addFile(new TransferredFileZipPerFlavor(dbServer, RegisteredProductWeb.PRODUCT_CODE, "ba"));

        // The test uses equals against a new OsTypeS390 instance, so it matches only if the OS
        // type's equals compares by value rather than by identity.
        if (!dbServer.getOsType().equals(new OsTypeS390()))
        {
            transferredFiles.addFile(new TransferredFileZipPerPlatform(dbServer, RegisteredProductWeb.PRODUCT_CODE, "ba"));
        }

        return transferredFiles;
    }
}
