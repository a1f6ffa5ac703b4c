/*
 * Merges a proxy's registry into the main registry. copyProxyRegistryToMain fetches the proxy's
 * tree. updateNewToRegistry then creates files found only on the proxy and adds branches missing
 * from main files, skipping paths that start with an entry of m_files. Last, updateSpecificFiles
 * copies the proxy-specific files under /main/registry_proxies/proxy<id>. Leaves whose name
 * contains "password" are re-encrypted before they are written.
 */
package com.sydalia.infra.registry.sync;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.ProxyRegistryHandler;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.registry.RegistryRequestBuilder;
import com.sydalia.shared.registry.RegistryResponseHandler;
import com.sydalia.shared.registry.RegistryUtils;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.xml.XmlAnswer;

import java.util.HashSet;
import java.util.StringTokenizer;

import org.jdom.Element;

public class RegistryAttachProxy {
	private int m_proxyId;
	private String m_proxyAlias;
	private String m_specificPath;
	private HashSet<String> m_files;

	public RegistryAttachProxy(int proxyId) throws PssInternalException {
		m_proxyId = proxyId;
		// For proxy 7 the alias is "/proxy/7", used to list that proxy's files. The specific root
		// is "/main/registry_proxies/proxy7".
		m_proxyAlias = "/proxy/"+Integer.toString(m_proxyId);
		m_specificPath = "/main/registry_proxies/proxy"+Integer.toString(m_proxyId);
		initUnsyncFiles();
	}

	private void initUnsyncFiles() throws PssInternalException
	{
		m_files = new RegistryProxySpecificFiles().getSpecificFiles();
		RegistryProxySpecificFiles.addElementsToHashSet(QuickRegistry.getTree("/registry/products/infrastructure/main/settings/attach-unsync-elements") , m_files);
	}
	
	
	private boolean isFileToSync(String filePath) throws PssInternalException
	{
		for (String file : m_files)
		{
			// This is a plain string prefix test, so an entry "/registry/a" also excludes
			// "/registry/ab".
			if(filePath.startsWith(file))
				return false;
		}
		
		return true;
	}
	
	private HashSet<String> getRegistryFiles(String proxyAlias) throws PssInternalException
	{	
		FilesHandler fh = new FilesHandler(proxyAlias, true);
		return fh.getAllFilesList("./products/i3fp/registry/");
	}
	
	public void copyProxyRegistryToMain() throws PssInternalException
	{
		RegistrySyncLogger.getLogger().fine("Start attaching registry from proxy " + m_proxyId);
		ProxyRegistryHandler rh = new ProxyRegistryHandler(m_proxyId);
		// Asks the proxy for its tree under /registry/. The tree is then read from the answer's
		// get/registry child.
		rh.addGetOldEncryption(m_proxyId , "/registry/");
		RegistryResponseHandler rrh = rh.sendRequestToProxy();
		Element proxyRegistry = rrh.getResponse();
		
		XmlAnswer.checkNoErrorAllLevels(proxyRegistry);
		proxyRegistry = proxyRegistry.getChild("get");
		proxyRegistry = proxyRegistry.getChild("registry");

		updateNewToRegistry(proxyRegistry);
		updateSpecificFiles(proxyRegistry);
		RegistrySyncLogger.getLogger().fine("finish attaching registry from proxy " + m_proxyId);
	}
	
	private void updateSpecificFiles(Element proxyRegistry) throws PssInternalException
	{
		// All create-dir and set-branch requests for the specific files are collected on this
		// handler and sent once at the end.
		ProxyRegistryHandler rh = new ProxyRegistryHandler("/main");

		// Uses only the registry-specific-files list, not m_files, so attach-unsync-elements do
		// not limit this copy.
		HashSet<String> files = new RegistryProxySpecificFiles().getSpecificFiles();
		
		for (String file : files) 
			updateSpecificRegistry(file, proxyRegistry , rh);
		
		rh.sendRequestToProxy();
	}
	
	private void updateSpecificRegistry(String folder, Element proxyRegistry , ProxyRegistryHandler rh) throws PssInternalException
	{
		Element tree = getRegistryElement(folder, proxyRegistry);

		if(tree == null)
			return;
		
		RegistrySyncLogger.getLogger().fine("update specific file " + m_specificPath+folder);
			
		updateSpecificFolder(folder, tree , rh);
	}
	
