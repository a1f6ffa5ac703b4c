/*
 * Builds the package list for the web agents component from the database server and setup process.
 * A fresh TransferredFiles is filled with the JRE file group and then with zip entries for the web
 * product code. The "agents" package is requested in all three forms that the constructed types
 * offer (for-all, per-flavor and per-platform), while "shared" gets only the for-all and
 * per-flavor forms. No state is kept between calls.
 */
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

public class PackagesSpecifierWebAgents extends PackagesSpecifier
{
    @Override
    public TransferredFiles getFilesForInstallationComponent(SetupProcess setupProcess,
                                                             DbServer dbServer) throws PssInternalException
    {
        // A new collection is made on every call, so callers can add to the result without
        // touching other installations.
        TransferredFiles transferredFiles = new TransferredFiles();
        // The JRE entries come as a group built from both the setup process and the database
        // server, hence addFiles rather than addFile.
        transferredFiles.addFiles(new JreFiles(setupProcess, dbServer));
        transferredFiles.addFile(new TransferredFileZipForAll(dbServer, RegisteredProductWeb.PRODUCT_CODE, "ivp"));
        transferredFiles.addFile(new TransferredFileZipForAll(dbServer, RegisteredProductWeb.PRODUCT_CODE, "resources"));
        transferredFiles.addFile(new TransferredFileZipForAll(dbServer, RegisteredProductWeb.PRODUCT_CODE, "agents"));
        // The same "agents" name appears again here and on the next line; each wrapper type yields
        // a separate entry, so dropping one of them drops that form of the package.
        transferredFiles.addFile(new TransferredFileZipPerFlavor(dbServer, RegisteredProductWeb.PRODUCT_CODE, "agents"));
        transferredFiles.addFile(new TransferredFileZipPerPlatform(dbServer, RegisteredProductWeb.PRODUCT_CODE, "agents"));
        // "shared" has no per-platform entry, unlike "agents" above.
        transferredFiles.addFile(new TransferredFileZipForAll(dbServer, RegisteredProductWeb.PRODUCT_CODE, "shared"));
        transferredFiles.addFile(new TransferredFileZipPerFlavor(dbServer, RegisteredProductWeb.PRODUCT_CODE, "shared"));

        return transferredFiles;
    }
}
