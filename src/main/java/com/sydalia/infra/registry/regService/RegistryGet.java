/*
 * Reads registry data named by a slash-separated path and returns it as a JDOM Element. execute
 * runs doGetLogic and converts a PssInternalException into an error element. doGetLogic normalizes
 * the path and walks it from the registry root folder. A directory at the end is gathered by
 * getListOfRegistryFileData into one tree of its .xml files and sub-directories, with getLastToken
 * naming each directory element. A file at the end is returned as its parsed root, and a file
 * followed by more tokens is searched by getRegistryXMLFile for the named element.
 */
package com.sydalia.infra.registry.regService;

import com.sydalia.shared.communication.CommunicationRootFolder;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.logger.Logger;
import com.sydalia.shared.registry.RegistryUtils;
import com.sydalia.shared.registry.ReqParameters;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.File;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import org.jdom.Element;

/**
 * Reads data from the file based registry.
 */

public final class RegistryGet extends RegistryFileSystem {

    /**
     * Keeps the request; doGetLogic overwrites its path with the normalized form.
     */
    public RegistryGet(RegistryRequest regReq)
    {
        super(regReq);
    }

    private static Logger logger = RegistryLogger.getLogger();

    /**
     * Any exception while checking counts as the file existing.
     */
    @Override
    public synchronized boolean isFile(String fileName)
    {
        try
        {
            return (isFile(new File(fileName)));
        }
        catch(Exception e)
        {
            return true;
        }

    }


    /**
     * Any exception while checking counts as not a directory.
     */
    @Override
    public synchronized boolean isDir(String dirName)
    {
        try
        {
            return (isDir(new File(dirName)));
        }
        catch(Exception e)
        {
            return false;
        }
    }

