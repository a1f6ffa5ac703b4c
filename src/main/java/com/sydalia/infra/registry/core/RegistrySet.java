/*
 * Handles a registry set request by walking a slash-separated path from the registry root through
 * directories until it reaches a file or its end, then choosing an action from where it stopped.
 * Tokens left past an existing XML file name elements that setRegistryXMLFile finds or creates
 * before the file is written back; a path ending at such a file sets the root text; with directory
 * creation allowed, createPath makes the missing directories and file. Failures are raised as
 * InfraException with error number, parameters and log data, and execute returns them as an error
 * element.
 */
package com.sydalia.infra.registry.core;

import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.registry.sync.RegistryProxySpecificFiles;
import com.sydalia.shared.communication.CommunicationRootFolder;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.locking.LockingEngine;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.registry.RegistryUtils;
import com.sydalia.shared.registry.ReqParameters;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedList;
import java.util.StringTokenizer;

import org.jdom.Element;

/**
 * This class is responsible for handling Registry Set requests.
 */
public class RegistrySet extends RegistrySetOperation
{
    public RegistrySet(RegistryRequest regReq)
    {
        super(regReq);
    }

    /**
     * Executes Set registry request logic and returns the response as a JDOM element.
     * 
     * @return the response from the Registry Set request
     */
    @Override
    public synchronized Element execute() throws PssInternalException
    {
        // A PssInternalException from doSetLogic is returned as an error element instead of being
        // thrown.
        try {
            return doSetLogic();
        } catch (PssInternalException e) {
            return ReqParameters.getErrorElement(e, m_logger);
        }
    }

