package com.sydalia.infra.registry.core;

import com.sydalia.shared.communication.CommunicationRootFolder;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.locking.LockingEngine;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.logger.Logger;
import com.sydalia.shared.registry.RegistryUtils;
import com.sydalia.shared.registry.ReqParameters;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.File;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import org.jdom.Element;

/**
 * The class deals with the get logic of the registry
 */

public class RegistryGet extends RegistryFileSystem {

    private static Logger m_logger = RegistryLogger.getLogger();
    private String m_version;

    /**
     * The constructor of the RegistryGet class.
     * @param regReq RegistryGet request.
     * @param version version of request
     */
    public RegistryGet(RegistryRequest regReq, String version) {
        super(regReq);
        m_version = version;
    }

    /**
     * Any exception from the lock lookup or the check makes the path count as a file. doGetLogic
     * then tries to parse it, so the parse reports the failure.
     */
    @Override
    public synchronized boolean isFile(String fileName) {
        try {
            return isFile(LockingEngine.get(fileName));
        } catch (Exception e) {
            // if the lock cannot be obtained the path is treated as a file
            return true;
        }
    }

    @Override
    public synchronized boolean isDir(String dirName) {
        try {
            return isDir(LockingEngine.get(dirName));
        } catch (Exception e) {
            // A failed check counts as not a directory, which ends the path walk at this token.
            return false;
        }
    }

    /**
     * The function executes the get logic of the registry and converts a failure into an error element.
     * @return
     * xml includes the data of content in file/s according to path, or an error element.
     * @throws PssInternalException
     * if building the error element failed.
     */
     
    public synchronized Element execute() throws PssInternalException {
        // Only a PssInternalException becomes an error element; other runtime exceptions propagate
        // to the caller.
        try {
            return doGetLogic();
        }
        catch (PssInternalException e) {
            return ReqParameters.getErrorElement(e, m_logger); // do not spread the exception to the RegistryHandler
        }
    }

    private Element doGetLogic() throws PssInternalException {
        Element result = null;

        // Only the empty string is rejected here. A path that yields no tokens after normalising
        // returns null from the walk below.
        if(m_registryReq.getPath().equals("")) {
            throw new InfraException(ReqParameters.REQUEST_GET_PATH_VLAUE_IS_NULL,
                    "Failed to get from registry. The path parameter value is empty.");
        }

        // Backslashes become '/' before normalising, so Windows-style paths split into the same
        // tokens.
        m_registryReq.setPath(m_registryReq.getPath().replace('\\','/'));
        m_registryReq.setPath(RegistryUtils.convertToValidRegistryPath(m_registryReq.getPath()));
        // The remap compares exact strings, so it runs after normalising and before tokenizing;
        // the walk below then uses the remapped path.
        updatePathForBackwardCompatible();

        // Delimiters are not returned, so empty segments such as the one in "a//b" are dropped.
        StringTokenizer strToken = new StringTokenizer(m_registryReq.getPath(), "/", false);

        String currentToken = null;

        // The path starts at the registry root folder
        String rootPath = CommunicationRootFolder.getFullPath(ReqParameters.REGISTRY_ROOT_PATH);
        // Tokens are appended to this string directly, so the walk relies on rootPath ending with
        // a separator.
        String currentPath = rootPath;

        // Loop that checks the request's path until:
        //  * the next token is not a directory.
        //  * the next token is the last token in path 
        //  * path don't have any more tokens.
        do
        {
            // Example: for "a/b/c", where root/a is a directory and root/a/b is not, the walk
            // stops with currentPath root+"a/b" and "c" still in the tokenizer.
            try {
                currentToken = strToken.nextToken();

                currentPath = currentPath.concat(currentToken);
            }
            catch (NoSuchElementException e) {
                //request path was empty 
                return result;
            }

            //checking if the request is a file or directory or an invalid path
            if (!isDir(currentPath) || !strToken.hasMoreElements()) {
                // Leaving here on a directory means no tokens remain, so a directory with tokens
                // left never reaches the branches below.
                break;
            }

            currentPath = currentPath.concat("/");
        }
        while (true);

        // Normalising removes "." and ".." segments, so a path that climbs above rootPath fails
        // this check and ends in error 11183.
        boolean insideRoot = isInsideRoot(rootPath, currentPath);

        // A directory wins when the last token names both a directory and a .xml file. In the
        // example above, root/a/b.xml plus the token "c" takes the second branch.
        if (insideRoot && isDir(currentPath) && !strToken.hasMoreElements()) {
            return getDirContents(currentPath);
        }
        else if (insideRoot && isFile(currentPath.concat(".xml")) && strToken.hasMoreElements()) {
            return getContentFromFileAndPath(currentPath, strToken);
        }
        else if (insideRoot && isFile(currentPath.concat(".xml")) && !strToken.hasMoreElements()) {
            return getFileContent(currentPath);
        }
        else {
            // The registry path is no valid Path
            InfraException exception = new InfraException(null, "Failed to get registry data .path "+m_registryReq.getPath()+" doesn't exists .");

             exception.setErrorNumber(ReqParameters.NO_DATA_EXIST_IN_REGISTRY_FILE);
             exception.setParameter("path", m_registryReq.getPath());
             throw exception;
        }

     }

