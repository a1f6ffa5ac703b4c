/*
 * Handles a registry set request by walking its slash-separated path from the registry root folder
 * through directories until it reaches an XML registry file or a missing one. When path tokens
 * remain after the file, they name nested elements that setRegistryXMLFile finds or creates before
 * the file is rewritten. When the file is the last token, its root text is replaced. When the
 * target is missing and the request allows creating directories, createPath builds the directories
 * and the file. The setValue and setLastNode overrides plug the request value into the
 * element-building steps inherited from RegistrySetOperation.
 */
package com.sydalia.infra.registry.regService;

import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.registry.sync.RegistryProxySpecificFiles;
import com.sydalia.shared.communication.CommunicationRootFolder;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.registry.RegistryUtils;
import com.sydalia.shared.registry.ReqParameters;
import com.sydalia.shared.util.locking.LockingEngine;

import java.io.File;
import java.util.LinkedList;
import java.util.StringTokenizer;

import org.jdom.Element;

public class RegistrySet extends RegistrySetOperation {

	public RegistrySet(RegistryRequest regReq) {
		super(regReq);
	}

	/**
	 * Only PssInternalException is turned into an error element; runtime exceptions from
	 * doSetLogic still reach the caller.
	 */
	synchronized public Element execute() {
		try {
			return doSetLogic(); 
		} catch (PssInternalException e) {
			return  ReqParameters.getErrorElement(e);
		}
	}
	/**
	 * Every pass of the token loop either descends into a directory or ends the request by
	 * returning or throwing. Example: with a directory a holding b.xml, the path a/b/c/d descends
	 * into a, finds b.xml with tokens left, and sets element d under c inside that file.
	 */
	private Element doSetLogic() throws PssInternalException {
		String currentToken = null;
		String currentElement = null;
		String strFileFullName = null;
		LinkedList<String> elementList = new LinkedList<String>();
		Element rootNode = null;
		if (m_registryReq.getPath().equals("")) {
			m_logger.warning ("1000308", null,  null);
			throw new InfraException(ReqParameters.REQUEST_SET_PATH_VLAUE_IS_NULL,
			"Registry set request parameter path is empty !");
		}
		if (!isValid(((RegSetRequestType) m_registryReq).getValue(), false)){ //the root value will always be LEGAL
			String value = ((RegSetRequestType) m_registryReq).getValue();
			m_logger.warning ("1000309", null,  new Object[]{value});
			InfraException exception = new InfraException(ReqParameters.INVALID_PARAMETER_VALUE,
			"Registry set request parameter value is invalid !");
			exception.setParameter("value", value);
			exception.setParameter("path", m_registryReq.getPath());
			throw exception;
		}

		// Backslashes become slashes before conversion so the tokenizer below, which splits only
		// on '/', also separates Windows-style paths.
		m_registryReq.setPath(m_registryReq.getPath().replace('\\', '/'));
		m_registryReq.setPath(RegistryUtils.convertToValidRegistryPath(m_registryReq.getPath()));
		// Outside the main thread of the main JVM, only specific registry files are set here
		if (!MainThread.isMainThread() && MainThread.isMainJvm() &&
				!RegistryProxySpecificFiles.isSpecificRegistry(m_registryReq.getPath())) {
			return ReqParameters.getSucceededElement("No need to create, the create was done in the main!");
		}
		// Delimiters are not returned, so empty segments such as the gap in a//b are dropped
		// before the checks below.
		StringTokenizer strToken = new StringTokenizer(m_registryReq.getPath(), "/", false);

		String currentPath = CommunicationRootFolder.getFullPath(ReqParameters.REGISTRY_ROOT_PATH);
		while (strToken.hasMoreTokens()) {
			currentToken = strToken.nextToken();
			// The exact steps . and .. are refused so the walk never moves to the current or
			// parent folder.
			if (isRelativeStep(currentToken)) {
				m_logger.fine("Error in registry set request:Illegal path name "+ currentToken +", cant set registry file.");
				InfraException exception = new InfraException(ReqParameters.INVALID_PARAMETER_NAME, 
				"Illegal name: " + currentToken + " cant set registry " + m_registryReq.getPath());
				exception.setParameter("path", m_registryReq.getPath());
				exception.setParameter("name", currentToken);
				throw exception;
			}
			currentPath = currentPath.concat(currentToken);
			// A directory with tokens left is descended into by appending '/'; a directory as the
			// final token cannot be set and raises an error.
			if (isDir(currentPath) && strToken.hasMoreElements()) {
				currentPath = currentPath.concat("/");
				continue;
			} else if (isDir(currentPath) && !strToken.hasMoreElements()) {
				m_logger.warning ("1000310", null,  new Object[]{ currentPath});
				InfraException exception = new InfraException(ReqParameters.REQUEST_SET_FAIL_CANT_SET_DIRECTORY, 
				"Registry set request can't set directory " + currentPath +" !");
				exception.setParameter("path", currentPath);
				throw exception;
			} else if (isFile(currentPath.concat(".xml"))&& strToken.hasMoreElements()) {
				while (strToken.hasMoreTokens()) {
					currentElement = strToken.nextToken();
					if (!isValid(currentElement, true)) {
						m_logger.fine("Error in registry set request:Illegal prameter name "+ currentElement +", cant set registry file.");	
						InfraException exception = new InfraException(ReqParameters.INVALID_PARAMETER_NAME, 
						"Illegal name: " + currentElement + " cant set registry " + m_registryReq.getPath());
						exception.setParameter("path", m_registryReq.getPath());
						exception.setParameter("name", currentElement);
						throw exception;
					}
					elementList.add(currentElement);
				}
				try {
					strFileFullName = currentPath.concat(".xml");
					rootNode = Utils.parseFile(strFileFullName);
					if (rootNode == null) {
						m_logger.warning ("1000314", null,  new Object[]{currentPath});
						InfraException exception = new InfraException(
								ReqParameters.FAILED_ON_FILE_OR_DIRECTORY_DOESNT_EXIST_IN_REGISTRY,
								"Registry set request failed to set branch into a registry file !");

						exception.setParameter("path", currentPath);
						throw exception;
					}
					// The walk starts at index 0 on the file's root element, so elementList[0] is
					// looked up among the root's children rather than compared to the root.
					if (!setRegistryXMLFile(rootNode, elementList.toArray(), 0)) {
						m_logger.warning ("1000312", null,  new Object[]{ currentPath});
						InfraException exception = new InfraException(null,
						"Registry set request failed to set branch into a registry file !");
						exception.setErrorNumber(Integer.valueOf(ReqParameters.REQUEST_SET_BRANCH_FAIL_ON_INSERT_BRANCH_IN_FILE));
						exception.setParameter("path", currentPath);
						throw exception;
					}
					// The updated tree is written back through the lock handle LockingEngine
					// returns for the same full file name that was parsed.
					Utils.writeFile(LockingEngine.get(strFileFullName) , rootNode, false);
					m_logger.fine ("Set registry file succeeded .");
					return ReqParameters.getSucceededElement("Registry set request succeeded !");
				}
				catch (java.io.FileNotFoundException e) {
					m_logger.log (Level.WARNING,"1000311", null,  new Object[]{currentPath},e);

					InfraException exception = new InfraException(e,
					"Registry set request failed. registry file or directory doesn't exists !");
					exception.setErrorNumber(ReqParameters.FAILED_ON_FILE_OR_DIRECTORY_DOESNT_EXIST_IN_REGISTRY);
					exception.setParameter("path", currentPath);
					throw exception;
				}
				catch (Exception e) {
					m_logger.log (Level.WARNING,"1000312", null,  new Object[]{currentPath},e);
					InfraException exception = new InfraException(e, "Registry set request failed !");
					exception.setErrorNumber(Integer.valueOf(ReqParameters.REQUEST_SET_BRANCH_FAIL_ON_INSERT_BRANCH_IN_FILE));
					exception.setParameter("path", currentPath);
					throw exception;
				}
			}
			else if (isFile(currentPath.concat(".xml")) && !strToken.hasMoreElements()  && !((RegSetRequestType) m_registryReq).canCreateDir() ) {
				currentElement =  ((RegSetRequestType) m_registryReq).getValue();
				if (!isValid(currentElement, false)) {
					m_logger.warning("1000313", null,  new Object[]{currentElement});
					InfraException exception = new InfraException(ReqParameters.INVALID_PARAMETER_NAME, 
					"Illegal name: " + currentElement + " cant set registry " + m_registryReq.getPath());
					exception.setParameter("path", m_registryReq.getPath());
					exception.setParameter("name", currentElement);
					throw exception;
				}
				elementList.add(currentElement);
				try {
					strFileFullName = currentPath.concat(".xml");
					rootNode = Utils.parseFile(strFileFullName);
					LockingEngine.get(strFileFullName);
					Utils.writeFile(LockingEngine.get(strFileFullName),rootNode.setText(currentElement), false);
					m_logger.fine ("Set registry file succeeded !!");
					return ReqParameters.getSucceededElement();
				}
				catch (java.io.FileNotFoundException  e) {
					m_logger.log (Level.WARNING,"1000311", null,  new Object[]{currentPath},e);

					InfraException exception = new InfraException(e,
					"Registry set request failed. registry file or directory doesn't exists !");
					exception.setErrorNumber(ReqParameters.FAILED_ON_FILE_OR_DIRECTORY_DOESNT_EXIST_IN_REGISTRY);
					exception.setParameter("path", currentPath);
					throw exception;
				}
				catch (Exception e) {
					m_logger.log (Level.WARNING,"1000312", null,  new Object[]{currentPath},e);
					InfraException exception = new InfraException(e, "Registry set request failed !");
					exception.setErrorNumber(Integer.valueOf(ReqParameters.REQUEST_SET_BRANCH_FAIL_ON_INSERT_BRANCH_IN_FILE));
					exception.setParameter("path", currentPath);
					throw exception;
				}
			} else if (!isFileExist(currentPath) && ((RegSetRequestType) m_registryReq).canCreateDir())  {

				m_logger.fine("Directory doesnt exist in path. Starting to create new path in registry..");

				try {	
					createPath(m_registryReq.getPath());
				}
				catch (Exception e){ //illegal token (value)
					m_logger.warning("1000316", null,  new Object[]{currentPath}, e);

					InfraException exception = new InfraException(e, "Illegal name: " + currentElement + " cant set registry " + m_registryReq.getPath());
					exception.setErrorNumber(ReqParameters.INVALID_PARAMETER_NAME);
					exception.setParameter("path", m_registryReq.getPath());
					exception.setParameter("name", currentElement);
					throw exception;
				}

				m_logger.fine("Setting new file :Create path and Set Registry succeeded !!");
				return ReqParameters.getSucceededElement("Registry set request execute successfully !");
			}
			else if (isFileExist(currentPath)&& ((RegSetRequestType) m_registryReq).canCreateDir()) {
				m_logger.fine("Failed to create new registry file. file "+currentPath+" already exists.");
				InfraException exception = new InfraException(null,
				"Registry create new file request failed. file already exists!");
				exception.setErrorNumber(Integer.valueOf(ReqParameters.CREAT_NEW_FILE_FAILED_FILE_ALREADY_EXISTS_IN_REGISTRY));
				exception.setParameter("path", currentPath);
				throw exception;
			} 
			// Remaining cases, such as a missing file when directory creation is not allowed, end
			// with the generic set-failed error.
			InfraException exception = new InfraException(null, "Registry set request failed !");
			exception.setErrorNumber(ReqParameters.REQUEST_SET_FAILED);
			exception.setParameter("path", currentPath);
			throw exception;
		}
		// Reached only when the converted path yields no tokens, since each loop pass returns,
		// throws or continues after a directory.
		return ReqParameters.getSucceededElement("Registry set request executed successfully!");
	}

