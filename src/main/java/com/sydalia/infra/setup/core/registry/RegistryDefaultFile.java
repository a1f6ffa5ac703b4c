/*
 * Loads an XML tree of registry defaults from a file below DEFAULTS_FOLDER and writes it into a
 * proxy's registry while keeping the values already stored there. The constructor parses the file
 * once into m_data. setToRegistry maps the path to its proxy-specific form, merges the existing
 * registry subtree into m_data, then stores m_data under the parent path and syncs the file to the
 * proxy. Merging changes m_data in place, so a second setToRegistry call writes the already merged
 * tree.
 */
package com.sydalia.infra.setup.core.registry;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.registry.sync.QuickRegistryFileSync;
import com.sydalia.infra.registry.sync.RegistryProxySpecificFiles;
import com.sydalia.shared.communication.SiteConfigParms;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.registry.RegistryElement;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.xml.XmlBuilder;

import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class RegistryDefaultFile 
{
    public static String DEFAULTS_FOLDER = "products/i3fp/install/defaults/";
    private RegistryElement m_data;

    public RegistryDefaultFile(String pathUnderDefaultsFolder) throws PssInternalException
    {
        String path = DEFAULTS_FOLDER + pathUnderDefaultsFolder;
        InputStream in;
        // On a machine reported as i3fp the file is opened through EnhancedFile, and elsewhere
        // through FilesHandler; both take the same path below DEFAULTS_FOLDER.
        if (new SiteConfigParms().isI3fpMachine())
        {
            in = new EnhancedFile(path).getInputStream();
        }
        else
        {
            in = new FilesHandler().getFileInputStream(path);
        }
        
        m_data = new RegistryElement(new XmlBuilder(in).getRoot());
    }
    
    public void setToRegistry(String registryPath, DbProxy proxy) throws PssInternalException
    {
        registryPath = RegistryProxySpecificFiles.changeToSpecificPath(registryPath, proxy);
        mergeWithOldData(registryPath);
        updateData(registryPath, proxy);
    }
    
    private void updateData(String registryPath, DbProxy proxy) throws PssInternalException
    {
        // Dropping a trailing slash lets "/a/b/c/" split into parent "/a/b" and element "c". The
        // path needs at least one slash, or substring(0, -1) throws.
        if (registryPath.endsWith("/"))
        {
            registryPath = registryPath.substring(0, registryPath.length() - 1);
        }
        
        int lastSlash = registryPath.lastIndexOf('/');
        String pathStart = registryPath.substring(0, lastSlash);
        String lastElement = registryPath.substring(lastSlash + 1);
        
        // The root is renamed so that setTree places the tree under pathStart with the key's own
        // name, whatever the root is called in the file.
        m_data.setName(lastElement);
        
        QuickRegistry.setTree(pathStart, m_data);
        QuickRegistryFileSync.syncFileToProxyByPath(registryPath, proxy.getId(), false);
    }
    
    private void mergeWithOldData(String registryPath) throws PssInternalException
    {
        Element oldData;
        try
        {
            oldData = QuickRegistry.getTree(registryPath);
        }
        catch (PssInternalException e)
        {
            // If the subtree cannot be read, it is treated as absent and the defaults are written
            // unchanged.
            return;
        }
        mergeWithOldData(m_data, oldData);
    }
    
    private void mergeWithOldData(Element newData, Element oldData) throws PssInternalException
    {
        List<?> oldChildrenList = oldData.getChildren();
        
        // leaf node
        if ((oldChildrenList.size() == 0) && (newData.getChildren().size() == 0))
        {
            // When neither side has children the registry text wins, so a default of 30 over a
            // stored 60 keeps 60.
            String newText = newData.getText();
            String oldText = oldData.getText();
            if (!(newText.equals(oldText)))
            {
                newData.setText(oldText);
            }
            
            return;
        }
        
        
        Iterator<?> children = oldChildrenList.iterator();
        
        // iterate children
        while (children.hasNext())
        {
            Element oldChild = (Element) children.next();
            Element newChild = newData.getChild(oldChild.getName());
            
            // no matching child in the new data
            if (newChild == null)
            {
                // The child is detached through the iterator first, because JDOM will not add an
                // element that still has a parent. This carries registry keys that the defaults
                // lack into the new tree.
                children.remove();
                newData.addContent(oldChild);
                continue;
            }
            
            // has a matching child
            mergeWithOldData(newChild, oldChild);
        }
    }
}
