package com.sydalia.infra.registry.sync;

import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.update.core.version.ServersVersions;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.communication.Verifier;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.locking.LockingEngine;
import com.sydalia.shared.util.locking.SafeFile;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.xml.XMLUtility;
import com.sydalia.shared.util.xml.XmlAnswer;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.File;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;

/**
 * <code>RegistrySync</code> uses the proxy builders and the directory
 * structure of the major registry to create sync/delete requests for the
 * proxy directories. i.e. we look at the registry folder, go over the directories
 * in a recursive manner, and check whether there is a file that requires synchronization
 * to the proxy registries (according to its status file). If one is found, the file
 * is sent to the proxy in question for synchronization or deletion. 
 */
public class RegistrySync implements Runnable
{
	/** Root folder of the main registry */
	private static final String REGISTRY_PATH = "./products/i3fp/registry/";

	/** Sync handler per proxy id */
	private Hashtable<Integer, RegistryProxySync> m_proxyBuilders;
	
	/** Whether disabled proxies are synced as well */
	private boolean m_handleDisabledProxies = false;
	
	/** Allows checking if proxies are up to date. */
	private ServersVersions m_serversVersions;
	
	/**
	 * Instantiates a new registry sync for all proxies.
	 *
	 * @throws PssInternalException throws on error
	 */
	public RegistrySync()
			throws PssInternalException
	{
		init();
		// init must run first, because loadAllProxies fills the table it creates.
		loadAllProxies();
	}
	
	/**
	 * Instantiates a new registry sync for a single proxy.
	 *
	 * @param proxyId the proxy id
	 * @throws PssInternalException throws on error
	 */
	public RegistrySync(int proxyId)
			throws PssInternalException
	{
		init();
		RegistryProxySync handler = new RegistryProxySync(proxyId);
		// Only this proxy is handled. Outside the main JVM, sync() forwards this id to the main
		// server.
		m_proxyBuilders.put(proxyId, handler);
	}
	
	/**
	 * Sets the handle disabled proxies.
	 *
	 * @param handleDisablesProxies the new handle disabled proxies
	 */
	public void setHandleDisabledProxies(boolean handleDisablesProxies)
	{
		m_handleDisabledProxies = handleDisablesProxies;
	}

	/**
	 * Inits the proxy handlers table.
	 *
	 * @throws PssInternalException throws on error
	 */
	private void init()
			throws PssInternalException
	{
		m_proxyBuilders = new Hashtable<Integer, RegistryProxySync>();
	}
	
	/**
	 * Load all proxies.
	 *
	 * @throws PssInternalException throws on error
	 */
	private void loadAllProxies()
			throws PssInternalException
	{
		DbProxies proxies = DbProxies.loadAll(false);
		for (DbProxy proxy : proxies)
		{
			RegistryProxySync handler = new RegistryProxySync(proxy.getId());
			m_proxyBuilders.put(proxy.getId(), handler);
		}
	}
	
	/**
	 * Send sync request to the main server.
	 *
	 * @param proxyId the proxy id
	 * @param handleDisabledProxies the handle disabled proxies
	 * @return the result of the proxies update
	 * @throws PssInternalException throws on error
	 */
	public static Element sendSyncRequest(Integer proxyId, boolean handleDisabledProxies)
			throws PssInternalException
	{
		Requestor requestor = new Requestor("in-new-registry", "/main");
		
		Element data = new Element("request").addContent(
				new Element("handle-disabled-proxies").setText(String.valueOf(handleDisabledProxies)));
		
		// When proxyId is null the "proxies" element is left out of the request.
		if (proxyId != null)
		{
			data.addContent(new Element("proxies").addContent(new Element("proxy").setText(
					String.valueOf(proxyId))));
		}
		
		requestor.addRequest("get-sync-files", data);
		return requestor.sendRequests();
	}

