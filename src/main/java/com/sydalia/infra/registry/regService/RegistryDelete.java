/*
 * Deletes a registry entry named by a slash-separated path, which may end at a directory, at an
 * XML file, or at an element inside such a file. execute runs doDeleteLogic and turns a
 * PssInternalException into an error element. doDeleteLogic normalizes the path stored in
 * m_registryReq and walks it token by token from the registry root folder. At the target it does
 * one of three things: removes a directory tree through Utils, deletes the .xml file through
 * deleteFile, or parses the file, detaches the element found by deleteRegistryXMLFile and writes
 * the tree back. Files and directories are obtained through LockingEngine.get before being
 * touched.
 */
package com.sydalia.infra.registry.regService;

import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.registry.sync.RegistryProxySpecificFiles;
import com.sydalia.shared.communication.CommunicationRootFolder;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.logger.Logger;
import com.sydalia.shared.registry.RegistryUtils;
import com.sydalia.shared.registry.ReqParameters;
import com.sydalia.shared.util.locking.LockingEngine;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedList;
import java.util.StringTokenizer;

import org.jdom.Element;

/**
 * Deletes data from the file based registry.
 */

public final class RegistryDelete extends RegistryFileSystem {

    /**
     * Keeps the request in m_registryReq; doDeleteLogic later reads it and overwrites its path
     * with the normalized form.
     */
    public RegistryDelete(RegistryRequest regReq)
    {
        super(regReq);
    }

    private static Logger logger = RegistryLogger.getLogger();

    /**
     * Deletes one file while holding the monitor of the File object that LockingEngine returns for
     * the name, and reports the outcome as a boolean instead of throwing. Utils.addIndication is
     * called before the delete and again after a successful one; a failed delete gets only the
     * first call and returns false. A PssInternalException from the lookup or an indication call
     * is logged at WARNING with the file name and also yields false.
     */
    private synchronized boolean deleteFile(String fileName)
    {
        try {
            File fileToBeDeleted = LockingEngine.get(fileName);

            // SYNC LOCK
            synchronized(fileToBeDeleted) {
                Utils.addIndication(fileName);
                if (fileToBeDeleted.delete()) {
                    Utils.addIndication(fileName);
                    return true;
                }
            }
            // END OF SYNC LOCK

            logger.fine("Failed to delete file :" + fileName);
            return false;
        }
        catch (PssInternalException se)
        {
            logger.log(Level.WARNING, "1000322", null, new Object[]{fileName}, se);
            return false;
        }
    }