    private Element doSetLogic() throws PssInternalException
    {   
        String                       currentToken = null;
        String                       currentElement = null;
        String                       strFileFullName = null;
       
        LinkedList<String> elementList   = new LinkedList<String>();
        Element rootNode = null;

        if (m_registryReq.getPath().equals(""))
        {
            InfraException exception = new InfraException(
                                                          ReqParameters.REQUEST_SET_PATH_VLAUE_IS_NULL,
                                                          "Registry set request parameter path is empty !");
            exception.setLogData("1000308", null);
            throw exception;
        }

        // The value is checked with flag false, before the path is normalized; element and
        // directory names below are checked with true.
        if(!isValid(((RegSetRequestType)m_registryReq).getValue() ,false))
        {
            String value = ((RegSetRequestType)m_registryReq).getValue();
            InfraException exception = new InfraException(
                                                          ReqParameters.INVALID_PARAMETER_VALUE,
                                                          "Registry set request parameter value is invalid !");
            exception.setParameter("value", value);
            exception.setParameter("path", m_registryReq.getPath());
            exception.setLogData("1000309", new Object[]{value});
            throw exception;
        }
        
        // Backslashes become slashes first because the tokenizer below splits on '/' only;
        // createPath also receives this converted path.
        m_registryReq.setPath(m_registryReq.getPath().replace('\\','/'));
        m_registryReq.setPath(RegistryUtils.convertToValidRegistryPath(m_registryReq.getPath()));
        
        //Registry proxy specific stuff
        if (!MainThread.isMainThread() && MainThread.isMainJvm() && !RegistryProxySpecificFiles.isSpecificRegistry(m_registryReq.getPath()))
        {
            return ReqParameters.getSucceededElement("No need to create, the create was done in the main!");
        }
        //End Registry proxy specific stuff
        
        StringTokenizer strToken = new StringTokenizer(m_registryReq.getPath(), "/", false);
        
        String           currentPath  = CommunicationRootFolder.getFullPath(ReqParameters.REGISTRY_ROOT_PATH);
        
        // Example: for "a/b/c/d" where a and a/b are directories and a/b/c.xml is a file, the loop
        // stops at ".../a/b/c" with "d" still to read. A path with no tokens returns success here
        // with no change.
        while (true)
        {
            if (!strToken.hasMoreTokens())
            {
                return ReqParameters.getSucceededElement("Registry set request executed successfully!");
            }

            currentToken = strToken.nextToken();
            
            currentPath  = currentPath.concat(currentToken);
            
            if (isDir(currentPath) && strToken.hasMoreElements())
            {
                currentPath = currentPath.concat("/");
            }
            else
            {
                break;
            }
        }
        
        if(isDir(currentPath) && (!strToken.hasMoreElements()))
        {
            // The path ends at a directory.
            InfraException exception = new InfraException(
                                                          ReqParameters.REQUEST_SET_FAIL_CANT_SET_DIRECTORY,
                                                          "Registry set request can't set directory " + currentPath + " !");
            exception.setParameter("path", currentPath);
            exception.setLogData("1000310", new Object[]{currentPath});
            throw exception;
        }
        else if(isFile((currentPath.concat(".xml"))) && strToken.hasMoreElements()) // we reached end of file and have remaining path.
        {
             // Some left behind are actually elements/branches we can set.
            while(strToken.hasMoreTokens()) 
            {
                currentElement = strToken.nextToken();

                // The first invalid element name aborts before the file is opened.
                if(!isValid(currentElement ,true))
                {
                    m_logger.fine("Error in registry set request:Illegal prameter name " + currentElement + ", cant set registry file.");
                    InfraException exception = new InfraException(
                                                                  ReqParameters.INVALID_PARAMETER_NAME,
                                                                  "Illegal name: " + currentElement + " cant set registry "
                                                                  + m_registryReq.getPath());
                    exception.setParameter("path", m_registryReq.getPath());
                    exception.setParameter("name", currentElement);                    
                    throw exception;
                }

                elementList.add(currentElement);
            }

            // lock and open files path for writing
            try
            {
                strFileFullName = currentPath.concat(".xml");
                // A null result from parseFile is reported as a missing registry file.
                rootNode = Utils.parseFile(strFileFullName);
                
                if (rootNode == null)
                {
                    InfraException exception = new InfraException(
                                                                  ReqParameters.FAILED_ON_FILE_OR_DIRECTORY_DOESNT_EXIST_IN_REGISTRY,
                                                                  "Registry set request failed to set branch into a registry file !");
                    exception.setParameter("path", currentPath);
                    exception.setLogData("1000314", new Object[]{currentPath});
                    throw exception;
                }

                // elementList holds only the tokens after the file name, ["d"] in the example
                // above, and the descent starts at the file's root with index 0.
                if (setRegistryXMLFile( rootNode,  elementList.toArray(),  0) == false)
                {
                    InfraException exception = new InfraException(
                                                                  null,
                                                                  "Registry set request failed to set branch into a registry file !");
                    exception.setErrorNumber(11161);
                    exception.setParameter("path", currentPath);
                    exception.setLogData("1000312", new Object[]{currentPath});
                    throw exception;
                }

                // Reached only after the whole element path was set in memory, so every failure
                // above leaves the file unchanged.
                Utils.writeFile(LockingEngine.get(strFileFullName), rootNode, false);

                m_logger.fine("Set registry file succeeded ."); 
                return ReqParameters.getSucceededElement("Registry set request succeeded !");
            }
            catch (FileNotFoundException e)
            {
                InfraException exception = new InfraException(
                                                              e,
                                                              "Registry set request failed. registry file or directory doesn't exists !");
                exception.setErrorNumber(ReqParameters.FAILED_ON_FILE_OR_DIRECTORY_DOESNT_EXIST_IN_REGISTRY);
                exception.setParameter("path", currentPath);
                exception.setLogData("1000311", new Object[]{currentPath});
                throw exception;
            }
            catch (Exception e)
            {
               
                // The InfraExceptions raised inside this try land here too and are rewrapped with
                // error number 11161, their own number surviving only in the cause.
                InfraException exception = new InfraException(
                                                              e,
                                                              "Registry set request failed !");
                exception.setErrorNumber(11161);
                exception.setParameter("path", currentPath);
                exception.setLogData("1000312", new Object[]{currentPath});
                throw exception; 
            }
        }
        else if(isFile((currentPath.concat(".xml"))) && (!strToken.hasMoreElements()) && (!((RegSetRequestType)m_registryReq).canCreateDir())) // we reached end of file.
        {
                // Set the value of the reached node.
            currentElement = ((RegSetRequestType)m_registryReq).getValue();
            if(!isValid(currentElement ,false))
            {
                InfraException exception = new InfraException(
                                                              ReqParameters.INVALID_PARAMETER_NAME,
                                                              "Illegal name: " + currentElement + " cant set registry "
                                                              + m_registryReq.getPath());
                exception.setParameter("path", m_registryReq.getPath());
                exception.setParameter("name", currentElement);
                exception.setLogData("1000313", new Object[]{currentElement});
                throw exception;
            }

            elementList.add(currentElement);

            try
            {
                strFileFullName = currentPath.concat(".xml");
                rootNode = Utils.parseFile(strFileFullName);
                // JDOM's setText replaces all content of the root, child elements included, so the
                // file ends up holding the root with just the value.
                Utils.writeFile(LockingEngine.get(strFileFullName), rootNode.setText(currentElement), false);

                m_logger.fine("Set registry file succeeded !!");
                return ReqParameters.getSucceededElement();
            }
            catch (FileNotFoundException e)
            {
                InfraException exception = new InfraException(
                                                              e,
                                                              "Registry set request failed. registry file or directory doesn't exists !");
                exception.setErrorNumber(ReqParameters.FAILED_ON_FILE_OR_DIRECTORY_DOESNT_EXIST_IN_REGISTRY);
                exception.setParameter("path", currentPath);
                exception.setLogData("1000311", new Object[]{currentPath});
                throw exception;
            }
            catch (Exception e)
            {
                InfraException exception = new InfraException(
                                                              e,
                                                              "Registry set request failed !");
                exception.setErrorNumber(11161);
                exception.setParameter("path", currentPath);
                exception.setLogData("1000312", new Object[]{currentPath});
                throw exception; 
            }
        }
        else if(!isFileExist(currentPath) && ((RegSetRequestType)m_registryReq).canCreateDir()) // in case of setting new registry need to
        { //open the file and all the directories connecting this file
            m_logger.fine("Directory doesnt exist in path. Starting to create new path in registry..");
            try
            {
                // The whole request path is created from the registry root, not just the part past
                // currentPath.
                createPath(m_registryReq.getPath());
            }
            catch (Exception e)
            {
                // Any failure inside createPath, a failed mkdirs included, is reported as
                // INVALID_PARAMETER_NAME.
                InfraException exception = new InfraException(
                                                              e,
                                                              "Illegal name: " + currentElement + " cant set registry "
                                                              + m_registryReq.getPath());
                exception.setErrorNumber(ReqParameters.INVALID_PARAMETER_NAME);
                exception.setParameter("path", m_registryReq.getPath());
                exception.setParameter("name", currentElement);
                exception.setLogData("1000316", new Object[]{currentPath});
                throw exception;
            }

            m_logger.fine("Setting new file :Create path and Set Registry succeeded !!");
            return ReqParameters.getSucceededElement("Registry set request execute successfully !");
        }
        else if(isFileExist(currentPath) && ((RegSetRequestType)m_registryReq).canCreateDir()) //in case that the file already exists cant create new file.
        {
            // When isFileExist reports currentPath as present, creation is refused with error
            // number 11179 rather than overwriting.
            m_logger.fine("Failed to create new registry file. file " + currentPath + " already exists.");
            InfraException exception = new InfraException(
                                                          null,
                                                          "Registry create new file request failed. file already exists!");
            exception.setErrorNumber(11179);
            exception.setParameter("path", currentPath);
            throw exception; 
        }
        else
        {
            // Reached, for example, when the walk stopped at a name that is neither a directory
            // nor an XML file and directory creation is off.
            InfraException exception = new InfraException(
                                                          null,
                                                          "Registry set request failed !");
            exception.setErrorNumber(ReqParameters.REQUEST_SET_FAILED);
            exception.setParameter("path", currentPath);
            throw exception;
        }

    }

