/*
 * Builds the package list for the Siebel component. It holds a single entry, the product's siebel
 * archive, chosen per OS flavor of the given server. Each call returns a new TransferredFiles.
 */
package com.sydalia.sqlserver.setup.components.files;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.core.files.TransferredFiles;
import com.sydalia.infra.setup.core.files.transferred.TransferredFileZipPerFlavor;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;

/**
 * PackagesSpecifier of the application tier package.
 */
public class PackagesSpecifierSqlServerSiebel extends PackagesSpecifier {
    /**
     * Default constructor.
     */
    public PackagesSpecifierSqlServerSiebel() {
    }

    @Override
    public TransferredFiles getFilesForInstallationComponent(SetupProcess process, DbServer server)
            throws PssInternalException {
        TransferredFiles files = new TransferredFiles();

        // Unlike the other specifiers, this list has no for-all or per-platform archive.
        files.addFile(new TransferredFileZipPerFlavor(server, RegisteredProductSqlServer.PRODUCT_CODE, "siebel"));

        return files;
    }
}
