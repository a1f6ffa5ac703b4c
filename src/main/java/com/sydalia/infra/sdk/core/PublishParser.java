/*
 * Reads a publish element and carries out its two optional sections: each child of file-transfer
 * is copied between servers, and each child of messages becomes an SdkMessage that is performed
 * with the stored technology code, product code and proxy. For each file, the source is the focal
 * server of the stored product and the destination is the focal server of the product named in
 * dest_server. Whichever end matches the local i3fp address decides the route: fetch to local,
 * push from local, or fetch into a local transit folder followed by a push. Database lookups use
 * the proxy given to the constructor.
 */
package com.sydalia.infra.sdk.core;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbProduct;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.sdk.SdkLogger;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.shared.communication.CommunicationException;
import com.sydalia.shared.communication.SiteConfigParms;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.ConfigFilesUpdater;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.files.FilesHandler;

import java.io.File;
import java.util.Iterator;

import org.jdom.Element;

public class PublishParser {
    private Element m_publish;
    private String m_productCode;
    private TechnologyCode m_technologyCode;
    private DbProxy m_proxy;

    /**
     * Only stores the references; nothing is read or validated until parse is called.
     */
    public PublishParser(Element publish, String productCode, TechnologyCode techCode, DbProxy proxy) throws PssInternalException {
        m_publish = publish;
        m_productCode = productCode;
        m_technologyCode = techCode;
        m_proxy = proxy;
    }

    public void parse() throws PssInternalException {
        // checks if publish has file-transfer
        Element fileTransfer = m_publish.getChild("file-transfer");
        // File transfers run before any message, and an exception from a transfer leaves parse
        // before any message is performed.
        if (fileTransfer != null) {
            @SuppressWarnings("unchecked")
            Iterator<Element> i = m_publish.getChild("file-transfer").getChildren().iterator();
            while (i.hasNext()) {
                Element e = i.next();
                // Every child element is handled as a file entry, whatever its tag name.
                transferFile(e);
            }
        }
        Element messages = m_publish.getChild("messages");
        if (messages != null) {
            @SuppressWarnings("unchecked")
            Iterator<Element> i = m_publish.getChild("messages").getChildren().iterator();
            while (i.hasNext()) {
                Element e = i.next();
                // The factory chooses the message class from the element, so a new message kind
                // needs no change here.
                SdkMessage message = SdkMessageFactory.getMessage(e);
                message.perform(m_technologyCode, m_productCode, m_proxy);
            }
        }
    }

    private void transferFile(Element file) throws PssInternalException {
        String fileNameAndPath = file.getAttributeValue("src");
        // source server
        String sourceServer = getProductFPServer(m_productCode);
        // source root directory
        String sourceRootDirectory = "products/" + this.getProductDirName() + "/plug-in/dist_files/" + m_technologyCode + "/";
        // destination server
        String productCode = file.getAttributeValue("dest_server");
        // dest_server holds a product code, not a server name; it is resolved to that product's
        // focal server the same way as the source.
        String destServer = getProductFPServer(productCode);
        // destination root directory
        String destRootDirectory = file.getAttributeValue("dest");

        // remote to local (destination is local)
        if (isServerLocal(destServer)) {
            // The destination is tested first, so when both ends are the local server the local
            // fetch route is taken.
            transferToLocalServer(fileNameAndPath, sourceServer, sourceRootDirectory, destRootDirectory);
        }
        // local to remote (source is local)
        else if (isServerLocal(sourceServer)) {
            transferToRemoteServer(fileNameAndPath, sourceRootDirectory, destServer, destRootDirectory);
        }
        // remote to another remote, need to transit via local server
        else {
            transferUsingLocalServerAsTransit(fileNameAndPath, sourceServer, sourceRootDirectory, destServer, destRootDirectory);
        }
    }

    /** Checks if server is local one **/
    private boolean isServerLocal(String server) throws PssInternalException {
        boolean isLocal;
        try {
            // The match is a case-insensitive string compare with the configured address, so a
            // server counts as local only if its stored name is written the same way as that
            // address.
            isLocal = new SiteConfigParms().getI3FPServerAddress().equalsIgnoreCase(server);        
        }
        catch (CommunicationException e) {
            throw new InfraException(e, "CommunicationException in SiteConfigParms().isLocalAddress()");
        }
        return isLocal;
    }

