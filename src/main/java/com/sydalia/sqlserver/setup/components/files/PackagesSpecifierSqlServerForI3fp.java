/*
 * Builds the package list for the i3fp component. It takes the BA list from
 * PackagesSpecifierSqlServerForBa and appends the i3fp and ini archives. A Windows-flavored server
 * gets four entries, any other three.
 */
package com.sydalia.sqlserver.setup.components.files;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.files.TransferredFiles;
import com.sydalia.infra.setup.core.files.transferred.TransferredFileZipForAll;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;

/**
 * PackagesSpecifier of the application tier package.
 */
public class PackagesSpecifierSqlServerForI3fp extends PackagesSpecifierSqlServerForBa {
    /**
     * Default constructor.
     */
    public PackagesSpecifierSqlServerForI3fp() {
    }

    @Override
    public TransferredFiles getFilesForInstallationComponent(SetupProcess process, DbServer server)
            throws PssInternalException {
        // Calling super first places the BA archives ahead of the i3fp and ini ones.
        TransferredFiles files = super.getFilesForInstallationComponent(process, server);

        files.addFile(new TransferredFileZipForAll(server, RegisteredProductSqlServer.PRODUCT_CODE, "i3fp"));
        files.addFile(new TransferredFileZipForAll(server, RegisteredProductSqlServer.PRODUCT_CODE, "ini"));

        return files;
    }
}