    /**
     * Synchronized on this instance, so one request object is not processed by two threads at
     * once.
     */
    public synchronized Element execute(){
        try {
            return doGetLogic();
        }catch (PssInternalException e){
            return ReqParameters.getErrorElement(e);
        }
    }

///////////////////////////////////////////////////////////////////////////////////////////
//////////// DATA EXTRACTION AGENT ////////////
///////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Get data from registry
     * @return
     *  Element : get request response
     */
    private Element doGetLogic() throws PssInternalException{
        String currentToken = null;
        String currentElement = null;
        Element rootNode = null;
        Element elementRegResult = null;
        LinkedList<String> elementList = new LinkedList<String>();


        // An empty path is rejected; otherwise the walk below would not run and null would be
        // returned.
        if (m_registryReq.getPath().equals("")) {
            logger.fine("!Error in getting from registry: Path value is null !!");

            throw new InfraException(ReqParameters.REQUEST_GET_PATH_VLAUE_IS_NULL, "Failed to get from registry ! the path parameter value is empty.");
        }

        // Backslashes become slashes so convertToValidRegistryPath and the tokenizer see only '/'
        // separators.
        m_registryReq.setPath(m_registryReq.getPath().replace('\\','/'));
        m_registryReq.setPath(RegistryUtils.convertToValidRegistryPath(m_registryReq.getPath()));

        StringTokenizer strToken = new StringTokenizer(m_registryReq.getPath(), "/", false);
        String currentPath = CommunicationRootFolder.getFullPath(ReqParameters.REGISTRY_ROOT_PATH); // start location

        // start path tree tracking (e.g products/products/infrasql)
        while (strToken.hasMoreTokens()) {
            try
            {
                currentToken = strToken.nextToken();
                currentPath = currentPath.concat(currentToken);
            }
            catch (NoSuchElementException e)
            {
                // elementRegResult is still null at this point.
                return elementRegResult;
            }

            // descend into sub directories
            if (isDir(currentPath) && strToken.hasMoreElements()) {
                currentPath = currentPath.concat("/");
            }

            //looking for the last files in the last directory
            else if (isDir(currentPath) && !strToken.hasMoreElements()) {
                logger.fine("Getting list of data from registry files !!");
                File registryDir = new File(currentPath);
                try
                {
                    Element root = null;
                    return getListOfRegistryFileData(registryDir, root);
                }
                catch (Exception e)
                {
                    logger.log(Level.WARNING, "1000329", null,new Object[]{currentPath}, e);

                    InfraException exception = new InfraException(e, "Failed to get registry data of a directory and it's sub-directory!!");
                    // REQUEST_GET_DIRECTORY_FAILED is filled in only when no error number is
                    // already set.
                    exception.setErrorNumberIfNotSet(ReqParameters.REQUEST_GET_DIRECTORY_FAILED);
                    exception.setParameter("path", currentPath);
                    throw exception;
                }
            }

            // now searching inside the file
            else if (isFile(currentPath.concat(".xml")) && strToken.hasMoreElements()) {
                logger.fine("Start Getting parameters from registry file ...");
                // contain the element tree (path to element in XML)
                while (strToken.hasMoreTokens()) {
                    currentElement = strToken.nextToken();
                    elementList.add(currentElement);
                }

                try
                {
                    rootNode = Utils.parseFile(currentPath.concat(".xml")); // XML root node
                }
                catch (Exception e)
                {
                    logger.log(Level.SEVERE, "1000330", null,new Object[]{m_registryReq.getPath()}, e);
                    InfraException exception = new InfraException(e, "Failed to get a branch/parameter from a registry file " + m_registryReq.getPath());
                    exception.setErrorNumberIfNotSet(ReqParameters.REQUEST_GET_PARAMETER_FAILED);
                    exception.setParameter("path", m_registryReq.getPath());
                    throw exception;
                }
                // A null parse result is treated as a missing file and reported as
                // NO_DATA_EXIST_IN_REGISTRY_FILE.
                if (rootNode == null)
                {
                    logger.fine("Get registry data from file failed ! path : " + currentPath + ". file doesn't exists !!");

                    InfraException exception = new InfraException(null, "Get registry data from file failed ! path : " + currentPath + ". file doesn't exists !!");
                    exception.setErrorNumber(ReqParameters.NO_DATA_EXIST_IN_REGISTRY_FILE);
                    exception.setParameter("path", currentPath);
                    throw exception;
                }

                // The search starts at depth 0 on the root element, whose own name is not part of
                // the element path.
                elementRegResult = getRegistryXMLFile(rootNode, elementList.toArray(), 0);
                // Null means a path element was missing or a leaf was reached before the path
                // ended.
                if (elementRegResult == null)
                {
                    InfraException exception = new InfraException(null, "No data exists in registry file ! path  " + m_registryReq.getPath());
                    exception.setErrorNumber(ReqParameters.NO_DATA_EXIST_IN_REGISTRY_FILE);
                    exception.setParameter("path", m_registryReq.getPath());
                    throw exception;
                }

                return elementRegResult;
            }

            //GET ALL FILE DATA
            else if (isFile(currentPath.concat(".xml")) && !strToken.hasMoreElements()) {
                logger.fine("Start Getting all parameters from registry file...");

                try
                {
                    rootNode = Utils.parseFile(currentPath.concat(".xml"));
                }
                catch (Exception e)
                {
                    logger.log(Level.FINE, "-1", "Error in get registry file "+m_registryReq.getPath()+" request :Failed to Get all parameters from registry file ", null, e);

                    InfraException exception = new InfraException(e, "Failed to get registry file !path :" + m_registryReq.getPath());
                    exception.setErrorNumberIfNotSet(ReqParameters.REQUEST_GET_FILE_FAILED);
                    exception.setParameter("path", m_registryReq.getPath());
                    throw exception;
                }

                if (rootNode == null) {
                    logger.fine("Get registry data from file failed ! path : " + currentPath + ". file doesn't exists !!");

                    InfraException exception = new InfraException(null, "Get registry data from file failed ! path : " + currentPath + ". file doesn't exists !!");
                    exception.setErrorNumber(ReqParameters.NO_DATA_EXIST_IN_REGISTRY_FILE);
                    exception.setParameter("path", currentPath);
                    throw exception;
                }

                return rootNode;
            }
            else
            {
                InfraException exception = new InfraException(null, "Failed to get registry data .path " + m_registryReq.getPath() + " doesn't exists .");
                exception.setErrorNumber(ReqParameters.REQUEST_GET_FILE_FAILED);
                exception.setParameter("path", m_registryReq.getPath());
                throw exception;
            }

        }
        // Reached only when the normalized path has no tokens at all, since every other pass
        // returns, throws or leaves tokens to read; the result is then null.
        return elementRegResult;
    }
    /**
     * Finds the element at the end of the given element path in the XML tree.
     * @param rootNode : the XML root node (Element)
     * @param elementList : the element tree (path)
     * @param i : the current depth in the element tree
     * @return Element : value in registry
     */
    public Element getRegistryXMLFile(Element rootNode, Object [] elementList, int i)
    {
        Element childElement = null;
        int length = elementList.length;

        //looking for last node in the tree path
        if (rootNode.getName().equals(elementList[length-1])&& i == length )
        {
            return rootNode;
        }

        //looks for childs with the name in correct order
        else if (!rootNode.getChildren().isEmpty())
        {
            // For ["c","d"] the search goes from the root to child c at i 0, then to child d at i
            // 1, and at i 2 the name test passes and d is returned. getChild picks the first child
            // with the name.
            childElement = rootNode.getChild((String)elementList[i]);

            //no more childs in the tree (failure)
            if (childElement==null)
            {
                logger.fine("Get request :Parameter or list of parameters does'nt exist in registry !!!!");
                rootNode = null;
                return null;
            }
            //next level in the XML tree
            rootNode = getRegistryXMLFile(childElement, elementList, i+1);
        }
        //leaf element (Get request: Parameter dont have value)
        else
        {
            // A leaf reached more than one step before the end of the path yields null.
            if (i != length-1)
            {
                logger.fine("Get request: Parameter dont have value !!!");
                return null;
            }

            if (!(rootNode.getText().equals(null)))
            {
                return null;
            }

        }
        return rootNode;
    }
    /**
     * Collects the data of all registry files under a directory and its sub directories.
     * @param registryDir : the request directory path to extract from  (e.g C:/pre-isd-f/Registry/precise/...)
     * @param AllDirData  : the XML node representing the root directory in the request for example
     *						the node representing a request for pre-isd-f will be <pre-isd-f />
     * @return Element : value in registry
     */
    public Element getListOfRegistryFileData(File registryDir, Element AllDirData) throws PssInternalException{
        // AllDirData is the element that results are added to; null marks the top-level call.
        Element AllRegistryDirData = AllDirData;

        // this is the first run
        if (AllRegistryDirData == null)
        {
            // For registryDir C:\reg\products the top element is <products/>.
            AllRegistryDirData = getLastToken(registryDir.getAbsolutePath());
        }

        // listFiles guarantees no order, so the order of children in the result follows the file
        // system listing.
        File[] ChildrenFileList =  registryDir.listFiles();

        // empty directory
        if (ChildrenFileList.length == 0) {
            logger.fine("No files where under the requested directory " + registryDir.getAbsolutePath() + ".!!");

            InfraException exception = new InfraException(ReqParameters.NO_DATA_EXIST_IN_REGISTRY_DIRECTORY, "No data exists in the registry directory " + registryDir.getAbsolutePath() + "");
            exception.setParameter("path", registryDir.getAbsolutePath());
            throw exception;
        }

        int numOfChildren = ChildrenFileList.length;

        //building the representation of the requested directory
        for (int i = 0; i < numOfChildren ; i++)
        {
            if (ChildrenFileList[i].isFile())
            {
                try
                {
                    String absPath = ChildrenFileList[i].getAbsolutePath();
                    // Case-insensitive suffix test: "a.XML" is read, "a.status" is skipped
                    // silently, and any other file is logged and skipped.
                    if(absPath.substring(absPath.length() - ".xml".length()).compareToIgnoreCase(".xml") != 0)
                    {
                        if (!absPath.endsWith(".status"))
                        {
                            logger.fine("Found unknown file under the registry: " + absPath);
                        }
                        continue;
                    }

                    Element rootNode = Utils.parseFile(absPath);
                    if (rootNode == null)
                    {
                        logger.fine("Get all registry data from file failed ! path : "+absPath+". file doesn't exists !! continueing process next file in registry....  ");
                        continue;
                    }

                    // Each parsed root is detached from its document so it can be added under the
                    // directory element. A file listed last ends the method here with the same
                    // result the end of the loop would give.
                    if (i != (numOfChildren - 1))
                    {
                        AllRegistryDirData.addContent(rootNode.detach());
                    }
                    else
                    {
                        AllRegistryDirData.addContent(rootNode.detach());
                        return AllRegistryDirData;
                    }
                }catch(Exception e)
                {
                    InfraException exception = new InfraException(e, "Failed to get registry directory data! ");
                    exception.setErrorNumberIfNotSet(ReqParameters.REQUEST_GET_DIRECTORY_FAILED);
                    exception.setParameter("path", m_registryReq.getPath());
                    throw exception;
                }
            }

            else if (ChildrenFileList[i].isDirectory())
            {
                try
                {
                    // The sub-directory element is attached to its parent before it is filled, so
                    // if the failure is swallowed below, the element stays in the result, empty or
                    // partly filled.
                    Element newEntryNode = getLastToken(ChildrenFileList[i].getAbsolutePath());
                    AllRegistryDirData.addContent(newEntryNode);
                    getListOfRegistryFileData(ChildrenFileList[i], newEntryNode);
                }
                catch (Exception e){
                    InfraException exception = new InfraException(e, "Failed to get registry directory data! ");
                    exception.setErrorNumberIfNotSet(ReqParameters.REQUEST_GET_DIRECTORY_FAILED);
                    exception.setParameter("path", m_registryReq.getPath());

                    // empty sub directories are skipped
                    if (exception.getErrorNumber() != ReqParameters.NO_DATA_EXIST_IN_REGISTRY_DIRECTORY)
                    {
                        logger.log(Level.WARNING, "1000331", null,new Object[]{m_registryReq.getPath()}, e);
                        throw exception;
                    }
                }
            }
        }

        return AllRegistryDirData;
    }
    /**
     * extract from  (e.g C:/pre-isd-f/Registry/precise/...)
     * @param currentPath
     * @return Element :
     * 	a node represents the last token (folder) in the tree for example
     *  c:/pre-isd-f/Registry/pre-isd-f the node will be pre-isd-f (<pre-isd-f />)
     */
    private Element getLastToken(String currentPath){

        // Backslashes become slashes so Windows paths split the same way; with no slash,
        // lastIndexOf gives -1 and the whole string is used. For example, "C:\reg\products" gives
        // <products/> after convertToValidXMLElementName.
        Element lastToken = null;
        int lastSlashPosition = 0;
        int length = 0;
        currentPath = currentPath.replace('\\','/');
        length = currentPath.length();

        lastSlashPosition = currentPath.lastIndexOf('/');

        lastToken = new Element(RegistryUtils.convertToValidXMLElementName(currentPath.substring(lastSlashPosition + 1, length)));
        return lastToken;
    }

    /**
     * Deletes nothing and always returns true.
     */
    public boolean directoryDeleter(File dir)
    {
        return true;
    }


    /**
     * Accepts every value, whatever the flag.
     */
    @Override
    public boolean isValid(String value, boolean isElementName)
    {
        return true;
    }


    /**
     * Creates nothing and always returns true.
     */
    public boolean createPath(String path)
    {
        return true;
    }

    /**
     * print Element to stdout
     * @param result Element to be printed
     */
    public void printResult(Element result){
        try
        {
            new XmlPrinter(result).print(System.out);
        }
        catch (PssInternalException e)
        {
        }
    }
}
