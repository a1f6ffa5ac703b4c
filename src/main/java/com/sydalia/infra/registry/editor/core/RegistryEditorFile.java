/*
 * Describes one entry in the registry editor tree and renders it as a file element with path,
 * type, specific flag, display name and parent id. The constructor turns a filesystem or registry
 * path into a registry path by replacing backslashes, collapsing double slashes, and removing the
 * ./products/i3fp prefix and any .xml suffix. The parent id is the part before the last slash, and
 * entries order by parent id.
 */
package com.sydalia.infra.registry.editor.core;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.registry.sync.RegistryProxySpecificFiles;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.RegistryUtils;
import com.sydalia.shared.util.string.EnhancedString;

import java.io.File;

import org.jdom.Element;

public class RegistryEditorFile implements Comparable<RegistryEditorFile>{
	private String    m_registryPath;
	private String    m_parentId;
	private String    m_displayName;
	private boolean   m_isSpecific;
	private int       m_fileType;
	public RegistryEditorFile(String registryPath, DbProxy proxy,int fileType, boolean isSpecific) throws PssInternalException
	{
	    m_fileType      = fileType;
	    m_isSpecific    = isSpecific;
	    m_registryPath  =RegistryUtils.convertToRealXMLElementName(registryPath);
	    m_registryPath = new EnhancedString(m_registryPath).replaceAll("\\", "/");
	    m_registryPath = new EnhancedString(m_registryPath).replaceAll("//", "/");
	    if(m_registryPath.startsWith("./products/i3fp"))
	        m_registryPath = m_registryPath.substring("./products/i3fp".length());
	    if(m_registryPath.endsWith(".xml"))
	        m_registryPath = m_registryPath.substring(0,m_registryPath.lastIndexOf(".xml"));
	    m_parentId = m_registryPath.substring(0,m_registryPath.lastIndexOf("/")+1);
	    // Example: parent "/main/registry_proxies/proxy3/registry/a/" is cut to "/registry/a/"
	    // unless isSpecificRegistry reports that part as specific. A parent already starting with
	    // "/registry/" is left as is.
	    if(m_parentId.indexOf("/registry/")>0)
	    {  String parent = m_parentId.substring(m_parentId.indexOf("/registry/"));
	       if(RegistryProxySpecificFiles.isSpecificRegistry(parent)==false)
	           m_parentId = parent;
	    }
	    // Drops the trailing slash kept by the earlier substring, so "/registry/a/" becomes
	    // "/registry/a".
	    m_parentId = m_parentId.substring(0,m_parentId.length()-1);
	    // The display name is the last path segment, with the proxy alias in brackets when a proxy
	    // is given, e.g. "b (alias)".
	    m_displayName  = new File(m_registryPath).getName();     
	    if(proxy != null)
	        m_displayName       +=" ("+proxy.getAlias()+")";
	}

	public Element toXml()
	{   Element editorFile = new Element("file");
	    editorFile.addContent(new Element("path").setText(m_registryPath));
	    editorFile.addContent(new Element("file-type").setText(String.valueOf(m_fileType)));
	    editorFile.addContent(new Element("is-specific").setText(String.valueOf(m_isSpecific)));
	    editorFile.addContent(new Element("display").setText(m_displayName) );
	    editorFile.addContent(new Element("parent-id").setText(m_parentId) );
		return editorFile;
	}
	
	public String getRegistryPath() {
        return m_registryPath;
    }

	public String getParentName() {
        return m_parentId;
    }

	public String getDisplayName() {
        return m_displayName;
    }
	
    /**
     * Entries with the same parent compare as equal, so sorting groups them by parent only.
     */
    @Override
    public int compareTo(RegistryEditorFile editorFile) {
        return m_parentId.compareTo(editorFile.m_parentId);
    }

}
