/*
 * Base for registry set operations on XML registry files: subclasses implement execute, while this
 * class supplies name validation, existence checks, file creation and writing through
 * LockingEngine lock handles, and builders that add elements to a JDOM tree. buildPath chains
 * pushNewElement calls and finishes with the setLastNode hook, and setValue is the hook for
 * updating an existing element; both are no-ops here until a subclass overrides them. createFile
 * and isFileExist add the .xml suffix themselves.
 */
package com.sydalia.infra.registry.regService;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.logger.Logger;
import com.sydalia.shared.registry.RegistryUtils;
import com.sydalia.shared.registry.ReqParameters;
import com.sydalia.shared.util.locking.LockingEngine;
import com.sydalia.shared.util.locking.SafeFile;

import java.io.File;

import org.jdom.Element;
import org.jdom.IllegalAddException;

public abstract class RegistrySetOperation  extends RegistryFileSystem  {

	/**
	 * A single static logger shared by every instance and subclass.
	 */
	static  Logger m_logger  = RegistryLogger.getLogger();

	public RegistrySetOperation(RegistryRequest regReq) {
		super(regReq);
	}

	/**
	 * The new file holds only an empty root element named rootName; the returned name includes
	 * .xml, and any failure is logged as severe and wrapped.
	 */
	synchronized protected String createFile(String fileName, String rootName) throws PssInternalException {
		try {
			fileName = fileName.concat(".xml");
			Utils.writeFile(LockingEngine.get(fileName) , new Element(rootName), false);
			return fileName;
		}
		catch (Exception e) {
			m_logger.log (Level.SEVERE, "1000319", null,  new Object[]{ fileName }, e);

			throw new InfraException(e, "error creating file");
		}	
	}

	/**
	 * Checks fileName plus .xml and answers false when the check throws.
	 */
	synchronized protected boolean isFileExist(String fileName) {
		File fileExist;
		boolean FILE_EXIST =false;
		try {
			fileExist = new File(fileName.concat(".xml"));
			FILE_EXIST = fileExist.exists();
			fileExist = null;
		} catch (Exception e) {
			m_logger.log (Level.SEVERE, "1000320", null,  new Object[]{ fileName }, e);
		}
		return FILE_EXIST;
	}


	/**
	 * Any exception here answers true, unlike isDir, which answers false.
	 */
	synchronized public boolean isFile(String fileName) {
		try {
			return isFile(new File(fileName));
		} catch (Exception e) {
			return true;
		}

	}

	synchronized public boolean isDir(String dirName) {
		try {
			return isDir(new File(dirName));
		} catch (Exception e) {
			return false;
		}
	}

	/**	 Executes the Set/Compare registry command	 */
	abstract public Element execute();

	/**	 Verifies the given value. Empty values and non element names are always valid;
	 *	 an element name is invalid if it starts with a digit or one of < > & " '.
	 * @param value - The value for verification
	 * @param isElementName - whether the value is an element name */
	public boolean isValid(String value, boolean isElementName) {

		if (value == null || value.equals("")) {
			return true;
		}

		// Only the first character is checked: "9port" is invalid, while "port9" and "a<b" pass.
		if (isElementName){
			if ( value.charAt(0) == '<' || value.charAt(0) == '>'
				|| value.charAt(0) == '&' || value.charAt(0) == '\"'
				|| value.charAt(0) == '\'' || (value.charAt(0) >= '0' && value.charAt(0) <= '9') )
			{
				return false;
			} 
		}
		return true;
	}

	/**Building path to registry value.	*/
	protected boolean buildPath(Element rootNode, Object[] elementList, int i) throws PssInternalException {
		// Creates a fresh chain for elementList[i] to the end, each element a child of the
		// previous. Example: i = 1 and [a, b, c] under root yields root/b/c, and setLastNode is
		// then called on c. If i is already at the end, setLastNode gets rootNode itself.
		Element newElement = rootNode;
		int length = elementList.length;
		for (int  counter  = i   ; counter < length; counter++) {
			if ((newElement = pushNewElement(rootNode, (String) elementList[counter])) == null) {
				return false;
			}
			rootNode = newElement;
		}
		return setLastNode(newElement, m_registryReq);
	}

	protected boolean setLastNode(Element newElement, RegistryRequest _registryReq) {
		return true;
	}

	protected void setValue(Element rootNode,RegistryRequest _registryReq) {}

