/*
 * Stores one permission-check result as an XML file in the permissions cache directory and reads
 * it back later. The file name is built from the permission type, operation, resource type,
 * resource id and encrypted user id, so the same request fields lead save and loadResult to the
 * same file. Saving writes the request data, the result and an encrypted signature of the fields
 * plus the result. Loading checks the file's age, then compares the signature with both the stored
 * data and the requested fields before it returns the cached result.
 */
package com.sydalia.shared.util.roles.core.cache;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.roles.requestors.PermissionCheckRequest;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.File;
import java.io.IOException;

import org.jdom.Element;

public class PermissionsCacheFile {
	private static final String RESULT = "result";
	private static final String SIGNATURE = "signature";
	private static final String SIGNATURE_DELIMITER = ";"; //$NON-NLS-1$ 
	private static final String FILE_NAME_DELIMITER = "_"; //$NON-NLS-1$
	public static final String LOCAL_ROLES_SETTINGS = "infra/roles/settings.xml"; //$NON-NLS-1$
	/**
	 * 86,400,000 ms; used when the settings file gives no readable limit.
	 */
	private static final long DEFAULT_CACHE_FILE_EXPIRATION = 1000l*60*60*24; //one day 
	
	private String m_userId;
	private String m_resourceType;
	private String m_resourceId;
	private String m_permissionType;
	private String m_permissionOperation;
	private boolean m_mandatory;
	private boolean m_complete;
	private Integer m_proxyId;
	/**
	 * Null when the object is built for a lookup; getResult reads null as false.
	 */
	private Boolean m_result;
	
	public PermissionsCacheFile(String userId, String resourceType, String resourceId,
			String permissionType, String permissionOperation, boolean mandatory, boolean complete, Boolean result, Integer proxyId) {
		super();
		m_userId = userId;
		m_resourceType = resourceType;
		m_resourceId = resourceId;
		m_permissionType = permissionType;
		m_permissionOperation = permissionOperation;
		m_mandatory = mandatory;
		m_complete = complete;
		m_result = result;
		m_proxyId = proxyId;
	}

	/**
	 * Writes a root element named by the file id with three children: the request data built by
	 * PermissionCheckRequest, the result text and the signature.
	 * PermissionsCacheManager.saveResult creates the cache directory before calling this.
	 */
	public void save() throws PssInternalException {
		Element requestData = PermissionCheckRequest.getRequestData(
				getEncryptedAsHex(m_userId),
				m_resourceType,
				m_resourceId,
				m_permissionType,
				m_permissionOperation,
				m_mandatory,
				m_complete,
				m_proxyId);
		Element result = new Element(RESULT).setText(getResult());
		Element fileElement = new Element(getFileId());
		fileElement.addContent(requestData);
		fileElement.addContent(result);
		fileElement.addContent(getSignature());
		new XmlPrinter(fileElement).print(getFileName());
	}

	private Element getSignature() throws PssInternalException {
		return new Element(SIGNATURE).setText(getEncryptedSignatureData());
	}
	
	/**
	 * The signed text is the fields joined by ';' with the result last, e.g.
	 * read;view;doc;7;H;true where H is the hex user id; validateData splits it at the last ';'.
	 */
	private String getEncryptedSignatureData() throws PssInternalException {
		return new I3Encrypt().encrypt(
				concatenateData(SIGNATURE_DELIMITER) + SIGNATURE_DELIMITER + getResult());
	}

	private String getResult() {
		if (m_result == null) {
			return Boolean.toString(false);
		}
		else {
			return m_result.toString();
		}
	}

	/**
	 * Encrypts m_userId with I3Encrypt and returns the cipher text hex-encoded; decryptHex
	 * reverses both steps.
	 */
	private String getEncryptedAsHex(String clearText) throws PssInternalException {
		String encryptedUserId = new I3Encrypt().encrypt(m_userId);
		return new EnhancedString(encryptedUserId).toHexString();
	}

