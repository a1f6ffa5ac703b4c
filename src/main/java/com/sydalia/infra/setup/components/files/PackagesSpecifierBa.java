/*
 * Builds the list of files to transfer to a server when one of its components is installed. The
 * main package is a zip-per-platform or a self-extracting file, chosen by the "packages-as-zip"
 * parameter. JRE files are added when a parameter or the server record asks for a communication
 * relay or a JRE. The subtype variant returns only the JRE files, or the JRE files plus the
 * package for the server CLI. getJreFiles picks the JRE archive name from the OS type, bit width
 * and hardware model.
 */
package com.sydalia.infra.setup.components.files;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.files.JreFiles;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.core.files.ServerCliFiles;
import com.sydalia.infra.setup.core.files.TransferredFiles;
import com.sydalia.infra.setup.core.files.transferred.TransferredFile;
import com.sydalia.infra.setup.core.files.transferred.TransferredFileSelfExtract;
import com.sydalia.infra.setup.core.files.transferred.TransferredFileZipForAll;
import com.sydalia.infra.setup.core.files.transferred.TransferredFileZipPerPlatform;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.os.types.FactoryOsType;
import com.sydalia.shared.exception.PssInternalException;

public class PackagesSpecifierBa extends PackagesSpecifier {

    /** @see com.sydalia.infra.setup.core.files.PackagesSpecifier#getFilesForInstallationComponent(com.sydalia.infra.setup.core.process.SetupProcess, com.sydalia.infra.db.DbServer) */
    @Override
    public TransferredFiles getFilesForInstallationComponent(SetupProcess setup, DbServer dbServer) throws PssInternalException{
        TransferredFiles files = new TransferredFiles();
        TransferredFile installationFile = null;

        // The setup may be null. In that case the self-extracting package is used, and the JRE
        // decision rests only on the dbServer flags.
        boolean getAsZip = false;
        if (setup != null)
            getAsZip = setup.getParameters().getParameterValueAsBooleanWithDefault("packages-as-zip", false);

        if (getAsZip)
            installationFile = new TransferredFileZipPerPlatform(dbServer, RegisteredProductInfrastructure.PRODUCT_CODE, "ba");
        else
            installationFile = new TransferredFileSelfExtract(dbServer, RegisteredProductInfrastructure.PRODUCT_CODE, "ba");
        // The extract flag is cleared on the installation package in both branches.
        installationFile.setExtract(false);
        files.addFile(installationFile);
        if (isServerUsingJre(setup, dbServer))
            files.addFiles(new JreFiles(setup, dbServer));

        return files;
    }

    @Override
    public TransferredFiles getFilesForInstallationComponent(SetupProcess setup, DbServer dbServer, String subType) throws PssInternalException {
        // subType must not be null. A subtype other than JRE or server CLI yields null rather than
        // an empty list.
        if (subType.equals(JreFiles.JRE))
            return getJreFiles(dbServer, false);
        else if (subType.equals(ServerCliFiles.SERVER_CLI))
        {
            // The CLI list holds the JRE archive and javalib, with the self-extracting package
            // added last.
            TransferredFiles files = getJreFiles(dbServer, false);
            files.addFile(new TransferredFileSelfExtract(dbServer, RegisteredProductInfrastructure.PRODUCT_CODE, "ba"));
            return files;
        }
        return null;
    }

    /**
     * Four sources are checked in order, and the first true one wins: the relay parameter for this
     * server, the server's relay flag, the use-jre parameter, then the server's JRE flag. For a
     * server named "h1" the keys are "server-machine-use-communication-relay-h1" and
     * "server-machine-use-jre-h1". dbServer must not be null.
     */
    private boolean isServerUsingJre(SetupProcess setup, DbServer dbServer) throws PssInternalException {
        Boolean ibserv = (setup == null) ? null : setup.getParameters().getParameterValueAsBoolean("server-machine-use-communication-relay-" + dbServer.getName(), false);
        if ((ibserv != null) && (ibserv.booleanValue())) {
            return true;
        }
        if (dbServer.getRelay()) {
            return true;
        }
        ibserv = (setup == null) ? null : setup.getParameters().getParameterValueAsBoolean("server-machine-use-jre-" + dbServer.getName(), false);
        if ((ibserv != null) && (ibserv.booleanValue())) {
            return true;
        }
        if (dbServer.getJre()) {
            return true;
        }
        return false;
    }

    /**
     * On AIX the name is "jre_" plus the bit width, so 64 gives "jre_64". On Windows and Linux,
     * 32-bit gives "jre_32" and 64-bit gives "jre_AMD64" or "jre_IA64". Any other OS gets "jre".
     * These archives carry a null product code, while javalib carries the product code and is left
     * out when jrePackageOnly is set.
     */
    public TransferredFiles getJreFiles(DbServer dbServer, boolean jrePackageOnly) throws PssInternalException {
        TransferredFiles files = new TransferredFiles();
        if (dbServer.getOsType().equals(FactoryOsType.AIX)) {
            files.addFile(new TransferredFileZipPerPlatform(dbServer, null, "jre_" + dbServer.getBits()));
        } else if (dbServer.getOsType().equals(FactoryOsType.WIN)) {
            if (dbServer.getBits() == 32) {
                files.addFile(new TransferredFileZipPerPlatform(dbServer, null, "jre_32"));
            } else if (dbServer.getOsHardwareModel().equals("AMD64")) {
                files.addFile(new TransferredFileZipPerPlatform(dbServer, null, "jre_AMD64"));
            } else {
                files.addFile(new TransferredFileZipPerPlatform(dbServer, null, "jre_IA64"));
            }
        } else if (dbServer.getOsType().equals(FactoryOsType.LINUX)) {
            if (dbServer.getBits() == 32) {
                files.addFile(new TransferredFileZipPerPlatform(dbServer, null, "jre_32"));
            } else if (dbServer.getOsHardwareModel().equals("x86_64")) {
                files.addFile(new TransferredFileZipPerPlatform(dbServer, null, "jre_AMD64"));
            } else {
                files.addFile(new TransferredFileZipPerPlatform(dbServer, null, "jre_IA64"));
            }
        } else {
            files.addFile(new TransferredFileZipPerPlatform(dbServer, null, "jre"));
        }

        if (!jrePackageOnly) {
            files.addFile(new TransferredFileZipForAll(dbServer, RegisteredProductInfrastructure.PRODUCT_CODE, "javalib"));
        }
        return files;
    }

    public TransferredFile getJrePackage(DbServer dbServer) throws PssInternalException {
        // With jrePackageOnly set, the list holds exactly one file, so the first entry is the JRE
        // archive.
        return getJreFiles(dbServer, true).getList().getFirst();
    }
}
