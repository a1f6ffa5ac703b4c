package com.sydalia.web.setup.components.files;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.files.JreFiles;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.core.files.TransferredFiles;
import com.sydalia.infra.setup.core.files.transferred.TransferredFileZipForAll;
import com.sydalia.infra.setup.core.files.transferred.TransferredFileZipPerFlavor;
import com.sydalia.infra.setup.core.files.transferred.TransferredFileZipPerPlatform;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.web.setup.components.RegisteredProductWeb;

public class PackagesSpecifierWebCollector extends PackagesSpecifier
{
    @Override
    public TransferredFiles getFilesForInstallationComponent(SetupProcess setupProcess,
                                                             DbServer dbServer) throws PssInternalException
    {
        TransferredFiles transferredFiles = new TransferredFiles();
        transferredFiles.addFiles(new JreFiles(setupProcess, dbServer));                                                                           //JRE
        transferredFiles.addFile(new TransferredFileZipForAll(dbServer, RegisteredProductWeb.PRODUCT_CODE, "ivp"));
        transferredFiles.addFile(new TransferredFileZipForAll(dbServer, RegisteredProductWeb.PRODUCT_CODE, "resources"));
        // Only the per-flavor form of "collector" is added; there is no for-all or per-platform
        // "collector" entry.
        transferredFiles.addFile(new TransferredFileZipPerFlavor(dbServer, RegisteredProductWeb.PRODUCT_CODE, "collector"));     //Component
        transferredFiles.addFile(new TransferredFileZipForAll(dbServer, RegisteredProductWeb.PRODUCT_CODE, "shared"));
        transferredFiles.addFile(new TransferredFileZipPerFlavor(dbServer, RegisteredProductWeb.PRODUCT_CODE, "shared"));
        // The per-platform "agents" zip is added even though this is the collector list, so the
        // collector receives the same per-platform agents package as the agents component.
        transferredFiles.addFile(new TransferredFileZipPerPlatform(dbServer, RegisteredProductWeb.PRODUCT_CODE, "agents"));

        return transferredFiles;
    }
}
