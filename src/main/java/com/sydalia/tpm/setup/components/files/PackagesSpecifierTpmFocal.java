/*
 * Builds the list of files to transfer when installing the TPM component on one database server:
 * the JRE files, the product's "fp" zip both as one shared archive and per flavor, and its DDML
 * file. Three J2EE zips are appended when the edition includes all packages. Each call returns a
 * new TransferredFiles.
 */
package com.sydalia.tpm.setup.components.files;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.edition.FactoryEdition;
import com.sydalia.infra.setup.core.files.JreFiles;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.core.files.TransferredFiles;
import com.sydalia.infra.setup.core.files.transferred.TransferredFileZipForAll;
import com.sydalia.infra.setup.core.files.transferred.TransferredFileZipPerFlavor;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.pw.setup.components.utils.TransferredFileDdml;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.tpm.setup.components.RegisteredProductTpm;

public class PackagesSpecifierTpmFocal extends PackagesSpecifier {

    @Override
    public TransferredFiles getFilesForInstallationComponent(SetupProcess setupProcess, DbServer server) throws PssInternalException {
        TransferredFiles files = new TransferredFiles();
        files.addFiles(new JreFiles(setupProcess, server));
        files.addFile(new TransferredFileZipForAll(server, RegisteredProductTpm.PRODUCT_CODE, "fp"));
        files.addFile(new TransferredFileZipPerFlavor(server, RegisteredProductTpm.PRODUCT_CODE, "fp"));
        files.addFile(new TransferredFileDdml(setupProcess, RegisteredProductTpm.PRODUCT_CODE));

        // The J2EE zips are added only for an all-packages edition; otherwise the result holds
        // just the JRE and TPM entries.
        if (FactoryEdition.getEdition().isAllPackages()) {
            addJ2eeFiles(files, server);
        }
        return files;
    }

    /**
     * Each of the three J2EE zips ("resources", "fp", "ixp") is added as one archive for all
     * flavors, never per flavor.
     */
    private void addJ2eeFiles(TransferredFiles files, DbServer server) throws PssInternalException {
        files.addFile(new TransferredFileZipForAll(server, RegisteredProductJ2ee.PRODUCT_CODE, "resources"));
        files.addFile(new TransferredFileZipForAll(server, RegisteredProductJ2ee.PRODUCT_CODE, "fp"));
        files.addFile(new TransferredFileZipForAll(server, RegisteredProductJ2ee.PRODUCT_CODE, "ixp"));
    }
}