	/**
	 * Scans the registry folder and figures out which files need to be
	 * deleted/added/updated. i.e. it sync things.
	 *
	 * @throws PssInternalException throws on error
	 */
	public void sync()
			throws PssInternalException
	{
		// Outside the main JVM, while i3fp is up, only send the sync
		// request to the main server.
		if (MainThread.isMainJvm() || !(new Verifier().isI3fpUp()))
		{
			// This must be set before registrySync, because syncFileToProxies reads it for every
			// proxy.
			m_serversVersions = new ServersVersions();
			// Disabled proxies are dropped before scanning so they receive no entries. Nothing is
			// dropped when disabled proxies are to be handled.
			removeDisabledProxies();
			RegistrySyncLogger.getLogger().fine("Starting registry sync");
			// The main registry is scanned first with no handler, and each of its files is checked
			// against every proxy.
			registrySync(REGISTRY_PATH, false, null);
			// Then each proxy's own folder is scanned, and its entries go only to that proxy.
			addSpecificFiles();
			
			// Requests are sent only after both scans, so each proxy gets one batch.
			sendRequests();
			RegistrySyncLogger.getLogger().fine("Finished registry sync");
		}
		else
		{
			Integer proxyId = null;
			// An id is forwarded only when exactly one proxy is targeted. With several proxies,
			// null is sent.
			if (m_proxyBuilders.size() == 1) 
			{
				proxyId = (m_proxyBuilders.keySet().iterator().next());
			}
			sendSyncRequest(proxyId, m_handleDisabledProxies);
		}
	}
	
	/**
	 * Removes the disabled proxies.
	 *
	 * @throws PssInternalException throws on error
	 */
	private void removeDisabledProxies() throws PssInternalException
	{
		if (m_handleDisabledProxies)
		{
			return;
		}
		// Ids are collected first and removed afterwards, because removing from a Hashtable while
		// iterating its keySet throws ConcurrentModificationException.
		List<Integer> disabled = new LinkedList<Integer>();
		
		for (int proxyId : m_proxyBuilders.keySet())
		{
			if (!DbProxy.loadById(proxyId, true).getEnabled())
			{
				disabled.add(proxyId);
			}
		}
		
		for (int proxyId : disabled)
		{
			m_proxyBuilders.remove(proxyId);
		}
	}

	/**
	 * Adds the specific files.
	 *
	 * @throws PssInternalException throws on error
	 */
	private void addSpecificFiles()
			throws PssInternalException
	{
		for (int proxyId : m_proxyBuilders.keySet())
		{
			RegistryProxySync handler = m_proxyBuilders.get(proxyId);
			
			// For example, proxy 7 gives "./products/i3fp/main/registry_proxies/proxy7/registry/".
			String specificPath = "./products/i3fp/main/registry_proxies/proxy" + Integer.toString(proxyId)
					+ "/registry/";
			registrySync(specificPath, true, handler);
		}
	}
	
	/**
	 * Send requests.
	 *
	 * @throws PssInternalException throws on error
	 */
	private void sendRequests()
			throws PssInternalException
	{
		for (RegistryProxySync handler : m_proxyBuilders.values())
		{
			try
			{
				// If one proxy fails, a warning is logged and the remaining proxies are still sent
				// their requests.
				handler.sendRequestToProxy();
			}
			catch (PssInternalException exception)
			{
				RegistrySyncLogger.getLogger().warning("1000334", "Error sending sync request to proxy", new Object[]
					{
						handler.getProxyId()
					}, 
					exception);
			}
		}
	}

	/**
	 * Update indication file.
	 *
	 * @param response the response
	 * @param proxyId the proxy id
	 * @throws PssInternalException throws on error
	 */
	public static void updateIndicationFile(Element response, int proxyId)
			throws PssInternalException
	{
		// An error response throws here, before the status file is touched. The proxy stays
		// unlisted, so the file is sent again on the next sync.
		checkError(response);
		
		// Update status file
		String path = XMLUtility.getAttributeMandatory(response, "id");
		path = getFilePathFromIndicationPathFile(path);
		
		// Status files for proxy-specific files live in that proxy's folder. For example,
		// ".../i3fp/registry/x.xml" becomes ".../registry_proxies/proxy7/registry/x.xml" for proxy
		// 7.
		if (RegistryProxySpecificFiles.isSpecificRegistry(path))
		{
			path = "./products/i3fp/main/registry_proxies/proxy" + Integer.toString(proxyId)
					+ path.substring(path.indexOf("/registry/"));
		}
		
		// The lock is keyed on the registry file path, not the .status path, the same as in
		// addSyncFile and syncFileToProxy.
		SafeFile file = LockingEngine.get(path);
		synchronized (file)
		{
			file.lock();
			try
			{
				File indicationFile = new File(path + ".status");
				Element indicationProxies = new XmlBuilder(indicationFile).getRoot();
				// The entry is appended without checking for one already there. A repeated
				// response adds a duplicate, and getChild still finds it.
				indicationProxies.addContent(new Element("proxy" + Integer.toString(proxyId)));
				
				new XmlPrinter(indicationProxies).print(indicationFile);
			}
			finally
			{
				file.unLock();
			}
		}
	}
	