	/**
	 * Used by setRegistryXMLFile when the last name already exists: the element's whole content is
	 * replaced by the request value.
	 */
	protected void setValue(Element rootNode, RegistryRequest _registryReq) {
		rootNode.setText(((RegSetRequestType)_registryReq).getValue());
	}

	/**
	 * Returning false on a null value makes buildPath, and so setRegistryXMLFile, report failure
	 * after the new chain was already added to the in-memory tree; doSetLogic then throws without
	 * writing it.
	 */
	protected boolean setLastNode(Element newElement, RegistryRequest _registryReq) {
		if (((RegSetRequestType) _registryReq).getValue() != null) {
			newElement.addContent(((RegSetRequestType) _registryReq).getValue());
			return true;
		}
		return false;
	}

	/**
	 * Every token but the last becomes a directory below the registry root, and the last becomes
	 * the file name and its root element name. Example: a/b/c creates directories a/b and file
	 * c.xml with root <c>, then adds the request value through Utils.addElement when it is not
	 * null.
	 */
	synchronized private void createPath(String path) throws Exception {
		String currentToken = null;
		String fileName = null;
		String currentPath =CommunicationRootFolder.getFullPath (ReqParameters.REGISTRY_ROOT_PATH);
		StringTokenizer strPathToken = new StringTokenizer(path, "/", false);	
		int tokenCounter  = strPathToken.countTokens();
		if (tokenCounter == 0) {
			return;	//'registry'
		}
		// All tokens but the last one are directories
		for (int i = 1; i < tokenCounter ; i++) {
			currentToken = strPathToken.nextToken();			
			// Directory tokens get the element-name check too, so a token starting with a digit or
			// one of < > & " ' is refused.
			if (!isValid(currentToken,true) || isRelativeStep(currentToken)){
				throw new InfraException(null,"token (" + currentToken + ") is not valid");
			}
			currentPath = currentPath.concat("/").concat(currentToken);
		}
		try {
			File dirPath = new File(currentPath);
			// mkdirs is tried at most three times: tries goes 3, 2, 1 with an attempt each, and if
			// the directory still does not exist at 0 an InfraException is thrown.
			int tries = 3;
			while(!dirPath.exists()) {
				if(tries==0)
				{
					// throw exception
					m_logger.fine ("Registry set request failed - create directories " +  currentPath);
					throw new InfraException(null,"failed mkdirs " + dirPath.getAbsolutePath());
				}
				else
				{
					 dirPath.mkdirs();
				}
				tries--;				
			} 
		} catch (SecurityException se) {
			m_logger.log (Level.WARNING, "1000317", null,  new Object[]{currentPath}, se);
			throw se;
		}

		// The last token is the registry file
		currentToken = strPathToken.nextToken();
		if (!isValid(currentToken,true) || isRelativeStep(currentToken)){
			throw new InfraException(null,"token (" + currentToken + ") is not valid");
		}
		
		// createFile appends .xml and returns the full file name that addElement then uses.
		fileName = createFile(currentPath + '/' + currentToken, currentToken);
		if (((RegSetRequestType)m_registryReq).getValue() != null) {
			try{
				Utils.addElement(fileName, ((RegSetRequestType)m_registryReq).getValue(), m_registryReq);
			} catch (Exception e){
				throw e;
			}

		}
		m_logger.fine ("create path succeeded !!");

	}
	private static boolean isRelativeStep(String token) {
		return ".".equals(token) || "..".equals(token);
	}

