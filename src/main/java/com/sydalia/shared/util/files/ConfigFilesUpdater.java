package com.sydalia.shared.util.files;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.security.core.tomcrypt.TomCryptCommandMd5Hash;
import com.sydalia.shared.communication.ClientData;
import com.sydalia.shared.communication.ClientRequestor;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.streams.EnhancedInputStream;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.xml.XmlAnswer;
import com.sydalia.shared.util.xml.XmlBuilder;

import java.io.File;
import java.io.InputStream;

import org.jdom.Document;
import org.jdom.Element;

/**
 * This matter is resposible for sending the contents of the settings folders files
 * to the remote PSS servers.
 * 
 * We may supply a single file, or - more likely - just the folder name.
 * 
 */
public class ConfigFilesUpdater {

    /**
     * this is the request we send to the server
     */
    private Element m_request;

    /**
     * this is the name of the server we send it to
     */
    private String m_serverName;

    /**
     * this is the port we send it to
     */
    private int m_serverPort;

    /**
     * In case of an error we may choose to ignore the error and continue. This
     * can be usefull when the server might not be active, and in that case we
     * can "blindly" continue
     */
    private boolean m_ignoreErrors = false;

    /**
     * Specify whether this is for install
     */
    private boolean m_installMode = false;

    /**
     * Specify whether this is only for compare. In that case only the hash of
     * each file is sent to the server instead of its content
     */
    private boolean m_compareOnly = false;

    /**
     * The encryption folder passed on to the requestor, in case we are
     * encrypting with a folder that is different than the folder on the
     * current computer.
     */
    private String m_encryptionFolder = null;

    /**
     * Load all files that are in the folder
     */
    public ConfigFilesUpdater(String folderName) throws PssInternalException {

        // Subfolder entries are included by default, and full file contents are sent rather than
        // hashes.
        this(folderName, true);

    }

    /**
     * Load all files that are in the folder
     */
    public ConfigFilesUpdater(String folderName, boolean includeFolders)
            throws PssInternalException {

        this(folderName, includeFolders, false);

    }

    /**
     * Load all files that are in the folder
     */
    public ConfigFilesUpdater(String folderName, boolean includeFolders, boolean compareOnly)
            throws PssInternalException {

        m_compareOnly = compareOnly;

        // init must run first, because every add appends to the request it creates.
        init();

        // Files whose names contain "rsa" go into the request before all others. Each entry falls
        // into exactly one of the two passes, so nothing is added twice.
        addFiles(folderName, includeFolders);

    }

    /**
     * add a single file given as a stream
     */
    public ConfigFilesUpdater(InputStream input, String fileName) throws PssInternalException {

        // A stream is always sent in full; compare mode does not apply to it.
        m_compareOnly = false;

        init();

        addFiles(fileName, input);

    }

    /**
     * Load only the specified file of the folder
     */
    public ConfigFilesUpdater(String folderName, String fileName)
            throws PssInternalException {

        m_compareOnly = false;

        // A null name is rejected up front: this constructor adds exactly one file and has no
        // folder listing to fall back on.
        if (fileName == null) {

            throw new InfraException(null, "fileName must ber supplied");

        }

        init();

        // A null infix disables the name filter, so this file is added whatever its name.
        addFile(folderName, fileName, null, null);

    }

    /**
     * Build the templates for the xmls
     */
    private void init() throws PssInternalException {

        m_request = new Element("root");
        m_request.addContent(new Element("operation").setText("update-settings-folder"));

    }

    /**
     * this methods adds the files of the folder to the request so they can be
     * sent together, the key files first
     */
    private void addFiles(String folderName, boolean includeFolders) throws PssInternalException {

        // get all the file key files
        addFiles(folderName, includeFolders, "rsa", true);
        // now get the non-key files
        addFiles(folderName, includeFolders, "rsa", false);

    }