    /**
     * Path.startsWith compares whole name elements, so /reg2 is not inside /reg; an unparsable
     * path counts as outside.
     */
    private static boolean isInsideRoot(String rootPath, String path) {
        try {
            Path root = Paths.get(rootPath).toAbsolutePath().normalize();
            Path target = Paths.get(path).toAbsolutePath().normalize();
            return target.startsWith(root);
        } catch (InvalidPathException e) {
            return false;
        }
    }

    //This functions deals with the case of get of registry Files
    private Element getFileContent(String currentPath)throws PssInternalException{
    Element rootNode = null;

    m_logger.fine("Start Getting all parameters from registry file...");

    try {
        rootNode = Utils.parseFile(currentPath.concat(".xml"));

        return rootNode;
    }
    catch (Exception e) {
         m_logger.log(Level.FINE, "-1",
                         "Error in get registry file " + m_registryReq.getPath() +
                         " request :Failed to Get all parameters from registry file ", null, e);
        InfraException exception = new InfraException(e, "Failed to get registry file !path :" + m_registryReq.getPath());
         exception.setErrorNumberIfNotSet(ReqParameters.REQUEST_GET_FILE_FAILED);
         exception.setParameter("path", m_registryReq.getPath());
         throw exception;
    }
    }

    //This function deals with the get of a branch or parameter inside a registry file
    private Element getContentFromFileAndPath(String currentPath, StringTokenizer strToken) throws PssInternalException {

        Element result = null;
        Element rootNode = null;
        String currentElement = null;
        LinkedList<String> elementList = new LinkedList<String>();

        m_logger.fine("Getting parameters from registry file");
        // Builds a LinkedList with all the next tokens in path
        while (strToken.hasMoreTokens())
        {
            currentElement = strToken.nextToken();
            elementList.add(currentElement);
        }

        // The tokens left after the file name are element names below the file's root element. The
        // root element's own name is not part of the path.
        try {
            rootNode = Utils.parseFile(currentPath.concat(".xml"));
        }
        catch (Exception e) {
            m_logger.log(Level.SEVERE , "1000330", null, new Object[] { m_registryReq.getPath() }, e);
            InfraException exception = new InfraException(e,"Failed to get a branch/parameter from a registry file "+m_registryReq.getPath());

              exception.setErrorNumberIfNotSet(ReqParameters.REQUEST_GET_PARAMETER_FAILED);
             exception.setParameter("path", m_registryReq.getPath());
             exception.setLogData("1000330", new Object[] { m_registryReq.getPath() });
              throw exception;
        }

        // The argument in parse is the linked list converted to arrey of stings
        result = getRegistryXmlFile(rootNode, elementList.toArray(), 0);

        // result equals null means that In xml file there was no match to the path
        if (result == null) {
            InfraException  exception = new InfraException(null, "No data exists in registry file ! path  "+m_registryReq.getPath());
            exception.setErrorNumber(ReqParameters.NO_DATA_EXIST_IN_REGISTRY_FILE);
            exception.setParameter("path", m_registryReq.getPath());
            throw exception;
        }

        return result;
    }