	/**
	 * Recursive walk where i counts the names already matched and rootNode is the element they
	 * reach; the first missing name starts a new chain for the rest. Example: for
	 * <cfg><net><port>80</port></net></cfg> and [net, port] the walk reaches port at i = 2 and
	 * setValue replaces 80; with [net, timeout], timeout is missing at i = 1 and, being last, is
	 * created holding the value under net.
	 */
	private boolean setRegistryXMLFile(Element rootNode, Object[] elementList, int i) throws PssInternalException {
		Element childElement = null;
		int length = elementList.length;
		String elementName = (String) elementList[length - 1];
		// The name test uses the last name of the list, and i == length means every name has been
		// matched.
		if (rootNode.getName().equals(elementName) && i == length ) {
			setValue(rootNode,m_registryReq);
			return true;
		} else {
			// getChildren counts only child elements, so an element holding just text takes the
			// no-children branch.
			if (!rootNode.getChildren().isEmpty()) {
				elementName = (String) elementList[i];
				childElement = rootNode.getChild(elementName);
				if (childElement == null) {
					if (i == length -1) {
						String name = ((String) elementList[i]);
						Element element = createARegistryElement(name);	
						rootNode.addContent(element.addContent(((RegSetRequestType)m_registryReq).getValue()));	
						return true; 
					} else if (buildPath(rootNode, elementList, i)){
						return true;
					} 
					else { //illegal token
						m_logger.fine("!Error in setting registry file :Failed in creating path "+ ((RegSetRequestType) m_registryReq).getPath() +"!!");
						return false;
					}          
				} else {
					return setRegistryXMLFile(childElement, elementList, i+1);
				}
			}
			else { 
				if (i == length - 1) {
					String name = (String) elementList[i];
					Element element = createARegistryElement(name);
					// Here a null value leaves the new element empty instead of failing.
					if (((RegSetRequestType)m_registryReq).getValue() != null) { 
						rootNode.addContent(element.addContent(((RegSetRequestType) m_registryReq).getValue()));
						return true;
					}	else { 
						rootNode.addContent(element);
						return true;
					}
				} else if (buildPath(rootNode, elementList, i)) { 
					return true;
				} else {
					m_logger.fine("!Error in setting registry file :Failed in creating path "+ ((RegSetRequestType) m_registryReq).getPath() +"!!");
					return false;
				}        
			}
		}    
	}

}