	/**	 Push Element to previousNode at xml file. */
	protected Element pushNewElement(Element currentElement, String elementName) throws PssInternalException {
		// An invalid name throws instead of returning null; null only means JDOM refused the add.
		if (!isValid(elementName,true)) {
			m_logger.fine ("Parameter name is invalid !! exiting current set request.");
			InfraException exception = new InfraException(ReqParameters.INVALID_PARAMETER_NAME,
			"Illegal name: " + elementName + " cant set registry " + m_registryReq.getPath());
			exception.setParameter("path", m_registryReq.getPath());
			exception.setParameter("name", elementName);
			throw exception;
		}
		Element newElement = createARegistryElement(elementName);
		try {
			currentElement.addContent(newElement);
			return newElement;	
		}
		catch (IllegalAddException  e) {
			m_logger.log (Level.WARNING, "1000323", null,  null, e);
		}
		return null;
	}

	/**	 Push element to currentElement
			 return newElement on succes and null on failure */
	public Element pushNewElement(Element currentElement, Element newElement){
		try {
			// Detaching first lets an element that still has a parent be moved, since JDOM refuses
			// to add an element that already has one.
			currentElement.addContent(newElement.detach());
			return newElement;	
		}
		catch (IllegalAddException  e) {
			m_logger.log (Level.WARNING, "1000323", null,  null, e);

		}

		return null;
	}


	public boolean directoryDeleter(File dir) {
		return true;
	}

	/**	 Save the rootNode into an xml file	 */
	protected Element saveToFile(SafeFile file, Element updatedRootNode ) throws PssInternalException {
		try {
			Utils.writeFile(file, updatedRootNode, false);
			return ReqParameters.getSucceededElement();
		} catch (Exception e) {
			String path;
			if (file != null){
				m_logger.log (Level.WARNING, "1000324", null,  new Object[]{file.getAbsolutePath()}, e);
				path = file.getAbsolutePath();
			}else{
				m_logger.log (Level.WARNING, "1000324", null,  new Object[]{"unknown"}, e);
				path = "unknown";
			}

			InfraException exception = new InfraException(e,"Registry error. Unable to parse the file");
			exception.setParameter("path", path );
			exception.setErrorNumber(ReqParameters.REQUEST_SET_FAILED);
			throw exception;
		}
	}	

	protected Element getRootElement(String currentPath) throws PssInternalException  {
		Element rootNode = null;
		// The suffix is added only when missing: "a/b" is read as "a/b.xml", while "a/b.xml" is
		// used unchanged.
		if (!currentPath.endsWith(".xml")) {
			rootNode = Utils.parseFile(currentPath.concat(".xml"));
			if (rootNode == null) {
				m_logger.fine ("Set registry file failed ! path : " + currentPath + ". file doesn't exists !!");
				InfraException exception = new InfraException(ReqParameters.FAILED_ON_FILE_OR_DIRECTORY_DOESNT_EXIST_IN_REGISTRY,
				"Registry set request failed to set branch into a registry file !");
				exception.setParameter("path", currentPath);
				throw exception;
			}
			return rootNode;
		} else {
			rootNode = Utils.parseFile(currentPath);
			if (rootNode == null) {
				m_logger.fine ("Set registry file failed ! path : " + currentPath + ". file doesn't exists !!");
				InfraException exception = new InfraException(ReqParameters.FAILED_ON_FILE_OR_DIRECTORY_DOESNT_EXIST_IN_REGISTRY,
				"Registry set request failed to set branch into a registry file !");

				exception.setParameter("path", currentPath);
				throw exception;
			}
			return rootNode;
		}
	}
	
	protected Element getRootElement(SafeFile file) throws PssInternalException  {
		// Unlike the String overload, a null parse result is returned as is.
		return Utils.parseFile(file.getPath());
	}
	
	
	protected Element createARegistryElement(String elementName){
		Element  newElement = new Element(elementName);
		String realElementName = RegistryUtils.convertToRealXMLElementName(elementName);
		// When convertToRealXMLElementName maps the name to something else, that result is kept in
		// a real-name attribute; failing to set it is logged and ignored.
		if (realElementName.equals(elementName)==false){ // In case the element is invalid
			try {
				newElement.setAttribute("real-name", realElementName);
			}
			catch (Exception exception){
				// Real name attribute was not set. No harm, except non support for all valid XML constructs.
				m_logger.fine("Could not create a real-name attribute for an invalid XML tag name : " + RegistryUtils.convertToRealXMLElementName(elementName));
			}
		}
		return newElement;
	}

}// end of class RegistrySetOperation
