/*
 * Collects the entries the registry editor shows for one path and renders them as a files element.
 * getFileForPath reads the common registry and each database proxy's specific folder. When the
 * path already points into a proxy folder, it reads only that folder. An existing folder
 * contributes its subfolders and XML files, filtered by whether they are proxy-specific; any other
 * path is read as a registry tree and contributes its child elements. The constructor requires the
 * main thread.
 */
package com.sydalia.infra.registry.editor.core;

import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.registry.sync.RegistryProxySpecificFiles;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.xml.XMLUtility;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.jdom.Element;

public class GetRegistryFiles 
{


	/**
	 * Entries accumulate across getFileForPath calls; removeFileByParent is the only shown way to
	 * drop them.
	 */
	private ArrayList<RegistryEditorFile>     m_registryFiles;

	public GetRegistryFiles() throws PssInternalException
	{
		MainThread.verifyMainThread();			
		m_registryFiles = new ArrayList<RegistryEditorFile>();	
	}
	
	public void getFileForPath(String relativePath, int childIndex) throws PssInternalException
	{
		// A path already inside a proxy folder lists just that folder, marked specific and without
		// a proxy alias.
		if(relativePath.startsWith("/main/registry_proxies/proxy"))
		{
		    addCurrentRegistry(relativePath,true,null,childIndex);
		    return;
		}
		
		// The common listing prefixes a slash, so relativePath is expected without a leading one.
		addCurrentRegistry("/"+relativePath,false, null,childIndex);

		// Proxy aliases are added to display names only when more than one proxy exists.
		boolean isFederate = (DbProxies.loadAll(true).size() >1)?true:false;
		for(DbProxy proxy:DbProxies.loadAll(true))
		{
		    String specificPath = "/main/registry_proxies/proxy"+proxy.getId();
		    // Example: proxy id 3 and relativePath "registry/a" give
		    // "/main/registry_proxies/proxy3/registry/a".
		    addCurrentRegistry(specificPath+"/"+relativePath,true,(isFederate)?proxy:null,childIndex);    
		}
	}

	public Element   toXml() throws PssInternalException
	{
		Element editorFilesContent = new Element("files");
		for(RegistryEditorFile editorFile:m_registryFiles)
		{
			editorFilesContent.addContent(editorFile.toXml());
		}
		return editorFilesContent;
	}

	private void addCurrentRegistry(String pathName, boolean isSpecific, DbProxy proxy, int childIndex) throws PssInternalException
	{
	    File folder = new File("./products/i3fp"+pathName);
        // Any path whose canonical form lies outside ./products/i3fp, for example through "..", is
        // skipped silently.
        if(!isInsideRegistryBase(folder))
            return;
        if(folder.exists()==false)
        {   
             addFileContent(pathName,isSpecific,proxy, childIndex);
        }
        else
        {   for(File file:folder.listFiles())
            {  String filePath = file.getPath();
               // Inverting the flag for the common listing keeps only non-specific files there and
               // only specific files in proxy listings.
               boolean handleFile = RegistryProxySpecificFiles.isSpecificRegistry(filePath);
               if(isSpecific == false)
                   handleFile = !handleFile;
               if(handleFile)
               {  if(file.isDirectory())
                  {   RegistryEditorFile editorFile = new RegistryEditorFile(filePath, proxy,1,isSpecific);
                      m_registryFiles.add(editorFile);
                  }
                  else if(new EnhancedFile(filePath).isXml())
                  {   RegistryEditorFile editorFile = new RegistryEditorFile(filePath, proxy,0,isSpecific);
                      m_registryFiles.add(editorFile);
                  }
               }
            }            
        }
	}
	
	private static boolean isInsideRegistryBase(File file)
	{
	    try
	    {   String base = new File("./products/i3fp").getCanonicalPath();
	        String path = file.getCanonicalPath();
	        // The separator is appended so a sibling folder whose name merely starts with the base
	        // name is rejected.
	        return path.equals(base) || path.startsWith(base + File.separator);
	    }
	    catch(IOException e)
	    {   return false;
	    }
	}

	/**
	 * With index 0 the tree for pathName itself is returned. Otherwise the last segment is the
	 * child name and the parent's tree is read. Example: "/registry/a/b" with index 2 reads
	 * "/registry/a" and returns its third "b" child, so the index must be below that child count.
	 */
	public static Element getFileContent(String pathName, int childIndex) throws PssInternalException
	{   
	    Element fileContent = null;
	    if(childIndex == 0)
	        fileContent = QuickRegistry.getTree(pathName, false);
	    else
	    {   String childName = pathName.substring(pathName.lastIndexOf("/") + 1);
	        fileContent = QuickRegistry.getTree(pathName.substring(0, pathName.lastIndexOf("/")), false);
	        if(fileContent == null)
	            return null;
	        fileContent = (Element) fileContent.getChildren(childName).get( childIndex);
	    }
	    return fileContent;
	}

	private void addFileContent(String pathName, boolean isSpecific, DbProxy proxy, int childIndex) throws PssInternalException
	{
	    Element fileContent = getFileContent(pathName, childIndex);
	    if(fileContent == null)
	        return;
	    
	    // repeated child names get an index suffix, e.g. "name (1)"
	    Hashtable<String,Integer> childNames = new Hashtable<String, Integer>();
	    for(Element child: XMLUtility.getChildren(fileContent))
	    {
	        String childName = child.getName();
	        int childNumber = 0;
	        // Trace for children a, a, b: the first a is listed as "a" and the map stores 1; the
	        // second becomes "a (1)" and the map stores 2; b stays "b". Suffix n thus matches
	        // child index n in getFileContent.
	        if(childNames.containsKey(childName))
	        {
	            childNumber = childNames.get(childName);
                childName += " (" + (childNumber) + ")";
	        }
	        // The count is stored under the unsuffixed name so every later duplicate finds it.
	        childNames.put(child.getName(), ++childNumber);
	        RegistryEditorFile editorFile = new RegistryEditorFile(pathName + "/" + childName, proxy, 2, isSpecific);
	        m_registryFiles.add(editorFile);
	    }
	}
	
	public void removeFileByParent(String path) {
	    // Removal goes through the iterator so the list can shrink during the loop without
	    // ConcurrentModificationException.
	    Iterator<RegistryEditorFile> iterator = m_registryFiles.iterator();
        while(iterator.hasNext())
        {
            RegistryEditorFile file = iterator.next();
            // Removes entries whose parent is path or lies below it; a sibling whose name merely
            // starts with path is kept.
            String parentName = file.getParentName();
            if(parentName.equals(path) || parentName.startsWith(path + "/") || parentName.startsWith(path + File.separator))
                iterator.remove();
        }
	}

}