	private void updateSpecificFolder(String folder, Element tree , ProxyRegistryHandler rh) throws PssInternalException
	{
		// Descends until it reaches an element with a registry-file attribute, which marks a whole
		// file. For example, ./products/i3fp\registry\products\a\b.xml with proxy 7 gives
		// /registry/products/a/b. That adds a create-dir for .../proxy7/registry/products/a/b and
		// sets the tree under .../proxy7/registry/products/a.
		String registryPath = tree.getAttributeValue("registry-file");
		if(registryPath!=null)
		{
			
			// keep the part of the file path from '/registry/' on, without the '.xml' extension
			registryPath = changeToRegistryPath(registryPath);
			
			rh.addCreateDir(m_proxyId, m_specificPath+registryPath);
			String subPath = registryPath.substring(0 , registryPath.lastIndexOf("/"));
			updatePasswords(tree);
			rh.addSetBranch(m_proxyId, m_specificPath+subPath , tree);
			
			return;
		}

		for (Object obj : tree.getChildren())
		{
			Element subFolder = (Element) obj;
			updateSpecificFolder(folder, subFolder , rh);
		}			
	}
	
	private String changeToRegistryPath(String registryPath) throws PssInternalException
	{
		String tempPath = registryPath;
		tempPath = tempPath.replace("\\", "/");
		// The path must contain both "/registry/" and ".xml". If either is missing, indexOf gives
		// -1 and substring throws.
		tempPath = tempPath.substring(tempPath.indexOf("/registry/"), tempPath.lastIndexOf(".xml"));
		return tempPath;
	}

	private Element getRegistryElement(String folder, Element proxyRegistry) throws PssInternalException
	{
		RegistrySyncLogger.getLogger().fine("getting element for file " + folder);

		Element tree = proxyRegistry;
		
		StringTokenizer st = new StringTokenizer(folder , "/");

		// The first token is skipped because proxyRegistry already stands for the registry
		// element. For example, "/registry/products/x" reads child products, then x, and the
		// result is null when any level is absent.
		String curFolder = st.nextToken();
		while (st.hasMoreTokens())
		{
			if(tree == null)
				break;

			curFolder = st.nextToken();
			
			tree = tree.getChild(curFolder);				
		}
		
		if(tree == null)
			RegistrySyncLogger.getLogger().fine("1000335","could not get element for file " + folder,new Object[]{folder});

		return tree;
	}

	private void updatePasswords(Element tree) throws PssInternalException
	{
		String nodeName = tree.getName();
		// Only a password leaf with non-empty text is re-encrypted. Every other element, including
		// an empty password leaf, recurses into its children. The tree is changed in place.
		if(tree.getChildren().size()==0 && EnhancedString.lower(nodeName).indexOf("password")!=-1)
		{
			String oldEncrypt = tree.getText();
			
			if(oldEncrypt!=null && oldEncrypt.length()>0)
			{
				String newEncrypt = updatePassword(oldEncrypt);
				tree.setText(newEncrypt);
				return;
			}
		}
		
		for (Object obj : tree.getChildren())
		{
			Element newTree = (Element) obj;
			updatePasswords(newTree);
		}
	}
	
	private String updatePassword(String prevEncrypt) throws PssInternalException
	{
    	I3Encrypt encrypter = new I3Encrypt();
    	// Decrypts the value as the proxy returned it, then encrypts it again with a new
    	// I3Encrypt.
    	return encrypter.encrypt(encrypter.decrypt(prevEncrypt));
	}
	
	private void updateNewToRegistry(Element proxyRegistry) throws PssInternalException
	{
		HashSet<String> mainFileList = new FilesHandler().getAllFilesList("./products/i3fp/registry/");
		HashSet<String> proxyFileList = getRegistryFiles(m_proxyAlias);

		// After removeAll, only files that exist on the proxy and not in main remain.
		proxyFileList.removeAll(mainFileList);
		
		handleNewFiles(proxyRegistry, proxyFileList);
		RegistryRequestBuilder rrb = new RegistryRequestBuilder();
		updateRegistry(QuickRegistry.getTree("/registry/"), proxyRegistry, rrb);
		
		if(rrb.toDocument().getRootElement().getChildren().size() > 0)
	        rrb.sendRequestToFocal();
	}