    private Element getDirContents(String currentPath) throws PssInternalException {

        // Sending the final path  to  getListOfRegistryFileData funtion.
        m_logger.fine("Getting list of data from registry files !!");

        File registryDir = new File(currentPath);

        try {
            //will hold the current node outside the internal recursions
            Element root = null;

            return getListOfRegistryFileData(registryDir, root);
        }
        catch (Exception e) {
            InfraException  exception = new InfraException(e,"Failed to get registry data of a directory and it's sub-directory!!");
            exception.setErrorNumberIfNotSet(ReqParameters.REQUEST_GET_DIRECTORY_FAILED);
               exception.setParameter("path", currentPath);
              exception.setLogData("1000329", new Object[] {currentPath});
              throw exception;
        }

    }

    /**
     * When the request version is not 9.5.0, for a certain get file's path, we return a different file, a "backup"  
     */
    private void updatePathForBackwardCompatible() {
        if (m_version.equals("9.5.0")) {
            return;
        }

        String path = m_registryReq.getPath();
        if (path.equals("/registry/products/infrastructure/logger/settings/loggers/")) {
             m_registryReq.setPath("/registry/products/infrastructure/logger/settings/old/loggers/");
            return;
        }
        
        if (path.equals("/registry/products/infrastructure/setup")) {
            m_registryReq.setPath("/registry/products/infrastructure/setup_old");
                 return;
        }
    }

    /**
     * Looks for the element in the XML registry file according to the path included in elementList(The elements as arrey).
     * @param rootNode
     * Parsed data from file saved on Directory Fig: Utils.parseFile return.
     * @param elementList
     * Path accepted in the client get request converted to arrey of strings by next tokens.
     * @param i
     * Loop counter.
     * @return
     * Element that includes the requested data.
     */
    public Element getRegistryXmlFile(Element rootNode, Object[] elementList, int i) {
        Element childElement = null;

        int length = elementList.length;

        //there are no more elements to retrieve AND the current node is the requested value
        if (rootNode.getName().equals(elementList[length - 1]) && i == length) {
            return rootNode;
        }

        if (!rootNode.getChildren().isEmpty()) {
            // getChild returns only the first child with this name, so a duplicated name is
            // followed through its first occurrence only.
            childElement = rootNode.getChild((String)elementList[i]);

            // childElement is null means that the path doesn't match that any parameter or LOPs in xml file. 
            if (childElement == null) {
                m_logger.fine("Get request :Parameter or list of parameters does'nt exist in registry !!!!");

                rootNode = null;

                return null;
            }

            // The recursive result, including null for no match, replaces rootNode and is returned
            // at the end.
            rootNode = getRegistryXmlFile(childElement, elementList, i + 1);
        }
        else {
            //there are no children under this element and there are more elements to check
            if (i != length - 1) {
                m_logger.fine("Get request: Parameter dont have value !!!");

                return null;
            }
            else if (!rootNode.getText().equals(null)) {
                return null;
            }
        }
        return rootNode;
    }

