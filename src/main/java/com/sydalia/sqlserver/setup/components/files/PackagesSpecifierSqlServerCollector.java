/*
 * Lists the packages sent to a server for the SQL Server collector component. Each call returns a
 * new TransferredFiles. It holds the product-wide resources archive and then the shared and
 * collector archives, all keyed by the product code.
 */
package com.sydalia.sqlserver.setup.components.files;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.core.files.TransferredFiles;
import com.sydalia.infra.setup.core.files.transferred.TransferredFileZipForAll;
import com.sydalia.infra.setup.core.files.transferred.TransferredFileZipPerPlatform;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;

/**
 * PackagesSpecifier of the application tier package.
 */
public class PackagesSpecifierSqlServerCollector extends PackagesSpecifier {
    /**
     * Default constructor.
     */
    public PackagesSpecifierSqlServerCollector() {
    }

    @Override
    public TransferredFiles getFilesForInstallationComponent(SetupProcess process, DbServer server)
            throws PssInternalException {
        TransferredFiles files = new TransferredFiles();

        // resources uses the for-all zip type, while shared and collector use the per-platform
        // type for the given server.
        files.addFile(new TransferredFileZipForAll(server, RegisteredProductSqlServer.PRODUCT_CODE, "resources"));
        files.addFile(new TransferredFileZipPerPlatform(server, RegisteredProductSqlServer.PRODUCT_CODE, "shared"));
        files.addFile(new TransferredFileZipPerPlatform(server, RegisteredProductSqlServer.PRODUCT_CODE, "collector"));

        return files;
    }
}
