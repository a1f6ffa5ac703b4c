/*
 * Deletes a registry path on disk. The path is normalized, then walked token by token from the
 * registry root. The walk descends through directories until it reaches a directory named by the
 * last token, which is removed recursively, or a whole .xml file, which is deleted under its lock.
 * If it reaches a file with names still left, the file is parsed, the named element is removed
 * from the tree, and the file is written back. Failures are raised as InfraException carrying an
 * error number and the path, and execute turns any PssInternalException into an error element.
 */
package com.sydalia.infra.registry.core;

import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.registry.sync.RegistryProxySpecificFiles;
import com.sydalia.shared.communication.CommunicationRootFolder;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.locking.LockingEngine;
import com.sydalia.shared.util.locking.SafeFile;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.logger.Logger;
import com.sydalia.shared.registry.RegistryUtils;
import com.sydalia.shared.registry.ReqParameters;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedList;
import java.util.StringTokenizer;

import org.jdom.Element;

public final class RegistryDelete extends RegistryFileSystem {

	public RegistryDelete(RegistryRequest regReq) {
		super(regReq);
	}

	/**
	 * Static, so all RegistryDelete instances share this one registry logger.
	 */
	private static Logger m_logger = RegistryLogger.getLogger(); 
	
	// ======================================================================================================
	
	private synchronized boolean deleteFile(String fileName) {

		try {
			// LockingEngine.get supplies the SafeFile for this name. The delete runs while
			// synchronized on that object and holding its lock, and unLock in finally releases the
			// lock even if delete throws.
			SafeFile fileToBeDeleted = LockingEngine.get(fileName);
			synchronized (fileToBeDeleted) {
				fileToBeDeleted.lock();
				try {
					Utils.addIndication(fileName);
					if (fileToBeDeleted.delete()) {
						Utils.addIndication(fileName);
						return true;
					}
				} finally {
					fileToBeDeleted.unLock();
				}
			}
			// Reached when delete returns false; the lock has already been released by then.
			m_logger.fine("Failed to delete file :" + fileName);
			return false;
		}
		catch (PssInternalException se) {
			// A lookup or lock failure is logged and reported as false, so the caller raises its
			// delete-failed error.
			m_logger.log(Level.WARNING, "1000322", null, new Object[] { fileName }, se);
			return false;
		}
	}

	/**
	 * Failures come back as an error element rather than as a thrown PssInternalException.
	 */
	public synchronized Element execute() throws PssInternalException {
		
		try
		{
			return doDeleteLogic();
		}
		catch (PssInternalException e)
		{
			return ReqParameters.getErrorElement(e, m_logger);
		}
	}