    /**
     * Used by setRegistryXMLFile when the descent reaches the target element; setText drops any
     * child elements the target had.
     */
    @Override
    protected void setValue(Element rootNode, RegistryRequest _registryReq)
    {
        rootNode.setText(((RegSetRequestType)_registryReq).getValue());
    }
    
    /**
     * Adds the value as text of the new element; with no value nothing is added and false is
     * returned.
     */
    @Override
    protected boolean setLastNode(Element newElement, RegistryRequest _registryReq)
    {
        if(((RegSetRequestType)_registryReq).getValue() != null)
        {
            newElement.addContent(((RegSetRequestType)_registryReq).getValue());

            return true;
        }
        return false;
    }

    
    /**
     * All tokens but the last become directories under the registry root and the last becomes the
     * file made by createFile: "a/b/c" gives directories a and a/b and file c. The directories are
     * made before the last token is validated, and an empty path returns without creating
     * anything.
     */
    private synchronized void createPath(String path) throws Exception
    {
        String         currentToken = null;
        String fileName = null;
        String currentPath  = CommunicationRootFolder.getFullPath(ReqParameters.REGISTRY_ROOT_PATH);
        
        StringTokenizer   strPathToken = new StringTokenizer(path, "/", false);
        int countTokens = strPathToken.countTokens();
        
        if(countTokens == 0)
        {
            return;
        }
        else
        {
            for(int i = 1; i < countTokens; i++)
            {
                currentToken = strPathToken.nextToken();
                if(!isValid(currentToken ,true))
                {
                    throw new InfraException(null, "token (" + currentToken + ") is not valid");
                }
                currentPath = currentPath.concat("/").concat(currentToken);
            }

            try
            {
                File dirPath = new File(currentPath);
                
                // mkdirs is tried at most three times and a fourth check that still finds no
                // directory throws; an existing directory skips the loop.
                int tries=3;
                while(!dirPath.exists())
                {
                    if(tries==0)
                    {
                        m_logger.fine("Registry set request failed - create directories " + currentPath);
                        throw new InfraException(null,"failed mkdirs "+dirPath.getAbsolutePath());
                    }
                    
                    dirPath.mkdirs();
                    tries--;
                }
            }
            catch (SecurityException se)
            {
                // Logged at WARNING and rethrown unchanged, so doSetLogic wraps it like any other
                // failure.
                m_logger.log(Level.WARNING, "1000317", null, new Object[]{currentPath}, se);
                throw se;
            }

            currentToken = strPathToken.nextToken();
            if(!isValid(currentToken ,true))
            {
                throw new InfraException(null, "token (" + currentToken + ") is not valid");
            }
            fileName = createFile(currentPath+'/'+currentToken, currentToken);
            
            // With a value, Utils.addElement puts it into the new file; without one the file stays
            // as createFile left it.
            if(((RegSetRequestType)m_registryReq).getValue() != null)
            {
                try
                {
                    Utils.addElement(fileName, ((RegSetRequestType)m_registryReq).getValue(), m_registryReq);
                }
                catch(Exception e)
                {
                    throw e;
                }
            }
            m_logger.fine("create path succeeded !!");
        }
    }