    /**
     * load the files that match the condition
     */
    private void addFiles(String folderName, boolean includeFolders, String infix, boolean include)
            throws PssInternalException {

        // list all the files that are in the folders
        File[] filesArray = new File(folderName).listFiles();

        // now iterate through each of the files
        for (int fileIndex = 0; fileIndex < filesArray.length; fileIndex++) {
            // folderName must be an existing directory; for anything else listFiles yields null
            // rather than an array. The order of the entries is not specified.
            File currentFile = filesArray[fileIndex];

            // skip folders unless they should be included
            if ((!currentFile.isDirectory()) || includeFolders) {

                addFile(folderName, currentFile.getName(), infix, include);

            }

        }

    }

    /**
     * add the file to the list
     */
    private void addFile(String folderName, String fileName, String infix, Boolean include)
            throws PssInternalException {

        // With an infix the name test is a case-sensitive substring match: include true keeps only
        // names containing it, and false keeps only names without it. "server.rsa" contains "rsa",
        // but "RSA.pem" does not.
        if (infix != null) {
            if (fileName.indexOf(infix) == -1) {

                if (include) {
                    return;
                }

            } else {

                if (!include) {
                    return;
                }

            }

        }

        // The path is joined with '/' whatever the platform.
        String fullPath = folderName + '/' + fileName;

        // now get the main root element for the new attachemnt
        Element main = new Element("file");
        m_request.addContent(main);

        main.setAttribute("name", fileName);

        if (m_compareOnly) {
            // Compare mode sends only the hash text, and handleServer then asks the server to
            // verify instead of update.
            main.setText(this.getFileContentHashHexString(fullPath));
        } else {
            // Content travels as hex text so binary files fit in an XML element. Each byte becomes
            // two characters, so a 1024-byte file gives 2048 characters.
            main.setText(this.getHexString(new EnhancedFile(fullPath).getInputStream(), fileName));
        }

    }

    /**
     * In this case we replace a single file. The file is given as a file stream
     * and in this case it directly overwrites the file.
     * WARNING: Whenever this method is used the user must REBOOT the client in
     * order for the config to appear
     */
    private void addFiles(String fileName, InputStream input) throws PssInternalException {

        Element main = new Element("file");
        m_request.addContent(main);

        main.setAttribute("name", fileName);
        // The whole stream is read here, at construction time.
        main.setText(this.getHexString(input, fileName));

    }

    /**
     * Set whether the request is sent in install key mode.
     * Should be used ONLY during the install of a new server.
     */
    public void setInstallMode(boolean installMode) {

        // Read only when the request is sent, so it must be set before handleServer.
        m_installMode = installMode;

    }

    /**
     * in case of an error while sending we may choose to ignore it
     */
    public void setIgnoreErrors(boolean ignore) {

        // Covers only failures while sending and receiving; an answer that is unreadable or
        // reports an error still throws from checkUpdateResult.
        m_ignoreErrors = ignore;

    }

    /**
     * Set the target server to send the file to
     */
    public void setTarget(DbServer dbServer) throws PssInternalException {

        // A target must be set before handleServer; the name and port are used only when the
        // request is sent.
        m_serverName = dbServer.getFullName();
        m_serverPort = dbServer.getPort();

    }

    /**
     * allow the encryption folder to be set per server
     */
    public void setEncryptionFolder(String folder) {
        m_encryptionFolder = folder;
    }

    /**
     * Set the target server to send the file to
     */
    public void setTarget(String serverFullName, int serverPort) {

        m_serverName = serverFullName;
        m_serverPort = serverPort;

    }

    /**
     * Will set this server to work. This affects the target tag
     */
    public void handleServer(String targetFolderCode) throws PssInternalException {

        // we assume that security is supported
        handleServer(targetFolderCode, true);

    }

