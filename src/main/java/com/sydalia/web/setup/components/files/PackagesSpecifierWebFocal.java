package com.sydalia.web.setup.components.files;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.files.JreFiles;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.core.files.TransferredFiles;
import com.sydalia.infra.setup.core.files.transferred.TransferredFileZipForAll;
import com.sydalia.infra.setup.core.files.transferred.TransferredFileZipPerFlavor;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.pw.setup.components.utils.TransferredFileDdml;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.web.setup.components.RegisteredProductWeb;

public class PackagesSpecifierWebFocal extends PackagesSpecifier
{
    @Override
    public TransferredFiles getFilesForInstallationComponent(SetupProcess setupProcess,
                                                             DbServer dbServer) throws PssInternalException
    {
        TransferredFiles transferredFiles = new TransferredFiles();
        transferredFiles.addFiles(new JreFiles(setupProcess, dbServer));                                                                           //JRE
        // TransferredFileDdml comes from the pw setup utilities package, not the web one, and
        // receives the setup process instead of dbServer.
        transferredFiles.addFile(new TransferredFileDdml(setupProcess, RegisteredProductWeb.PRODUCT_CODE));     //DDML

        transferredFiles.addFile(new TransferredFileZipForAll(dbServer, RegisteredProductWeb.PRODUCT_CODE, "ivp"));
        transferredFiles.addFile(new TransferredFileZipForAll(dbServer, RegisteredProductWeb.PRODUCT_CODE, "resources"));
        // "fp_shared" is for-all only, while "fp" on the following line is per-flavor only.
        transferredFiles.addFile(new TransferredFileZipForAll(dbServer, RegisteredProductWeb.PRODUCT_CODE, "fp_shared"));
        transferredFiles.addFile(new TransferredFileZipPerFlavor(dbServer, RegisteredProductWeb.PRODUCT_CODE, "fp"));     //Component

        transferredFiles.addFile(new TransferredFileZipForAll(dbServer, RegisteredProductWeb.PRODUCT_CODE, "shared"));
        transferredFiles.addFile(new TransferredFileZipPerFlavor(dbServer, RegisteredProductWeb.PRODUCT_CODE, "shared"));

        return transferredFiles;
    }
}