	/**
	 * Goes over a folder and lists its content. For each file, if it is a xml,
	 * will check what type it is. Folder files are accessed recursively.
	 * Corresponding sync commands are created.
	 *
	 * @param path the path
	 * @param syncSpecific whether this file is synced to a proxy and is
	 *                     proxy-specific
	 * @param handler the handler
	 * @throws PssInternalException throws on error
	 */
	private void registrySync(String path, boolean syncSpecific, RegistryProxySync handler)
			throws PssInternalException
	{
		File registryFile = new File(path);
		if (!registryFile.exists())
		{
			return;
		}
		
		for (String file : registryFile.list())
		{
			File subFile = new File(path + File.separator + file);
			if (subFile.isDirectory())
			{
				registrySync(subFile.getPath(), syncSpecific, handler);
			}
			else if (!(new EnhancedFile(subFile.getPath()).isXml()))
			{
				// We only care about xml files, but we care about the status files
				if (subFile.getPath().endsWith(".status") && (syncSpecific || !RegistryProxySpecificFiles.isSpecificRegistry(subFile.getPath())))
				{
					addDeleteFile(subFile, syncSpecific, handler);
				}
			}
			else
			{
				// We ignore proxy-specific files from the main server
				// During the proxy sync, all files are considered
				if (syncSpecific || !RegistryProxySpecificFiles.isSpecificRegistry(subFile.getPath()))
				{
					addSyncFile(subFile, syncSpecific, handler);
				}
			}
		}
	}

	/**
	 * Decides whether a delete command should be created for a file. If the
	 * registry file of the indication file doesn't exist, deletion commands
	 * are created.
	 * 
	 * @param indicationFile
	 *            the indication file
	 * @param syncSpecific
	 *            whether this file is synced to a proxy and is proxy-specific
	 * @param handler
	 *            the handler
	 * @throws PssInternalException
	 *             throws on error
	 */
	private void addDeleteFile(File indicationFile, boolean syncSpecific, RegistryProxySync handler)
			throws PssInternalException
	{
		String registryFilePath = getFilePathFromIndicationPathFile(indicationFile.getPath());
		// A status file whose registry file still exists is handled through addSyncFile, so only
		// orphaned status files produce deletes.
		if (new File(registryFilePath).exists())
		{
			return;
		}
			
			if (syncSpecific)
			{
				deleteFileFromProxy(indicationFile, handler.getProxyId(), handler, syncSpecific);
			}
			else
			{
				// File does not exist at all. Check if it exists at proxies
				deleteFileFromProxies(indicationFile);
			}
	}

	/**
	 * Delete file from all proxies.
	 *
	 * @param indicationFile the indication file
	 * @throws PssInternalException throws on error
	 */
	private void deleteFileFromProxies(File indicationFile)
			throws PssInternalException
	{
		for (int proxyId : m_proxyBuilders.keySet())
		{
			RegistryProxySync handler = m_proxyBuilders.get(proxyId);
			deleteFileFromProxy(indicationFile, proxyId, handler, false);
		}
	}
	
