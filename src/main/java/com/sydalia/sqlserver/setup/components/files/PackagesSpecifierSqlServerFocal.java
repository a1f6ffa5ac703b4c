/*
 * Builds the package list for the SQL Server focal component. It starts with the JRE files for the
 * target server and the product's DDML file. Then come the resources archive, the fp per-flavor
 * archive, the shared per-platform archive and the smartune archive. A new TransferredFiles is
 * returned on every call, filled in that order.
 */
package com.sydalia.sqlserver.setup.components.files;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.files.JreFiles;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.core.files.TransferredFiles;
import com.sydalia.infra.setup.core.files.transferred.TransferredFileZipForAll;
import com.sydalia.infra.setup.core.files.transferred.TransferredFileZipPerFlavor;
import com.sydalia.infra.setup.core.files.transferred.TransferredFileZipPerPlatform;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.pw.setup.components.utils.TransferredFileDdml;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;

/**
 * PackagesSpecifier of the application tier package.
 */
public class PackagesSpecifierSqlServerFocal extends PackagesSpecifier {
    /**
     * Default constructor.
     */
    public PackagesSpecifierSqlServerFocal() {
    }

    @Override
    public TransferredFiles getFilesForInstallationComponent(SetupProcess process, DbServer server)
            throws PssInternalException {
        TransferredFiles files = new TransferredFiles();

        // JreFiles is added with addFiles, unlike the single archives added with addFile below.
        files.addFiles(new JreFiles(process, server));
        files.addFile(new TransferredFileDdml(process, RegisteredProductSqlServer.PRODUCT_CODE));

        files.addFile(new TransferredFileZipForAll(server, RegisteredProductSqlServer.PRODUCT_CODE, "resources"));
        // fp uses the per-flavor zip type while shared uses the per-platform type, both for the
        // given server.
        files.addFile(new TransferredFileZipPerFlavor(server, RegisteredProductSqlServer.PRODUCT_CODE, "fp"));
        files.addFile(new TransferredFileZipPerPlatform(server, RegisteredProductSqlServer.PRODUCT_CODE, "shared"));

        files.addFile(new TransferredFileZipForAll(server, RegisteredProductSqlServer.PRODUCT_CODE, "smartune"));

        return files;
    }
}