	private Element doDeleteLogic() throws PssInternalException
	{
		
		String currentToken = null;
		String currentElement = null;
		String fileToBeDeleted = null;
		String result = null;
		LinkedList<String> elementList = new LinkedList<String>();
		Element rootNode = null;

		// Only the empty string is rejected, and the check runs before the path is normalized
		// below.
		if (m_registryReq.getPath().equals("")) {
			m_logger.fine("Error in getting from registry: Path value is null !!");
			throw new InfraException(ReqParameters.REQUEST_DELETE_PATH_VLAUE_IS_NULL, "Failed to delete from registry . the path parameter value is empty.");
		}
		// Converts backslashes so the tokenizer, which splits only on /, handles either separator:
		// a\b\c becomes a/b/c.
		m_registryReq.setPath(m_registryReq.getPath().replace('\\', '/'));
		m_registryReq.setPath(RegistryUtils.convertToValidRegistryPath(m_registryReq.getPath()));
		try
		{
			// In the main JVM but off the main thread, a path that is not proxy-specific is
			// reported as deleted without touching the disk.
			if (!MainThread.isMainThread() && MainThread.isMainJvm() && !RegistryProxySpecificFiles.isSpecificRegistry(m_registryReq.getPath()))
			{
				return ReqParameters.getSucceededElement("No need to delete the delete was done in the main!");
			}
		}
		catch (PssInternalException e)
		{
			// a failed main-thread check doesn't prevent the delete
			m_logger.warning(e);
		}
		
		// Each token is appended to currentPath, which starts at the registry root. Each step
		// either descends into a directory or settles the request.
		StringTokenizer strToken = new StringTokenizer(m_registryReq.getPath(),	"/", false);
		String currentPath = CommunicationRootFolder.getFullPath(ReqParameters.REGISTRY_ROOT_PATH);

		while (strToken.hasMoreTokens()) {
			currentToken = strToken.nextToken();
			currentPath = currentPath.concat(currentToken);

			// Example: for a/b/c where a is a directory, the first pass appends a and a slash,
			// then moves on to b.
			if (isDir(currentPath) && strToken.hasMoreElements()) {	//dir part of request
				currentPath = currentPath.concat("/");
				continue;
			}
			// The last token names a directory; it must be writable before Utils.directoryDeleter
			// removes it.
			if (isDir(currentPath) && !strToken.hasMoreElements()) {
				m_logger.fine("Start to delete directory from registry.....");
				File dirToBeDeleted = LockingEngine.get(currentPath);
				if (!dirToBeDeleted.canWrite())
				{
					m_logger.fine("Can't access directory " + currentPath + "!!(directory is read only)");
					InfraException exception = new InfraException(null, "Failed to delete directory from registry ! the directory has read only privilages.");
					exception.setErrorNumber(ReqParameters.REQUEST_DELETE_DIRECTORY_FAILED);
					exception.setParameter("path", currentPath);
					throw exception;
				} 
				else
				{
					try
					{
						Utils.directoryDeleter(dirToBeDeleted);
					}
					catch (InfraException e)
					{
						m_logger.log(Level.SEVERE, "1000328", null, new Object[] {currentPath}, e);
						InfraException exception = new InfraException(e, "Failed to delete directory from registry ! the directory has read only privilages.");
						exception.setErrorNumber(ReqParameters.REQUEST_DELETE_DIRECTORY_FAILED);
						exception.setParameter("path", currentPath);
						exception.setLogData("1000328", new Object[] {currentPath});
						throw exception;
					}
					
					dirToBeDeleted = null;
					return ReqParameters.getSucceededElement("Succeed to delete directory from registry !");
				}
			}
			// The last token names an .xml file, for example a/b resolving to b.xml inside
			// directory a, so the whole file is deleted.
			if (isFile(currentPath.concat(".xml")) && !strToken.hasMoreElements()) {
				m_logger.fine("Deleting  file from registry... ");
				fileToBeDeleted = currentPath.concat(".xml");
				if (!deleteFile(fileToBeDeleted)) {
					m_logger.fine("Error in delete registry file  :"
							+ fileToBeDeleted + ":delete registry file failed !! ");
					InfraException exception = new InfraException(null, "Failed to delete registry file :" + fileToBeDeleted + " !");
					exception.setErrorNumber(ReqParameters.REQUEST_DELETE_FAILED);
					exception.setParameter("path", currentPath);
					throw exception;
				}
				else
				{
					return ReqParameters
							.getSucceededElement("delete registry file " + fileToBeDeleted + " succeeded !!");
				}
			}
			// A file is reached before the last token, so the remaining tokens name elements
			// inside it. Example: a/b/x/y with b.xml inside a removes y under x under the root of
			// b.xml.
			if (isFile(currentPath.concat(".xml"))
					&& strToken.hasMoreElements()) {
				m_logger.fine("Starting to delete from file... \n");
				// Drains the tokenizer, so the outer loop has nothing left once this branch
				// finishes.
				while (strToken.hasMoreTokens()) {
					currentElement = strToken.nextToken();
					elementList.add(currentElement);
				}
				try
				{
					rootNode = Utils.parseFile(currentPath.concat(".xml"));
				}
				catch (InfraException e)
				{
					m_logger.log(Level.FINE, "-1", "Failed to delete registry file :" + currentPath.concat(".xml"), null, e);
					InfraException exception = new InfraException(e, "Failed to delete registry file :" + currentPath.concat(".xml") + "!");
					exception.setErrorNumber(ReqParameters.PARSE_FILE_FAILED);
					exception.setParameter("path", currentPath);
					throw exception;
				}
				if (rootNode == null)
				{
					m_logger.fine("Delete registry data from file failed ! path : " + currentPath + ". file doesn't exists !!");
					InfraException exception = new InfraException(null, "Delete registry data from file failed ! path : " + currentPath + ". file doesn't exists !!");
					exception.setErrorNumber(ReqParameters.FAILED_ON_FILE_OR_DIRECTORY_DOESNT_EXIST_IN_REGISTRY);
					exception.setParameter("path", currentPath);
					throw exception;
				}
				// The result is REQUEST_SUCCEEDED or an error number as a string, which
				// Integer.valueOf turns back into the exception's number below.
				result = deleteRegistryXMLFile(rootNode, elementList.toArray(), 0);

				if (!ReqParameters.REQUEST_SUCCEEDED.equals(result)) {
					InfraException exception = new InfraException(null, "no data exit");
					exception.setErrorNumber(Integer.valueOf(result).intValue());
					exception.setParameter("path", currentPath);
					throw exception;
				}
				
				try {
					// The changed tree is written back to the same file. If the file is gone by
					// then, this is logged and still reported as success.
					Utils.writeFile(LockingEngine.get(currentPath.concat(".xml")), rootNode, false);
				} 
				catch (FileNotFoundException e)
				{
					m_logger.log(Level.FINE, "-1", "file not found .Path:" + currentPath.concat(".xml"), null, e);
					return ReqParameters.getSucceededElement();
				}
				catch (Exception e) {
					m_logger.log(Level.FINE, "-1", "Failed to delete registry file :" + currentPath.concat(".xml"), null, e);
					InfraException exception = new InfraException(e, "Registry file :" + currentPath.concat(".xml") + "not found !");
					exception.setErrorNumber(ReqParameters.REQUEST_DELETE_FAILED);
					exception.setParameter("path", currentPath);
					throw exception;
				}
				break;
			}
			else
			{
				// Reached when currentPath is neither a directory nor an existing .xml file, so a
				// missing name at any depth fails here.
				m_logger.log(Level.FINE, "1000328", null, new Object[] { currentPath.concat(".xml") });
				InfraException exception = new InfraException(null, "Failed to delete registry file :" + currentPath.concat(".xml") + " , file doesn't exists!");
				exception.setErrorNumber(ReqParameters.FAILED_ON_FILE_OR_DIRECTORY_DOESNT_EXIST_IN_REGISTRY);
				exception.setParameter("path", currentPath);
				throw exception;
			}
		}

		// Reached after an in-file delete has been written back, since that branch leaves the loop
		// with break.
		return ReqParameters.getSucceededElement();

	}