	/**
	 * Delete file from a proxy if it has no entry in the <code>*.status</code>
	 * file.
	 *
	 * @param indicationFile the indication file
	 * @param proxyId the proxy id
	 * @param handler the handler
	 * @param syncSpecific whether this file is synced to a proxy and is
	 *                     proxy-specific
	 * @throws PssInternalException throws on error
	 */
	private void deleteFileFromProxy(File indicationFile, int proxyId, RegistryProxySync handler, boolean syncSpecific)
			throws PssInternalException
	{
		SafeFile file = LockingEngine.get(getFilePathFromIndicationPathFile(indicationFile.getPath()));
			Element proxies;
		synchronized (file)
		{
			file.lock();
			try
			{
				// The status file is read under the lock, and the decision is made after the lock
				// is released.
				proxies = new XmlBuilder(indicationFile).getRoot();
			}
			finally
			{
				file.unLock();
			}
		}
		
		// A proxyN entry means the proxy already confirmed the latest change. A successful delete
		// response adds that entry, so the delete is not requested again.
		if (proxies.getChild("proxy" + Integer.toString(proxyId)) == null)
			{
				// The .status path is passed on, and handleRegistry strips the suffix to name the
				// file to delete. No content is needed, so registry is null.
				handleRegistry(indicationFile.getPath(), null, handler, syncSpecific, true);
			}
	}

	/**
	 * Adds the sync file command for proxies that are not indicated as synced
	 * in the indication file. If no indication file exists, we create it, with
	 * no proxies at all.
	 *
	 * @param registryFile the registry file
	 * @param syncSpecific whether this file is synced to a proxy and is
	 *                     proxy-specific
	 * @param handler the handler
	 * @throws PssInternalException throws on error
	 */
	private void addSyncFile(File registryFile, boolean syncSpecific, RegistryProxySync handler)
			throws PssInternalException
	{
		File indicationFile;
		String indicationPath = registryFile.getPath() + ".status";
		indicationFile = new File(indicationPath);
		// A new empty "<proxies/>" status file lists no proxies, so every proxy counts as unsynced
		// and receives the file.
		if (!indicationFile.exists())
		{
			SafeFile file = LockingEngine.get(registryFile.getPath());
			synchronized (file)
			{
				file.lock();
				try
				{
					EnhancedFile enhancedFile = new EnhancedFile(indicationPath);
					enhancedFile.createWithData("<proxies/>");
					indicationFile = new File(indicationPath);
				}
				finally
				{
					file.unLock();
				}
			}
		}
		
		if (syncSpecific)
		{
			syncFileToProxy(indicationFile, registryFile, handler.getProxyId(), handler, syncSpecific);
		}
		else
		{
			syncFileToProxies(indicationFile, registryFile);
		}
	}

	/**
	 * Synchronize to all proxies.
	 *
	 * @param indicationFile the indication file
	 * @param registryFile the registry file
	 * @throws PssInternalException throws exception
	 */
	private void syncFileToProxies(File indicationFile, File registryFile)
			throws PssInternalException
	{
		for (int proxyId : m_proxyBuilders.keySet())
		{ 
			//Check proxy version, and verify that it is not lower than the minimum version that enables syncing from a registry file
			DbServer proxyServer = RegisteredProductInfrastructure.TYPE_FOCAL.getInstalledDbServer(DbProxy.loadById(
					proxyId, true));
			UpdateVersion proxyVersion = m_serversVersions.getServerVersion(proxyServer);
			boolean isProxyUpToDate = m_serversVersions.getServer(proxyServer).getStatus().isUpToDate();
			// Proxies below 9.0.0, or not up to date, get no entry and stay unlisted in the status
			// file. They are picked up on a later run once they qualify. This check applies only
			// to main-registry syncs.
			boolean isProxyLowerThanMinimumVersion = proxyVersion.isLowerThan(new UpdateVersion("9.0.0"));

			if (!isProxyLowerThanMinimumVersion && isProxyUpToDate)
			{
				RegistryProxySync handler = m_proxyBuilders.get(proxyId);
				syncFileToProxy(indicationFile, registryFile, proxyId, handler, false);
			}
		}
	}