    /**
     * Will set this server to work. This affects the target tag
     */
    public void handleServer(String targetFolderCode, boolean securitySupported)
            throws PssInternalException {

        if (m_compareOnly) {

            // Compare mode asks the server to verify the hashes and sends no secured element.
            this.m_request.getChild("operation").setText("verify-settings-folder");

        } else {

            this.m_request.getChild("operation").setText("update-settings-folder");

            this.m_request.removeChildren("secured");
            Element securedElm = new Element("secured");
            securedElm.setText(String.valueOf(securitySupported));
            this.m_request.addContent(securedElm);

        }

        // perform the actual sending
        this.sendRequestToServer(targetFolderCode);

    } // end handleServer

    /**
     * this method sends the request to the server
     */
    private void sendRequestToServer(String targetFolderCode) throws PssInternalException {

        // Set on every send, replacing the folder of an earlier call.
        m_request
                .setAttribute("target-folder", targetFolderCode);

        String result;
        // Everything from building the requestor to reading the answer falls under the
        // ignore-errors choice. The timeout of 120000 ms is two minutes.
        try {
            // this request should be received by the main module
            ClientRequestor requestor = new ClientRequestor("in-crypt-update", m_serverName,
                    m_serverPort);

            //set whether we are in install mode
            requestor.setInstallKeyMode(m_installMode);

            //set the encryptionFolder
            requestor.setEncryptionFolder(m_encryptionFolder);

            // get the settings file system data we shall push to the server
            ClientData data = new ClientData(new Document(m_request));

            //set the timeout
            requestor.setTimeout(120000);

            // read the result from the server. If an exception occured then
            // skip all the steps and go directly to the error control procedure
            data = requestor.sendAndReceive(data);

            //get the stream
            InputStream ret = data.getReturnedInputStream();

            //bring it to a string
            result = new EnhancedInputStream(ret).loadToString();

        } catch (Exception e) {

            if (m_ignoreErrors) {
                // With errors ignored the method returns with no result to check, so the caller
                // cannot tell that nothing was delivered.
                return;

            } else {

                throw new InfraException(e, "error sending request to server ("
                        + m_serverName + ")");

            }

        }

        // check the update result
        this.checkUpdateResult(result);

    }

    /**
     * This method retrieves the specified file content in the format of a hex
     * string.
     */
    private String getHexString(InputStream in, String fileName) throws PssInternalException {

        try {

            // get the file contents as bytes
            EnhancedInputStream insides = new EnhancedInputStream(in);
            byte[] buffer = insides.loadToBuffer();

            // convert the file contents into a hex string
            return EnhancedString.fromHexBytes(buffer);

        } catch (Exception e) {
            throw new InfraException(e, "error reading file content (" + fileName
                    + ") ");
        }

    }

    /**
     * This method retrieves the hash value for a file
     */
    private String getFileContentHashHexString(String fileName) throws PssInternalException {

        try {

            // compute the md5 hash of the file
            TomCryptCommandMd5Hash tc = new TomCryptCommandMd5Hash(fileName);
            tc.makeHash();

            // The hash is the command's standard output, sent as-is.
            return tc.getStdout();

        } catch (Exception e) {
            throw new InfraException(e, "error reading file content (" + fileName
                    + ") ");
        }

    }

    /**
     * this method checks the result we receive from the server to determine
     * whether the file has been correctly saved
     */
    private void checkUpdateResult(String result) throws PssInternalException {

        // get the xml and document from the answer string we received
        Document doc;
        try {
            // The answer must parse as XML, and the raw answer is quoted in the error.
            doc = XmlBuilder.loadString(result).getDocument();
        } catch (Exception e) {
            throw new InfraException(e, "cannot analyze update result from server "
                    + m_serverName + "(" + result + ")");
        }

        try {
            // An error reported at any level of the answer fails the whole update.
            XmlAnswer.checkNoErrorAllLevels(doc.getRootElement());
        } catch (Exception e) {
            throw new InfraException(e,
                    "error returned from update on server "
                            + m_serverName + " (" + result + ")");
        }

    }

}