    //Action: Reading the data saved in directory.
    public Element getListOfRegistryFileData(File registryDir, Element AllDirData) throws PssInternalException {
        //the files and sub-directories of registryDir
        File[] ChildrenFileList = null;

        //will hold the final element that should be attached to the xml return
        //in case no previous res had been used we need to add an initial element and return it
        Element AllRegistryDirData = AllDirData;


        int numOfChildren = 0;

        // Only the outermost call passes null; recursive calls pass the element already attached
        // for the subdirectory.
        if (AllRegistryDirData == null) {
            // creates an hallow xml
            AllRegistryDirData = getLastToken(registryDir.getAbsolutePath());
        }

                // Created an array containing the files/subdirs under registryDir.
            ChildrenFileList = registryDir.listFiles();

            // An empty directory throws 11182, both at the top level and inside the recursion.
            if (ChildrenFileList.length == 0) {
                m_logger.fine("No files where under the requested directory " + registryDir.getAbsolutePath() + ".!!");
                InfraException exception = new InfraException(ReqParameters.NO_DATA_EXIST_IN_REGISTRY_DIRECTORY,"No data exists in the registry directory " + registryDir.getAbsolutePath());

                exception.setParameter("path", registryDir.getAbsolutePath());
                throw exception;
            }

        numOfChildren = ChildrenFileList.length;

        // Children are handled in the order listFiles returns, which File does not specify, so
        // sibling order in the result is not fixed.
        for (int i = 0; i < ChildrenFileList.length; i++) {
            //isFile means that the current file is a Xml later on we will send this data to a parsing proccess.
            if (ChildrenFileList[i].isFile()) {
                try {

                    String absPath = ChildrenFileList[i].getAbsolutePath();

                    int fileNameSuffixLength = ".xml".length();
                    int fileNameLength = absPath.length();

                    // Example: "/r/a.XML" gives suffix ".XML", which passes the case-insensitive
                    // check. Files ending in ".status" are skipped without logging.
                    String suffix = absPath.substring(fileNameLength - fileNameSuffixLength);

                    //If it is not a *.xml file, skip it
                    if (suffix.compareToIgnoreCase(".xml") != 0) {
                        if (!absPath.endsWith(".status")) {
                            m_logger.fine("Found unknown file under the registry: " + absPath);
                        }

                        continue;
                    }

                    Element rootNode = null;

                    rootNode = Utils.parseFile(absPath);

                    // A null parse result skips this file instead of failing the listing.
                    if (rootNode == null) {
                        m_logger.fine(
                            "Get all registry data from file failed ! path : " + absPath
                            + ". file doesn't exists !! continueing process next file in registry....  ");

                        continue;
                    }

                        // detach() moves the parsed root out of its document, since JDOM rejects
                        // an element that still has a parent. Returning on the last child gives
                        // the same result as leaving the loop.
                        if (i != numOfChildren -1)
                            AllRegistryDirData.addContent(rootNode.detach());
                        else{
                            AllRegistryDirData.addContent(rootNode.detach());
                            return AllRegistryDirData;
                        }
                }
                catch (Exception e) {
                    // Any other failure on a file aborts the whole listing. The reported path is
                    // the request path, not the file.
                    InfraException  exception = new InfraException(e,"Failed to get registry directory data! ");
                     exception.setErrorNumberIfNotSet(ReqParameters.REQUEST_GET_DIRECTORY_FAILED);
                      exception.setParameter("path", m_registryReq.getPath());
                      throw exception;
                }
            }
            //isDirectory means that the child in current workingDir is a dir as well
            else if (ChildrenFileList[i].isDirectory()) {
                try {
                    //recursively sending this path to get the data under it
                	Element newEntryNode = getLastToken(ChildrenFileList[i].getAbsolutePath());
                    // add the current to the running node
                    AllRegistryDirData.addContent(newEntryNode);
                    getListOfRegistryFileData(ChildrenFileList[i], newEntryNode);
                }
                catch (Exception e) {
                    InfraException  exception = new InfraException(e,"Failed to get registry directory data! ");
                     exception.setErrorNumberIfNotSet(ReqParameters.REQUEST_GET_DIRECTORY_FAILED);
                      exception.setParameter("path", m_registryReq.getPath());

                       //If folder is empty we don't consider it as an error.
                           if (exception.getErrorNumber() != ReqParameters.NO_DATA_EXIST_IN_REGISTRY_DIRECTORY){
                            exception.setLogData("1000331", new Object[] { m_registryReq.getPath() });
                            throw exception;
                           }
                }
            }
        }
        return AllRegistryDirData;
    }

    /**
     * Builds an empty element named after the last path segment. Example: "C:\reg\products"
     * becomes "C:/reg/products", and the element is named from "products" via
     * convertToValidXMLElementName.
     */
    private Element getLastToken(String currentPath) {

        Element lastToken = null;
        int lastSlashPosition = 0;
        int length = 0;

        currentPath = currentPath.replace('\\','/');
        length = currentPath.length();
        lastSlashPosition = (currentPath.lastIndexOf("/"));

        lastToken = new Element(RegistryUtils.convertToValidXMLElementName(currentPath.substring(lastSlashPosition + 1, length)));

        return lastToken;
    }
    
    /**
     * Always reports success without touching the file system.
     */
    public boolean directoryDeleter(File dir) {
        return true;
    }
    
    /**
     * Accepts any value, whether or not it is an element name.
     */
    @Override
    public boolean isValid(String value, boolean isElementName) {
        // unlimited characters
        return true;
    }

    /**
     * Always reports success without creating anything.
     */
    public boolean createPath(String path) {
        return true;
    }
    
    public void printResult(Element result){
        
        try {
            new XmlPrinter(result).print(System.out);
        } catch (PssInternalException e) {
            // Just ignore error on debug
        }

    }
}