	/**
	 * Synchronize to a specific proxy.
	 *
	 * @param indicationFile the indication file
	 * @param registryFile the registry file
	 * @param proxyId the proxy id
	 * @param handler the handler
	 * @param syncSpecific whether this file is synced to a proxy and is
	 *                     proxy-specific
	 * @throws PssInternalException throws exception
	 */
	private void syncFileToProxy(File indicationFile, File registryFile, int proxyId, RegistryProxySync handler,
			boolean syncSpecific)
			throws PssInternalException
	{
		SafeFile file = LockingEngine.get(registryFile.getPath());
		Element proxies, registry;
		
		synchronized (file)
		{
			file.lock();
			try
			{
				proxies = new XmlBuilder(indicationFile).getRoot();
				// The status file and the registry content are both read under the same lock.
				registry = new XmlBuilder(registryFile).getRoot();
			}
			finally
			{
				file.unLock();
			}
		}
		
		String path = registryFile.getPath();

		if (proxies.getChild("proxy" + Integer.toString(proxyId)) == null)
		{
			handleRegistry(path, registry, handler, syncSpecific, false);
		}
	}
	
	/**
	 * Handle registry.
	 *
	 * @param fileName the file name
	 * @param registry the registry
	 * @param handler the handler
	 * @param syncSpecific whether this file is synced to a proxy and is
	 *                     proxy-specific
	 * @param deleteFile Whether the file should be deleted (rather than synced)
	 * @throws PssInternalException throws exception
	 */
	private void handleRegistry(String fileName, Element registry, RegistryProxySync handler, boolean syncSpecific,
			boolean deleteFile)
			throws PssInternalException
	{
		// Slashes are normalized. Specific files are rewritten to the main layout, so the proxy
		// gets "./products/i3fp/registry/..." paths.
		String registryFilePath = getRegistryPath(fileName, syncSpecific);
		
		if (deleteFile)
		{
			// The ".status" suffix is stripped here, and addDeleteFileToRequest then makes sure
			// the name ends in ".xml".
			registryFilePath = getFilePathFromIndicationPathFile(registryFilePath);
			handler.addDeleteFileToRequest(registryFilePath);
		}
		else
		{
			handler.addSyncFileToRequest(registryFilePath, registry);
		}
	}

	/**
	 * Gets the file path from indication path file.
	 *
	 * @param indicationPath the indication path
	 * @return the file path from indication path file
	 */
	private static String getFilePathFromIndicationPathFile(String indicationPath)
	{
		if (indicationPath.indexOf(".status") == -1)
		{
			return indicationPath;
		}
		// The path is cut at the last ".status", so "a/x.xml.status" becomes "a/x.xml". A path
		// without ".status" is returned unchanged.
		return indicationPath.substring(0, indicationPath.lastIndexOf(".status"));
	}

	/**
	 * Gets the registry path.
	 *
	 * @param fileName the file name
	 * @param syncSpecific whether this file is synced to a proxy and is
	 *                     proxy-specific
	 * @return the registry path
	 */
	private String getRegistryPath(String fileName, boolean syncSpecific)
	{
		String registryFilePath = fileName;
		registryFilePath = new EnhancedString(registryFilePath).replaceAll("\\", "/");
		registryFilePath = new EnhancedString(registryFilePath).replaceAll("//", "/");
		if (syncSpecific)
		{
			registryFilePath = "./products/i3fp" + registryFilePath.substring(registryFilePath.indexOf("/registry/"));
		}
		return registryFilePath;
	}
	
	/**
	 * Check error.
	 *
	 * @param element the element
	 * @throws PssInternalException throws on error
	 */
	private static void checkError(Element element)
			throws PssInternalException
	{
		try
		{
			XmlAnswer.checkNoErrorAllLevels(element);
		}
		catch (PssInternalException exception)
		{
			// The error is wrapped as InfraException, which updateIndicationFiles catches per
			// file.
			throw new InfraException(exception, "error returned from registry");
		}
	}

	/**
	 * If we are the main jvm, sync the proxies. Errors are written to the logger.
	 */
	@Override
	public void run()
	{
		try
		{
			if (!MainThread.isMainJvm())
			{
				return;
			}
			MainThread.setMainThread(true);
			
			// A fresh instance covers all proxies loaded from the database, not this object's
			// table. Disabled ones are skipped by default.
			RegistrySync registrySync = new RegistrySync();
			registrySync.sync();
		}
		catch (PssInternalException exception)
		{
			// run() cannot throw checked exceptions, so failures are only logged.
			RegistrySyncLogger.getLogger().warning("1000332", exception);
		}
	}
}