    /*
     *  Scenario of remote to local
     */
    private void transferToLocalServer(String fileNameAndPath, String sourceServer, String sourceRootDirectory,
                                       String destinationRootDirectory) throws PssInternalException {
        String logMessage = "moving " + fileNameAndPath + " from root path " + sourceRootDirectory + "\n" + 
                            "on server " + sourceServer + " to root path " + destinationRootDirectory +"\n" + 
                            "on i3fp (local) server";
        SdkLogger.getLogger().fine(logMessage);

        try {
            // The handler is bound to the source server; getFile pulls the file from source root
            // plus src into destination root, separator and src on this machine.
            FilesHandler destHandler = new FilesHandler(DbServer.loadByProxyAndName(m_proxy, sourceServer, false, true));
            destHandler.getFile(sourceRootDirectory + fileNameAndPath,
                                destinationRootDirectory + File.separatorChar + fileNameAndPath);
        }
        catch (Exception ex) {
            // Any exception, checked or not, is wrapped with the full move description.
            throw new InfraException(ex, "Error occured while " + logMessage);
        }

    }

    /*
     * Scenario of local to remote
     */
    private void transferToRemoteServer(String fileNameAndPath, String rootOfLocalPath, 
                                        String destinationServer, String destinationRootDirectory) throws PssInternalException {
        // The destination root is normalised by getStandardName before it is logged and used.
        destinationRootDirectory = new EnhancedFile(destinationRootDirectory).getStandardName(true, false);
        String logMessage = "moving " + fileNameAndPath + " from root path " + rootOfLocalPath + "\n" + 
                            "on local (i3fp) server" + " to root path " + destinationRootDirectory + " \n" + 
                            "on remote server " + destinationServer;
        SdkLogger.getLogger().fine(logMessage);
         try {
             ConfigFilesUpdater updater = new ConfigFilesUpdater(rootOfLocalPath, fileNameAndPath);
             DbServer dbServer = DbServer.loadByProxyAndName(m_proxy, destinationServer, false, true);
             updater.setTarget(dbServer);
             updater.handleServer(destinationRootDirectory);                       
         }
         catch (InfraException ex) {
            // Only InfraException is caught and rewrapped here, while the local fetch above wraps
            // any Exception.
            throw new InfraException(ex, "Error occured while " + logMessage);
        }
    }

    private void transferUsingLocalServerAsTransit(String fileNameAndPath, String sourceServer, String sourceRootDirectory,
                                                   String destinationServer, String destinationRootDirectory) throws PssInternalException {
        String filePath = new EnhancedFile(fileNameAndPath).getStandardName(false, false);
        // The transit folder is keyed by the stored product code, so a staged file sits under
        // products/sdk/files-transit/<product>/ before the push.
        String transitRootDirectoy = "products/sdk/files-transit/" + m_productCode + "/";
        EnhancedFile destFile = new EnhancedFile(transitRootDirectoy + filePath);
        // Parent folders are created first so the fetch has a local directory to write the staged
        // file into.
        destFile.createFoldersForFile();
        transferToLocalServer(fileNameAndPath, sourceServer, sourceRootDirectory, transitRootDirectoy);
        // The transit root becomes the local root for the push, so the file keeps the same
        // relative path on the final server.
        transferToRemoteServer(fileNameAndPath, transitRootDirectoy, destinationServer, destinationRootDirectory);
    }

    private String getProductFPServer(String productCode) throws PssInternalException {
        // Looks up the product's FOCAL installation; the returned server's name is what
        // isServerLocal compares with the local address.
        DbInstallation focal = DbInstallation.loadByProductAndType(m_proxy, RegisteredProducts.getInstance().produceProduct(productCode), InstallationCode.FOCAL, false, true);
        return focal.getServer().getName();
    }

    private String getProductDirName() throws PssInternalException {
        // The product's folder name fills the source root, for example folder x and code t give
        // products/x/plug-in/dist_files/t/.
        DbProduct dbProduct = DbProduct.loadByCode(RegisteredProducts.getInstance().produceProduct(m_productCode), true);
        return dbProduct.getFolder();
    }
}