    /**
     * The method is synchronized on this instance, so two threads cannot run the same request
     * object at once.
     */
    public synchronized Element execute()
    {
        try {
            return doDeleteLogic();
        }catch (PssInternalException e){
            return ReqParameters.getErrorElement(e);
        }
    }

///////////////////////////////////////////////////////////////////////////////////////////
//////////// DATA DELETE AGENT ////////////
///////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Delete data request
     * @return Element : delete request response
     */
    private Element doDeleteLogic() throws PssInternalException
    {
        String currentToken = null;
        String currentElement = null; // contain the current element in the path
        String fileToBeDeleted = null; // contain the delete request file location
        String result = null;  // contain delete request results
        LinkedList<String> elementList = new LinkedList<String>(); //contain the element tree (path)
        Element rootNode = null; // contain the XML root node

        //cheking delete path exsists
        if (m_registryReq.getPath().equals("")) {
            logger.fine("Error in getting from registry: Path value is null !!");
            throw new InfraException(ReqParameters.REQUEST_DELETE_PATH_VLAUE_IS_NULL, "Failed to delete from registry . the path parameter value is empty.");
        }

        // Backslashes become slashes first, so convertToValidRegistryPath and the tokenizer see
        // only '/' separators; for example "products\infra" becomes "products/infra".
        m_registryReq.setPath(m_registryReq.getPath().replace('\\','/'));
        m_registryReq.setPath(RegistryUtils.convertToValidRegistryPath(m_registryReq.getPath()));
        try
        {
            // In the main JVM, a thread other than the main thread skips the delete and reports
            // success, unless the path is one of the proxy-specific registry files. If this check
            // throws, the warning is logged and the delete goes ahead.
            if (!MainThread.isMainThread() && MainThread.isMainJvm() && (!RegistryProxySpecificFiles.isSpecificRegistry(m_registryReq.getPath())))
            {
                return ReqParameters.getSucceededElement("No need to delete the delete was done in the main!");
            }
        }catch (PssInternalException e){
            logger.warning(e);
        }

        // Delimiters are not returned as tokens, so repeated slashes never yield empty names.
        StringTokenizer strToken = new StringTokenizer(m_registryReq.getPath(), "/", false);
        String currentPath = CommunicationRootFolder.getFullPath(ReqParameters.REGISTRY_ROOT_PATH); // start location

        // start path tree tracking (e.g products/products/infrasql)
        while (strToken.hasMoreTokens()) {
            currentToken = strToken.nextToken();
            currentPath = currentPath.concat(currentToken);

            // there is more sub directories
            if (isDir(currentPath) && strToken.hasMoreElements()) {
                currentPath = currentPath.concat("/");
            }

            //the path ends with a directory
            else if (isDir(currentPath) && !strToken.hasMoreElements()) {
                logger.fine("Start to delete directory from registry.....");
                File dirToBeDeleted = LockingEngine.get(currentPath);
                if (!dirToBeDeleted.canWrite()) {
                    logger.fine("Can't access directory " + currentPath + "!!(directory is read only)");

                    InfraException exception = new InfraException(null, "Failed to delete directory from registry ! the directory has read only privilages.");
                    exception.setErrorNumber(ReqParameters.REQUEST_DELETE_DIRECTORY_FAILED);
                    exception.setParameter("path", currentPath);
                    throw exception;
                }
                try
                {
                    // A failure here arrives as InfraException and is rethrown wrapped, with
                    // REQUEST_DELETE_DIRECTORY_FAILED and the directory path.
                    Utils.directoryDeleter(dirToBeDeleted);
                    dirToBeDeleted = null;

                    return ReqParameters.getSucceededElement("Succeed to delete directory from registry !");
                }
                catch (InfraException e)
                {
                    logger.log(Level.SEVERE, "1000328", null, new Object[]{currentPath}, e);

                    InfraException exception = new InfraException(e, "Failed to delete directory from registry ! the directory has read only privilages.");
                    exception.setErrorNumber(ReqParameters.REQUEST_DELETE_DIRECTORY_FAILED);
                    exception.setParameter("path", currentPath);
                    throw exception;
                }
            }

            //registry file found , delete the whole file
            else if (isFile(currentPath.concat(".xml")) && !strToken.hasMoreElements()) {
                //Destroy the file ...!!!!!
                logger.fine("Deleting  file from registry... ");
                fileToBeDeleted = currentPath.concat(".xml");

                // A false from deleteFile becomes a REQUEST_DELETE_FAILED exception whose path
                // parameter lacks the .xml suffix.
                if (!deleteFile(fileToBeDeleted)) {
                    logger.fine("Error in delete registry file  :"+fileToBeDeleted+":delete registry file failed !! ");

                    InfraException exception = new InfraException(null, "Failed to delete registry file :" +  fileToBeDeleted + " !");
                    exception.setErrorNumber(ReqParameters.REQUEST_DELETE_FAILED);
                    exception.setParameter("path", currentPath);
                    throw exception;
                }

                return ReqParameters.getSucceededElement("delete registry file "+fileToBeDeleted+" succeeded !!");
            }

            //deleting content of a file without destroying it
            else if (isFile(currentPath.concat(".xml")) && strToken.hasMoreElements()) {
                logger.fine("Starting to delete from file... \n");
                // contain the element tree (path to element in XML)
                while (strToken.hasMoreTokens()) {
                    currentElement = strToken.nextToken();
                    elementList.add(currentElement);
                }

                try
                {
                    rootNode = Utils.parseFile(currentPath.concat(".xml")); // XML root node
                } catch (InfraException e) {
                    logger.log(Level.FINE, "-1", "Failed to delete registry file :" + currentPath.concat(".xml"), null, e);

                    InfraException exception = new InfraException(e, "Failed to delete registry file :" +  currentPath.concat(".xml") + "!");
                    exception.setErrorNumber(ReqParameters.PARSE_FILE_FAILED);
                    exception.setParameter("path", currentPath);
                    throw exception;
                }
                // A null parse result is treated as a missing file and reported with
                // FAILED_ON_FILE_OR_DIRECTORY_DOESNT_EXIST_IN_REGISTRY.
                if (rootNode == null)
                {
                    logger.fine("Delete registry data from file failed ! path : " + currentPath + ". file doesn't exists !!");

                    InfraException exception = new InfraException(null, "Delete registry data from file failed ! path : " + currentPath + ". file doesn't exists !!");
                    exception.setErrorNumber(ReqParameters.FAILED_ON_FILE_OR_DIRECTORY_DOESNT_EXIST_IN_REGISTRY);
                    exception.setParameter("path", currentPath);
                    throw exception;
                }
                // The search starts at depth 0 on the file's root element, whose own name is not
                // part of the element path.
                result = deleteRegistryXMLFile(rootNode, elementList.toArray(), 0);
                // On failure the result holds a numeric code as text, for example
                // String.valueOf(NO_DATA_EXIST_IN_REGISTRY_FILE), so Integer.valueOf turns it back
                // into the exception's error number.
                if (!ReqParameters.REQUEST_SUCCEEDED.equals(result))
                {
                    InfraException exception = new InfraException(null , "no data exit");
                    exception.setErrorNumber(Integer.valueOf(result));
                    exception.setParameter("path", currentPath);

                    throw exception;
                }

                try
                {
                    // The detach changed only the in-memory tree, so the whole tree is written
                    // back over the same file.
                    Utils.writeFile(LockingEngine.get(currentPath.concat(".xml")), rootNode, false);
                }
                catch (FileNotFoundException e)
                {
                    logger.log(Level.FINE, "-1", "file not found .Path:" + currentPath.concat(".xml"), null, e);

                    return ReqParameters.getSucceededElement();
                }
                catch (Exception e)
                {
                    logger.log(Level.FINE, "-1", "Failed to delete registry file :" + currentPath.concat(".xml"), null, e);

                    InfraException exception = new InfraException(e, "Registry file :" + currentPath.concat(".xml") + "not found !");
                    exception.setErrorNumber(ReqParameters.REQUEST_DELETE_FAILED);
                    exception.setParameter("path", currentPath);
                    throw exception;
                }

            } else
            {
                logger.log(Level.FINE, "1000328", null, new Object[]{currentPath.concat(".xml")});

                InfraException exception = new InfraException(null, "Failed to delete registry file :" +  currentPath.concat(".xml") + " , file doesn't exists!");
                exception.setErrorNumber(ReqParameters.FAILED_ON_FILE_OR_DIRECTORY_DOESNT_EXIST_IN_REGISTRY);
                exception.setParameter("path", currentPath);
                throw exception;
            }

        }
        // return success result
        return ReqParameters.getSucceededElement();
    }
    /**
     * Removes the element at the end of the given element path from the XML tree.
     * @param rootNode : the XML root node
     * @param elementList :  the element tree (path)
     * @param i : the current depth in the element tree
     * @return String : the status code
     */
    public String deleteRegistryXMLFile(Element rootNode, Object [] elementList, int i)
    {
        // The root element's own name is not part of the path. elementList[0] names a child of
        // rootNode, and i indexes the next name to look up. The node named by the last path
        // entry reached through the whole path is detached together with its subtree.
        Element childElement = null;
        Element parentElement = null;
        int length = elementList.length;

        //looking for last node in the tree path
        if (i == length)
        {
            parentElement = (Element) rootNode.getParent();
            // Removing the node from the parent's live content list detaches it together with its
            // subtree.
            parentElement.getContent().remove(rootNode); //detach the data for the XML file
            return ReqParameters.REQUEST_SUCCEEDED;
        }

        else if (!rootNode.getChildren().isEmpty())
        {
            //looks for childs with the name in correct order
            childElement = rootNode.getChild((String)elementList[i]);

            //no more childs in the tree (failure)
            if (childElement==null)
            {
                return String.valueOf(ReqParameters.NO_DATA_EXIST_IN_REGISTRY_FILE);
            }
            //next level in the XML tree
            return deleteRegistryXMLFile(childElement, elementList, ++i);
        }

        // A leaf reached before the path is used up also reports NO_DATA_EXIST_IN_REGISTRY_FILE.
        return String.valueOf(ReqParameters.NO_DATA_EXIST_IN_REGISTRY_FILE);
    }
/////////////////////////////////////////////////////////////////////////////////////////////////////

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

    @Override
    public boolean isValid(String value, boolean isElementName) {
        return true;
    }
}
