package com.sydalia.infra.registry.sync;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.registry.RegistryUtils;
import com.sydalia.shared.util.StringUtil;
import com.sydalia.shared.util.string.EnhancedString;

import java.util.HashSet;

import org.jdom.Element;

/**
 * a singleton implementation for the proxy specific files
 */
public class RegistryProxySpecificFiles
{
	
	/**
	 * A lazily built cached instance, which is rebuilt on the next use after refresh().
	 */
	private static volatile RegistryProxySpecificFiles m_files = null;
	private HashSet<String> m_specificFiles;
	
	public RegistryProxySpecificFiles() throws PssInternalException
	{
		m_specificFiles = new HashSet<String>();

		Element tree = QuickRegistry.getTree("/registry/products/infrastructure/main/settings/registry-specific-files");

		// The cached instance keeps this snapshot of the setting until refresh() is called.
		addElementsToHashSet(tree , m_specificFiles);
		
	}
	
	public HashSet<String> getSpecificFiles() throws PssInternalException
	{
		return m_specificFiles;
	}

	/**
	 * get all the file paths from the tree and add them to the set 
	 * 
	 * @param container
	 * @param set
	 */
	public static void addElementsToHashSet(Element container , HashSet<String> set)
	{
		for (Object object : container.getChildren())
		{
			Element tree = (Element)object;
			
			String tempPath = tree.getText();
			// Both the raw text and the converted form are stored, so either spelling matches.
			set.add(tempPath);
			tempPath = RegistryUtils.convertToValidRegistryPath(tempPath);
			set.add(tempPath);
		}
	}
	
	/**
	 * Indicates if the specified registry path is specific for a proxy.
	 * 
	 * @param path	The registry path (potentially proxy path).
	 * @return	true if it is specific, false if it is global for all proxies.
	 * @throws PssInternalException
	 */
	public static boolean isSpecificRegistry(String path) throws PssInternalException
	{
		path = "/" + path;
			
		// Paths are normalized to '/' separators, so "C:\\p\\registry\\x.xml" reduces to
		// "/registry/x".
		path = new EnhancedString(path).replaceAll("\\", "/");
		path = new EnhancedString(path).replaceAll("//", "/");
		
		if (path.indexOf("/registry/") == -1)
			return false;
		
		RegistryProxySpecificFiles files = getInstance();
		
		path = path.substring(path.indexOf("/registry/"));

		if (EnhancedString.lower(path).endsWith(".xml"))
		{
			// The xml extension is stripped case-insensitively, e.g. ".XML" as well.
			path = path.substring(0, EnhancedString.lower(path).lastIndexOf(".xml"));
		}

		return isPathStartWithSpecific(path, files.getSpecificFiles());
	}

	/**
	 * As isSpecificRegistry(path); with treePath, the path is one of the registry tree as the
	 * editor walks it from the root, where the proxies' copies under /main/registry_proxies/ are
	 * specific as a whole.
	 */
	public static boolean isSpecificRegistry(String path, boolean treePath) throws PssInternalException
	{
		if (treePath && fixRegistryPath(path).startsWith("/main/registry_proxies/"))
			return true;
		return isSpecificRegistry(path);
	}

	/**
	 * Indicates if path is in the specific files set.
	 * 
	 * @param path			the registry path to be checked.
	 * @param specificFiles	the set of specifics files.
	 * @return	true if the path is in the set.
	 * @throws PssInternalException
	 */
	private static boolean isPathStartWithSpecific(String path, HashSet<String> specificFiles) throws PssInternalException
	{
		for (String file : specificFiles)
		{
			// This is a prefix match, so everything below a specific path is specific too.
			if (path.startsWith(file))
				return true;
		}
		
		return false;
	}

	private static RegistryProxySpecificFiles getInstance() throws PssInternalException
	{
		RegistryProxySpecificFiles files = m_files;
		if (files == null)
		{
			files = new RegistryProxySpecificFiles();
			m_files = files;
		}
		
		return files;
	}
	
	/**
	 * changing the path to be proxy specific
	 * 
	 * @param filePath
	 * @param proxyId
	 * @return the proxy specific path, or the fixed path if it is not specific
	 * @throws PssInternalException 
	 */
	public static String changeToSpecificPath(String filePath, int proxyId) throws PssInternalException
	{
		filePath = fixRegistryPath(filePath);
		
		// Paths already under a proxy folder are returned unchanged, so they are never nested
		// twice.
		if (filePath.indexOf("/main/registry_proxies/proxy")!=-1)
			return filePath;
		
		if (!isSpecificRegistry(filePath))
			return filePath;
		
		// For proxy 3, "/registry/a" becomes "/main/registry_proxies/proxy3/registry/a".
		return fixRegistryPath("/main/registry_proxies/proxy" + proxyId + "/" + filePath);
	}

	/**
	 * @param filePath
	 * @return the path starting with '/', using '/' separators without doubled ones
	 */
	public static String fixRegistryPath(String filePath)
	{
		// A leading slash is always added and backslashes become '/', so "a\\b" gives "/a/b".
		filePath = "/" + filePath;
		filePath = StringUtil.findAndReplace(filePath, "\\", "/");
		filePath = StringUtil.findAndReplace(filePath, "//", "/");
		return filePath;
	}

	public static String changeToSpecificPath(String filePath, DbProxy proxy) throws PssInternalException
	{
		return changeToSpecificPath(filePath, proxy.getId());
	}

	public static String changeToSpecificPath(String filePath, SetupProcess setupProcess) throws PssInternalException
	{
		return changeToSpecificPath(filePath, setupProcess.getProxy());
	}
	
	public static void refresh()
	{
		m_files = null;
	}

}
