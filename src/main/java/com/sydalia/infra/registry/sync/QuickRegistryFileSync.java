package com.sydalia.infra.registry.sync;

import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.RegistryUtils;

import java.io.File;
import java.util.StringTokenizer;

import org.jdom.Element;

public class QuickRegistryFileSync
{

	/**
	 * sync registry for the spicific proxy
	 * 
	 * @param registryPath - registry path start with '/'
	 * @param proxyId
	 * @param safeSync indicates if errors should be ignored
	 * @throws PssInternalException
	 */
	public static void syncFileToProxyByPath(String registryPath, int proxyId, boolean safeSync) throws PssInternalException
	{
		String filePath = getRegistryFileFromPath(registryPath, proxyId);
		// This always syncs and never deletes; safeSync is passed through unchanged.
		QuickRegistryFileSync.syncFileToProxy(filePath, proxyId, false, safeSync);
	}
	
	/**
	 * @param registryPath - registry path start with '/'
	 * @return the registry file path for the given registry path, proxy specific if needed
	 * @throws PssInternalException 
	 */
	public static String getRegistryFileFromPath(String registryPath, int proxyId) throws PssInternalException
	{
		// A proxy-specific path is first moved under that proxy's folder, so the lookup finds the
		// proxy's own copy.
		return getRegistryFileFromPath(RegistryProxySpecificFiles.changeToSpecificPath(registryPath, proxyId));
	}
	
	/**
	 * @param registryPath - registry path start with '/'
	 * @return the path prefix up to the first existing registry xml file, or the whole path if none is found
	 * @throws PssInternalException 
	 */
	public static String getRegistryFileFromPath(String registryPath) throws PssInternalException
	{
		registryPath = RegistryProxySpecificFiles.fixRegistryPath(registryPath);
		
		String filePath = "";
		// The walk goes segment by segment and stops at the first segment that is not a folder but
		// has an xml file. For example, "/registry/a/b/c" with folders registry and a and a file
		// a/b.xml gives "/registry/a/b".
		StringTokenizer iStParseTags = new StringTokenizer(registryPath, "/");
		
		while (iStParseTags.hasMoreTokens())
		{
			filePath += "/";
			filePath += RegistryUtils.convertToValidXMLElementName(iStParseTags.nextToken());
			File tmpfile = new File("./products/i3fp" + filePath);
			// A folder wins over a same-named xml file, so the walk continues into the folder.
			if (!tmpfile.isDirectory())
			{
				if (new File("./products/i3fp" + filePath + ".xml").isFile())
					break;
			}
		}

		// If no xml file is found, the whole converted path is returned.
		return filePath;
	}
	
	/**
	 * @param filePath the file path to sync
	 * @param proxyId the proxy you wish to sync to
	 * @param deleteFile indicates if to delete the file
	 * @param safeSync indicates if errors should be ignored
	 * @throws PssInternalException
	 */
	public static void syncFileToProxy(String filePath, int proxyId, boolean deleteFile, boolean safeSync) throws PssInternalException
	{
		try
		{
			// Any failure, including building the request, is wrapped in InfraException unless
			// safeSync is set. With safeSync it is only logged.
			RegistryProxySync proxySync = new RegistryProxySync(proxyId);
			
			if (deleteFile)
				proxySync.addDeleteFileToRequest(filePath);
			else
			{
				boolean isSpecificFile = RegistryProxySpecificFiles.isSpecificRegistry(filePath);
				proxySync.addSyncFileByRegistryPath(filePath, isSpecificFile);
			}
	
			proxySync.sendRequestToProxy();
		}
		catch (Throwable e)
		{
			if(!safeSync)
				throw new InfraException(e, "registry sync failed");
			
			SetupLogger.getLogger().warning("1002055", "failed sync registry, ignoring", null, e);
		}
	}

	/**
	 * @param filePath the file path to sync
	 * @param deleteFile indicates if to delete the file
	 * @param safeSync indicates if errors should be ignored
	 * @throws PssInternalException
	 */
	public static void syncFileToAllProxies(String filePath, boolean deleteFile, boolean safeSync) throws PssInternalException
	{
		// With safeSync false, the first failing proxy stops the loop, and earlier proxies stay
		// synced.
		for (DbProxy proxy : DbProxies.loadAll(true))
		{
			syncFileToProxy(filePath, proxy.getId(), deleteFile, safeSync);
		}
	}

	/**
	 * syncing file to the specific proxy
	 *  
	 * @param registryPath
	 * @param registryFile
	 * @param proxyId
	 * @param safeSync
	 * @throws PssInternalException 
	 */
	public static void syncDeleteFileByPathAndFilePath(String registryPath, String registryFile, int proxyId, boolean safeSync) throws PssInternalException
	{
		// The trailing slash is dropped so the path can equal a file path, which has none.
		if (registryPath.endsWith("/"))
			registryPath = registryPath.substring(0, registryPath.length() - 1);
		
		// When the path names the whole file, the file is deleted on the proxy; otherwise
		// registryFile is sent as a sync.
		if (RegistryUtils.convertToValidRegistryPath(RegistryProxySpecificFiles.changeToSpecificPath(registryPath, proxyId)).equals(
				registryFile))
		{
			// registryFile must contain "/registry/" and is rebased onto the local root. For
			// example, "x/registry/a" becomes "./products/i3fp/registry/a".
			registryFile = "./products/i3fp" + registryFile.substring(registryFile.indexOf("/registry/"));
			QuickRegistryFileSync.syncFileToProxy(registryFile, proxyId, true, safeSync);
		}
		else
			QuickRegistryFileSync.syncFileToProxy(registryFile, proxyId, false, safeSync);
	}
	
	/**
	 * Used to allow syncing specific subbranch of the tree in the registry.
	 * 
	 * @param registryPath	absolute registry path to the branch.
	 * @param element		the branch to set and sync.
	 * @param proxyId		the proxy id to sync the registry to.
	 * @param safeSync		indicates if errors should be ignored.
	 * @throws PssInternalException
	 */
	public static void syncFileToProxyByPath(String registryPath, Element element, int proxyId, boolean safeSync) throws PssInternalException
	{
		String subbranchPath = getPathFromElement(element); 
		
		syncFileToProxyByPath(registryPath+subbranchPath, proxyId, safeSync);
	}

	/**
	 * returns path from element until leaf or until having more than 1 child.
	 */
	private static String getPathFromElement(Element element)
	{
		// This follows single-child chains only. <a><b><c/><d/></b></a> gives "/a/b/", and the
		// result always ends with '/'.
		StringBuilder path = new StringBuilder("/"+element.getName());
		
		path.append("/");
		
		while(element.getChildren().size()==1)
		{
			element = (Element) element.getChildren().get(0);
			path.append(element.getName());
			path.append("/");
		}
		
		return path.toString();
	}
}
