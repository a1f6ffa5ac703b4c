/*
 * Gives every installation of this component a single zip-for-all archive named "pwfp", under the
 * infrastructure product code, for the given server.
 */
package com.sydalia.infra.setup.components.files;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.core.files.TransferredFiles;
import com.sydalia.infra.setup.core.files.transferred.TransferredFileZipForAll;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class PackagesSpecifierInfraForPwFocal extends PackagesSpecifier {

    /**
     * The setup argument is not read; only dbServer shapes the returned list.
     */
    @Override
    public TransferredFiles getFilesForInstallationComponent(SetupProcess setup, DbServer dbServer) throws PssInternalException {
        TransferredFiles files = new TransferredFiles();
        files.addFile(new TransferredFileZipForAll(dbServer, RegisteredProductInfrastructure.PRODUCT_CODE, "pwfp"));
        return files;
    }
}
