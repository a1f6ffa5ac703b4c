package com.sydalia.infra.registry.sync;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.StringUtil;
import com.sydalia.shared.util.requests.Requestor;

import org.jdom.Element;

/**
 * <code>RegistryProxySync</code> collects sync and delete requests of registry
 * files for a single proxy and sends them to it.
 */
public class RegistryProxySync
{
	private int m_proxyId;
	
	private Requestor m_requestor;
	
	/** Number of files added to the request */
	private int m_filesAmount;

	public static final String SYNC = "sync";
	public static final String SYNC_FILE_NAME = "sync-file-name";
	
	/**
	 * Instantiates a new registry proxy builder.
	 *
	 * @param proxyId the proxy id
	 * @throws PssInternalException throws on error
	 */
	public RegistryProxySync(int proxyId) throws PssInternalException
	{
		m_proxyId = proxyId;
		m_filesAmount = 0;
		
		// One requestor per proxy collects every sync and delete entry for it, and all of them go
		// out in a single call from sendRequestToProxy.
		m_requestor = new Requestor("in-new-registry", "/proxy/" + m_proxyId);
		// Per-file errors are checked in updateIndicationFiles, one response at a time, so a
		// failed file is logged and the other files are still marked.
		m_requestor.setCheckForErrors(false);
	}
	
	/**
	 * Send request to proxy.
	 *
	 * @return the element
	 * @throws PssInternalException throws on error
	 */
	public Element sendRequestToProxy()
			throws PssInternalException
	{
		RegistrySyncLogger.getLogger().fine("Sending proxy sync to " + m_proxyId);
		Element response = m_requestor.sendRequests();
		// Each confirmed file gets this proxy recorded in its .status file, so later scans do not
		// send it again.
		updateIndicationFiles(response, m_proxyId);
		
		return response;
	}

	/**
	 * Update indication files.
	 *
	 * @param response the response
	 * @param proxyId the proxy id
	 * @throws PssInternalException throws on error
	 */
	private void updateIndicationFiles(Element response, int proxyId)
			throws PssInternalException
	{
		// Each child is the response for one file. A failure is logged and the loop goes on, which
		// leaves that file unmarked so a later sync retries it.
		for (Object child : response.getChildren())
		{
			Element registryResponse = (Element) child;
			try
			{
				RegistrySync.updateIndicationFile(registryResponse, proxyId);
			}
			catch (InfraException exception)
			{
				RegistrySyncLogger.getLogger().warning("1000333", "Unable to synchronize file to proxy", new Object[]
					{
						registryResponse.getAttributeValue("id"),
						proxyId
					},
					exception);
			}
		}
	}
	
	/**
	 * Gets the proxy id.
	 *
	 * @return the proxy id
	 */
	public int getProxyId()
	{
		return m_proxyId;
	}
	
	/**
	 * Adds the sync file to request.
	 *
	 * @param fileName the file name
	 * @param syncData the sync data
	 * @throws PssInternalException throws on error
	 */
	public void addSyncFileToRequest(String fileName, Element syncData)
			throws PssInternalException
	{
		RegistrySyncLogger.getLogger().fine("Adding file " + fileName + " to sync proxy " + m_proxyId);
		Element element = new Element("request");
		// RegistrySync.updateIndicationFile reads this "id" back from the response to find the
		// .status file to update.
		element.setAttribute("id", fileName);
		// JDOM content can have only one parent, so the element is detached before it is added
		// here.
		element.addContent(syncData.detach());
		m_requestor.addRequest("sync-proxy-registry-file", element);
		
		// This counts both sync and delete entries, because addDeleteFileToRequest increments it
		// too.
		++m_filesAmount;
	}
	
	/**
	 * Adds the sync file by registry path.
	 *
	 * @param path the path
	 * @param syncSpecific whether this file is proxy-specific
	 * @throws PssInternalException throws on error
	 */
	public void addSyncFileByRegistryPath(String path, boolean syncSpecific)
			throws PssInternalException
	{
		String fileName =  getFilePath(path, syncSpecific);
		addSyncFileToRequest(fileName, QuickRegistry.getTree(path));
	}

	/**
	 * Gets the file path.
	 *
	 * @param path the path
	 * @param syncSpecific whether this file is proxy-specific
	 * @return the file path
	 */
	private String getFilePath(String path, boolean syncSpecific) {
		// Example: "/registry/a/b" becomes "./products/i3fp/registry/a/b.xml", and backslashes are
		// turned into forward slashes.
		String filePath = "./products/i3fp" + path + ".xml";
		filePath = StringUtil.findAndReplace(filePath, "\\", "/");
		filePath = StringUtil.findAndReplace(filePath, "//", "/");
		
		if (syncSpecific)
		{
			// Proxy-specific paths are mapped onto the main layout. For example,
			// ".../registry_proxies/proxy7/registry/x.xml" becomes
			// "./products/i3fp/registry/x.xml". The path must contain "/registry/", otherwise
			// substring(-1) throws.
			filePath = "./products/i3fp" + filePath.substring(filePath.indexOf("/registry/"));
		}
		
		return filePath;
	}
	
	/**
	 * Adds the sync file by registry path.
	 *
	 * @param path the path
	 * @throws PssInternalException throws on error
	 */
	public void addSyncFileByRegistryPath(String path)
			throws PssInternalException
	{
		addSyncFileByRegistryPath(path, false);
	}
	
	/**
	 * Adds the delete file to request.
	 *
	 * @param fileName the file name
	 * @throws PssInternalException throws on error
	 */
	public void addDeleteFileToRequest(String fileName)
			throws PssInternalException
	{
		// Callers may pass a name with or without ".xml". The proxy always receives the ".xml"
		// name.
		if (!fileName.endsWith(".xml"))
		{
			fileName += ".xml";
		}
		
		RegistrySyncLogger.getLogger().fine("Adding file " + fileName + " to be deleted from proxy " + m_proxyId);
		Element element = new Element("request");
		element.setAttribute("id", fileName);
		m_requestor.addRequest("sync-proxy-delete-registry-file", element);
		
		++m_filesAmount;
	}
	
	/**
	 * Gets the files amount.
	 *
	 * @return the files amount
	 */
	public int getFilesAmount()
	{
		return m_filesAmount;
	}
}