	/**
	 * Joins the fields with '_' and swaps wildcards for words, e.g. a resource id of * gives
	 * read_view_doc_ALL_H. Only the file id is rewritten; the signature keeps the raw characters.
	 */
	private String getFileId() throws PssInternalException {
		String fileId = concatenateData(FILE_NAME_DELIMITER);
		
//		wildcard characters are replaced by words in the file name
		if (fileId.indexOf("?") > -1) { //$NON-NLS-1$
			fileId = new EnhancedString(fileId).replaceAll("?", "ANY"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		if (fileId.indexOf("*") > -1) { //$NON-NLS-1$
			fileId = new EnhancedString(fileId).replaceAll("*", "ALL"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		return fileId;
	}

	/**
	 * Order is permission type, operation, resource type, resource id, user; mandatory, complete
	 * and the proxy id are not part of this text.
	 */
	private String concatenateData(String delimiter) throws PssInternalException {
		return m_permissionType + delimiter +
				m_permissionOperation + delimiter +
				m_resourceType + delimiter +
				m_resourceId + delimiter +
				getEncryptedAsHex(m_userId);
	}

	/**
	 * A relative path such as infra/roles/cache/read_view_doc_7_H_cache.xml, resolved against the
	 * working directory.
	 */
	private String getFileName() throws PssInternalException {
		String fileName = PermissionsCacheManager.PERMISSIONS_CACHE_DIRECTORY + "/" + 	//$NON-NLS-1$
				getFileId() + FILE_NAME_DELIMITER + "cache.xml"; //$NON-NLS-1$
		verifyInCacheDirectory(fileName);
		return fileName;
	}

	/**
	 * Canonical paths resolve '.', '..' and links, so a field holding '/' puts the parent in a
	 * subdirectory rather than the cache directory and the name is refused; an IOException while
	 * resolving also counts as outside.
	 */
	private void verifyInCacheDirectory(String fileName) throws PssInternalException {
		boolean inCacheDirectory;
		try {
			String cacheDirectory = new File(PermissionsCacheManager.PERMISSIONS_CACHE_DIRECTORY).getCanonicalPath();
			File parent = new File(fileName).getParentFile();
			inCacheDirectory = parent != null && parent.getCanonicalPath().equals(cacheDirectory);
		} catch (IOException e) {
			inCacheDirectory = false;
		}
		if (!inCacheDirectory) {
			throw new InfraException(null, "invalid permissions cache file name"); //$NON-NLS-1$
		}
	}

	/**
	 * When no file exists or it has expired, the caller's originalException is rethrown, so the
	 * caller sees its first failure instead of a cache error. The file name comes from the
	 * requested fields, before validateData overwrites them.
	 */
	public boolean loadResult(PssInternalException originalException) throws PssInternalException {
		File file = new File(getFileName());
		if (!file.exists()) {
			throw originalException;
		}
		if (expired(file)) {
			// Removing the stale entry means the next lookup finds no file; the return value of
			// delete is not checked.
			file.delete();
			throw originalException;
		}
		Element permissionCheck = new XmlBuilder(file).getRoot();
		validateData(permissionCheck);
		return getCachedResult(permissionCheck);
	}
	
	private boolean getCachedResult(Element permissionCheck) {
		return Boolean.parseBoolean(permissionCheck.getChildText(RESULT));
	}

	/**
	 * Overwrites this object's request fields with the values stored in the file. concatenateData
	 * then rebuilds the signed text from the file's own data, which must also be the requested
	 * fields.
	 */
	private void validateData(Element permissionCheck) throws PssInternalException {
		// Captured before the fields below are overwritten; taken afterwards it would equal the
		// rebuilt text and the requested-field check would pass for any file.
		String requestedConcatenateData = concatenateData(SIGNATURE_DELIMITER);
		Element requestData = permissionCheck.getChild(PermissionCheckRequest.REQUEST_DATA);
		String userIdEncryptedHex = requestData.getChildText("user-id"); //$NON-NLS-1$
		// concatenateData re-encrypts this id, so the match also needs encryption of the same id
		// to give the same text.
		m_userId = decryptHex(userIdEncryptedHex);
		m_permissionType = requestData.getChildText("permission-type"); //$NON-NLS-1$
		m_permissionOperation = requestData.getChildText("permission-operation"); //$NON-NLS-1$
		m_resourceType = requestData.getChildText("resource-type"); //$NON-NLS-1$
		m_resourceId = requestData.getChildText("resource-id"); //$NON-NLS-1$
		m_mandatory = Boolean.parseBoolean(requestData.getChildText("mandatory")); //$NON-NLS-1$
		m_complete = Boolean.parseBoolean(requestData.getChildText("complete")); //$NON-NLS-1$
		
		String signatureConcatenateDataNoResult = concatenateData(SIGNATURE_DELIMITER);
		String cachedSignatureData = new I3Encrypt().decrypt(permissionCheck.getChildText(SIGNATURE));
		String cachedSignatureDataNoResult = cachedSignatureData.substring(0,
				cachedSignatureData.lastIndexOf(SIGNATURE_DELIMITER));
		// Everything after the last ';' is the signed result, compared with the result element
		// below.
		boolean cachedSingedResult = Boolean.parseBoolean(cachedSignatureData.substring(
				cachedSignatureData.lastIndexOf(SIGNATURE_DELIMITER)+1, cachedSignatureData.length()));
		
		// All must match: the requested fields, the rebuilt fields and the stored result element.
		if (!requestedConcatenateData.equals(signatureConcatenateDataNoResult) ||
				!signatureConcatenateDataNoResult.equals(cachedSignatureDataNoResult) ||
				cachedSingedResult != getCachedResult(permissionCheck)) {
			throw new InfraException(null, "invalid cache file signature"); //$NON-NLS-1$
		}
	}
	
	private String decryptHex(String encryptedHexData) throws PssInternalException {
		String encryptedData = EnhancedString.fromHexString(encryptedHexData);
		return new I3Encrypt().decrypt(encryptedData);
	}

	/**
	 * Age is now minus the last-modified time; an age equal to the limit still counts as fresh.
	 */
	private boolean expired(File file) throws PssInternalException {
		long expirationLimit = getExpirationLimit(); 
		return (System.currentTimeMillis() - file.lastModified() > expirationLimit);
	}
	
	/**
	 * Any failure, including a missing settings file or a missing element (parseLong of null),
	 * falls back to one day.
	 */
	private long getExpirationLimit() throws PssInternalException {
		try {
			Element settings = new XmlBuilder(LOCAL_ROLES_SETTINGS).getRoot();
			String expirationLimit = settings.getChildText("permissions-cache-expiration"); //$NON-NLS-1$
			return Long.parseLong(expirationLimit); 
		} catch (Exception e) {
			return DEFAULT_CACHE_FILE_EXPIRATION;
		}
	}
	
}
