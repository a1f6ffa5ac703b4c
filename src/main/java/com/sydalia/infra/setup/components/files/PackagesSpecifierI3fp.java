/*
 * Extends the base file list for this component type. It adds the JRE files whatever the base
 * decided, internal ini and i3fp archives for the target server, and a full set of "ba" packages.
 * The "ba" packages are taken from the main installed server, for every installable OS type, plus
 * one Windows installer file. None of the added archives is marked for extraction.
 */
package com.sydalia.infra.setup.components.files;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.files.JreFiles;
import com.sydalia.infra.setup.core.files.TransferredFiles;
import com.sydalia.infra.setup.core.files.transferred.TransferredFile;
import com.sydalia.infra.setup.core.files.transferred.TransferredFileZipForAll;
import com.sydalia.infra.setup.core.files.transferred.TransferredFileZipPerFlavor;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.os.types.FactoryOsType;
import com.sydalia.infra.setup.core.types.os.types.OsType;
import com.sydalia.shared.exception.PssInternalException;

public class PackagesSpecifierI3fp extends PackagesSpecifierBa {

    /**
     * The file name is appended to the product files held on the main server.
     */
    public static final String BA_INSTALL_SHIELD_SUFFIX   = "ba_IS_WIN.exe";

    @Override
    public TransferredFiles getFilesForInstallationComponent(SetupProcess setup, DbServer dbServer) throws PssInternalException {
        TransferredFiles files = super.getFilesForInstallationComponent(setup, dbServer);
        // Added even when the base method has already decided about JRE files.
        files.addFiles(new JreFiles(setup, dbServer));
        addI3fpInternalFiles(files, dbServer);
        files.addFiles(getBAsInstallationFiles());
        return files;
    }

    private void addI3fpInternalFiles(TransferredFiles files, DbServer dbServer) throws PssInternalException
    {
        files.addFile(new TransferredFileZipForAll(dbServer, RegisteredProductInfrastructure.PRODUCT_CODE, "ini"));

        // The same "i3fp" name is fetched twice: once as a zip for all and once as a per-flavor
        // zip.
        TransferredFile transferredFileZip = new TransferredFileZipForAll(dbServer, RegisteredProductInfrastructure.PRODUCT_CODE, "i3fp");
        transferredFileZip.setExtract(false);
        files.addFile(transferredFileZip);

        transferredFileZip = new TransferredFileZipPerFlavor(dbServer, RegisteredProductInfrastructure.PRODUCT_CODE, "i3fp");
        transferredFileZip.setExtract(false);
        files.addFile(transferredFileZip);
    }

    /**
     * Files come from the main installed server, not from the target server of the installation.
     */
    public TransferredFiles getBAsInstallationFiles() throws PssInternalException {
        TransferredFiles files = new TransferredFiles();
        DbServer dbServerMain = RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbServer();
        for (OsType type : new FactoryOsType().getAllInstallableTypes()) {
            addBAsInstallationFiles(files, type);
        }
        TransferredFile baInstallShieldWin = new TransferredFile(dbServerMain, RegisteredProductInfrastructure.PRODUCT_CODE, BA_INSTALL_SHIELD_SUFFIX);
        baInstallShieldWin.setExtract(false);
        files.addFile(baInstallShieldWin);
        return files;
    }

    /**
     * Adds two files per OS type. A package name "p" with self-extract suffix ".s" gives "ba_p.s"
     * and "ba_p.zip".
     */
    private void addBAsInstallationFiles(TransferredFiles files, OsType type) throws PssInternalException {
        DbServer dbServerMain = RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbServer();
        String name = type.getPackageName();
        TransferredFile baSelfExtract = new TransferredFile(dbServerMain, RegisteredProductInfrastructure.PRODUCT_CODE, "ba_" + name + type.getPackageSelfExtractSuffix());
        TransferredFile baZip = new TransferredFile(dbServerMain, RegisteredProductInfrastructure.PRODUCT_CODE, "ba_" + name + ".zip");
        baSelfExtract.setExtract(false);
        baZip.setExtract(false);
        files.addFile(baSelfExtract);
        files.addFile(baZip);
    }
}
