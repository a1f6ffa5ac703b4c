/*
 * Moves a focal installation record to the new server without running setup. After the shared
 * sanity check with the installation required, it marks each package of the product's focal as
 * already extracted on the new server. It then points the installation record at the new server in
 * the database and refreshes the main cache.
 */
package com.sydalia.infra.renamemove.core.focal;

import com.sydalia.infra.communication.services.CacheUpdate;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.renamemove.core.files.InstallationConfigurationFilesSettings;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.files.TransferredFiles;
import com.sydalia.infra.setup.core.files.transferred.TransferredFile;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessDummy;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.sap.setup.components.RegisteredProductSap;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.files.LocalFilesUtility;

import java.io.File;
import java.util.Random;

public class MoveFocalManualMode extends MoveFocal
{
    public void move() throws PssInternalException
    {
        // Passes true, unlike the setup-based move, so the focal must be installed, and on the old
        // server or 17922 is thrown.
        MoveFocalIncludingSetup.sanityCheck(this, true);
        createExtractedIndications();
        updateDb();
        CacheUpdate.updateMain();
    }

    private void createExtractedIndications() throws PssInternalException
    {
        // Uses a random numeric folder name, which can be negative (e.g.
        // .../local_configuration/-42). The folder is pushed to the new server in one request and
        // then deleted locally.
        String folder = "./products/i3fp/local_configuration/" + new Random().nextLong();
        boolean created = false;

        for (TransferredFile file : getPackages().getList())
        {
            if (createExtractedIndication(folder, file.getFileName()))
            {
                created = true;
            }
        }

        // When every marker already exists on the new server nothing was written locally, so there
        // is no folder to push or delete.
        if (!created)
        {
            return;
        }

        DbServer newServer = DbServer.loadByProxyAndName(getProxy(), getNewServer(), false, true);
        InstallationConfigurationFilesSettings.sendPushRequest(newServer, folder);

        new LocalFilesUtility().deleteFileRecursive(folder);
    }

    private boolean createExtractedIndication(String folder, String fileName) throws PssInternalException
    {
        String indicationFile = "distribution/" + fileName + "_extracted";

        DbServer newServer = DbServer.loadByProxyAndName(getProxy(), getNewServer(), false, true);
        if (new FilesHandler(newServer).fileExists(indicationFile))
        {
            return false;
        }

        new File(folder + "/" + "distribution" + "/").mkdirs();
        new EnhancedFile(folder + "/" + indicationFile).createWithData("moved-focal");
        return true;
    }

    private TransferredFiles getPackages() throws PssInternalException
    {
        TransferredFiles files = new TransferredFiles();
        files.addFiles(getPackages(getProductCode(), InstallationCode.FOCAL));
        return files;
    }

    /**
     * Lists the files setup would transfer for this product and installation type on the new
     * server, using a dummy process that carries only the detected proxy id.
     */
    private TransferredFiles getPackages(ProductCode productCode, InstallationCode installationCode) throws PssInternalException
    {
        ComponentInstallationType type = RegisteredProducts.getInstance().getTypes().getType(productCode, installationCode, true);
        DbServer newServer = DbServer.loadByProxyAndName(getProxy(), getNewServer(), false, true);
        ComponentInstallation installation = new ComponentInstallation(type, newServer);

        SetupProcess process = new SetupProcessDummy(null);
        process.getParameters().setParameter("detected-proxy-id", getProxy().getId());

        return installation.getTransferredFiles(process);
    }

    private void updateDb() throws PssInternalException
    {
        updateDb(getProductCode(), InstallationCode.FOCAL);

        // For SAP the collector installation is moved along with the focal.
        if (RegisteredProductSap.PRODUCT_CODE.equals(getProductCode()))
        {
            updateDb(RegisteredProductSap.PRODUCT_CODE, RegisteredProductSap.INSTALLATION_COLLECTOR);
        }
    }

    /**
     * Loads the installation record for the product and type on the proxy, sets its server to the
     * new server and writes it back; nothing else in the record is changed here.
     */
    private void updateDb(ProductCode productCode, InstallationCode installationCode) throws PssInternalException
    {
        DbInstallation dbInstallation = DbInstallation.loadByProductAndType(getProxy(), productCode, installationCode, true, true);
        DbServer newServer = DbServer.loadByProxyAndName(getProxy(), getNewServer(), false, true);
        dbInstallation.setServer(newServer);
        dbInstallation.update();
    }
}
