/*
 * Builds the package list for the BA component. Every server gets the product's for-all ba
 * archive, and Windows-flavored servers also get the per-flavor ba archive.
 * PackagesSpecifierSqlServerForI3fp reuses this list.
 */
package com.sydalia.sqlserver.setup.components.files;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.core.files.TransferredFiles;
import com.sydalia.infra.setup.core.files.transferred.TransferredFileZipForAll;
import com.sydalia.infra.setup.core.files.transferred.TransferredFileZipPerFlavor;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavorWindows;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;

/**
 * PackagesSpecifier of the application tier package.
 */
public class PackagesSpecifierSqlServerForBa extends PackagesSpecifier {
    /**
     * Default constructor.
     */
    public PackagesSpecifierSqlServerForBa() {
    }

    @Override
    public TransferredFiles getFilesForInstallationComponent(SetupProcess process, DbServer server)
            throws PssInternalException {
        TransferredFiles files = new TransferredFiles();

        files.addFile(new TransferredFileZipForAll(server, RegisteredProductSqlServer.PRODUCT_CODE, "ba"));
        // The flavor is compared with a new OsFlavorWindows instance, so that class's equals
        // decides; a server or flavor that is null throws NullPointerException here.
        if (server.getOsFlavor().equals(new OsFlavorWindows())) {
            files.addFile(new TransferredFileZipPerFlavor(server, RegisteredProductSqlServer.PRODUCT_CODE, "ba"));
        }

        return files;
    }
}