    /**
     * i is the index of the next entry to match under rootNode; false comes only when buildPath
     * cannot create a missing branch. Example: <cfg><net><ip>1</ip></net></cfg> with entries [net,
     * ip] goes cfg (i 0), net (i 1), ip (i 2), where i equals the length and the name matches the
     * last entry, so setValue sets the text.
     */
    private boolean setRegistryXMLFile(Element rootNode, Object[] elementList, int i) throws PssInternalException
    {
        Element    childElement = null;
        String elementName;
        Element     newElement;
        int       length = elementList.length;
        String        name;
        elementName = (String)elementList[length - 1];
        // i equals the length only after a recursive call, where rootNode was fetched by the last
        // entry's name.
        if(rootNode.getName().equals(elementName) && i == length)
        {
            setValue(rootNode, m_registryReq);
            return true;
        }
        if(!rootNode.getChildren().isEmpty())
        {
            elementName = (String)elementList[i];
            // JDOM's getChild returns the first child of that name, so among same-named siblings
            // only the first is followed.
            childElement = rootNode.getChild(elementName);
            if(childElement == null)  // add new element to children list at the end
            {
                // Check if the path is correct.
                if(i == (length - 1))
                {
                    // The missing element is the last entry, so it is created with the value as
                    // text and appended after the existing children.
                    name = (String)elementList[i];
                    newElement = this.createARegistryElement(name);
                    rootNode.addContent(newElement.addContent(((RegSetRequestType)m_registryReq).getValue()));
                    return true;
                }
                else if(buildPath(rootNode, elementList, i))
                {
                    return true;
                }
                else
                {
                    // buildPath creates the entries from i onward; its failure makes doSetLogic
                    // raise error 11161.
                    m_logger.fine("!Error in setting registry file :Failed in creating path " + ((RegSetRequestType)m_registryReq).getPath() + "!!");
                    return false;
                }
            }
            else
            {
                return setRegistryXMLFile( childElement, elementList, i + 1);
            }
        }
        else // child is empty
        {
            if(i == (length - 1)) // just add the element
            {
                name = (String)elementList[i];
                newElement = this.createARegistryElement(name);

                // With a null value the new element is added empty.
                if(((RegSetRequestType)m_registryReq).getValue() != null)
                {
                    rootNode.addContent(newElement.addContent(((RegSetRequestType)m_registryReq).getValue()));
                }
                else
                {
                    rootNode.addContent(newElement);
                }
                return true;
            }
            else
            {
                if(buildPath(rootNode, elementList, i))
                {
                    return true;
                }
                else
                {
                    m_logger.fine("!Error in setting registry file :Failed in creating path " + ((RegSetRequestType)m_registryReq).getPath() + "!!");
                    return false; 
                }
            }
        }
    }
}