	private void handleNewFiles(Element proxyRegistry, HashSet<String> proxyFileList) throws PssInternalException
	{
		for (String file : proxyFileList)
		{
			if(!file.endsWith(".xml"))
				continue;

			String filePath = getRegistryPathFromFileName(file);
			RegistrySyncLogger.getLogger().fine("New file to attach is " + filePath);
			if(!isFileToSync(filePath))
				continue;
			
			// Skipped paths and failed creations, which are logged at info, do not stop the loop.
			try
			{
				QuickRegistry.createDir(filePath);
				setFileContent(proxyRegistry , filePath);
			}
			catch (PssInternalException e)
			{
				RegistrySyncLogger.getLogger().info("1000336" , "could not create file " + filePath , new Object[]{filePath , m_proxyAlias});
			}
		}
	}

	private String getRegistryPathFromFileName(String file)
	{
		String filePath = new EnhancedString(file).replaceAll("\\", "/");
		filePath = new EnhancedString(filePath).replaceAll("//", "/");
		filePath = filePath.substring(filePath.indexOf("/registry/"), filePath.lastIndexOf(".xml"));
		return filePath;
	}
	
	private void updateRegistry(Element fileRegistry, Element proxyRegistry , RegistryRequestBuilder rrb) throws PssInternalException
	{
		String filePath = getPath(fileRegistry);
		if(!isFileToSync(filePath))
			return;
		
		for (Object obj : proxyRegistry.getChildren())
    	{
			Element proxyTree = (Element) obj;
    		String nodeName = proxyTree.getName();
			Element fileTree = fileRegistry.getChild(nodeName);
			// A name that repeats among either main or proxy siblings cannot be matched one to
			// one, so it is skipped. proxyTree's parent is proxyRegistry itself.
			if(fileRegistry.getChildren(nodeName).size() > 1 || proxyTree.getParentElement().getChildren(nodeName).size() > 1)
				continue;

			if(fileTree == null)
			{
				// A missing child is sent whole as a partial branch at the parent's path. The
				// clone keeps proxyRegistry's values from being changed by re-encryption. For
				// example, main <a><b/></a> against proxy <a><b/><c/></a> adds only c.
				Element CloneModifyedTree = (Element)proxyTree.clone();
				updatePasswords(CloneModifyedTree);
				rrb.addSetPartialBranch(901, filePath, CloneModifyedTree);
			}
			else
				updateRegistry(fileTree, proxyTree, rrb);
    	}
	}
	

	/**
	 * @param tree the element to build the path for
	 * @return the element's path from its root, starting at '/registry/' when present
	 * @throws PssInternalException
	 */
	public static String getPath(Element tree) throws PssInternalException
	{
		// Joins names from the element up to the root, excluding the root, each followed by "/".
		// For example, <r><x><registry><products><a> gives "x/registry/products/a/", which is cut
		// to "/registry/products/a/". If registry is the root's child, the result
		// "registry/products/a/" has no leading slash and stays uncut.
		String path = "";
		while (tree.getParentElement() != null)
		{
			path = tree.getName() + "/" + path;
			tree = tree.getParentElement();
		}
		if(path.indexOf("/registry/")!=-1)
			path = path.substring(path.indexOf("/registry/"));
		
		return path;
	}
	
	private void setFileContent(Element proxyRegistry, String filePath) throws PssInternalException
	{
		StringTokenizer st = new StringTokenizer(filePath , "/");
		Element fileRegistry = proxyRegistry;
		// As in getRegistryElement, the first token is skipped. For example,
		// "/registry/products/a" walks to products, then a.
		boolean isFirst = true;
		while (st.hasMoreTokens() && fileRegistry!=null)
		{
			String tag = st.nextToken();
			if(isFirst)
			{
				isFirst = false;
				continue;
			}
			
			if(tag.equals(""))
				continue;
			
			fileRegistry = fileRegistry.getChild(RegistryUtils.convertToRealXMLElementName(tag));
		}
		
		// Thrown for a missing level; handleNewFiles catches it and logs it.
		if(fileRegistry == null)
			throw new InfraException(null , "Could not find element for path " + filePath);
		
		// The element is set under its parent path, for example "/registry/products" for
		// "/registry/products/a". Its passwords are first re-encrypted in place, inside
		// proxyRegistry.
		filePath = filePath.substring(0, filePath.lastIndexOf("/"));
		updatePasswords(fileRegistry);
		QuickRegistry.setTree(filePath, fileRegistry);
	}
}