	/**
	 * Walks down from the file's root element, taking elementList[i] as the child to enter at each
	 * level. The first name is a child of the root, not the root itself. The element reached by
	 * the last name is removed from its parent.
	 */
	public String deleteRegistryXMLFile(Element rootNode, Object[] elementList,
			int i) {

		Element childElement = null;
		Element parentElement = null;
		int length = elementList.length;
		// Example: names [x, y] go root, then x (i=1), then y (i=2, equal to length), and y is
		// removed from x's content. The target is always at least a child of the file's root, so
		// getParent returns an Element here.
		if (i == length) {
			parentElement = (Element) rootNode.getParent();
			parentElement.getContent().remove(rootNode);
			return ReqParameters.REQUEST_SUCCEEDED;
		} else if (!rootNode.getChildren().isEmpty()) {
			if ((childElement = rootNode.getChild((String) elementList[i])) != null) {
				return deleteRegistryXMLFile(childElement, elementList, i + 1);
			} else
				return String
						.valueOf(ReqParameters.NO_DATA_EXIST_IN_REGISTRY_FILE);
		}
		return String.valueOf(ReqParameters.NO_DATA_EXIST_IN_REGISTRY_FILE);
	}

	@Override
	public synchronized boolean isFile(String fileName) {
		try {
			return isFile(LockingEngine.get(fileName));
		} catch (Exception e) {
			return true;
		}
	}

	@Override
	public synchronized boolean isDir(String dirName) {
		// A failed lookup counts as not a directory.
		try {
			return isDir(LockingEngine.get(dirName));
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public boolean isValid(String value, boolean isElementName) {
		return true;
	}
}
