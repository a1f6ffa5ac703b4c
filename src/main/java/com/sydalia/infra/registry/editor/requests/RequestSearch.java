/*
 * Searches the registry tree under an editor path for elements whose name or text contains a
 * pattern, and returns the matching editor paths. The editor path is first turned into a registry
 * path. A "(alias)" suffix in it selects a single proxy whose private copy is searched. Without a
 * proxy, the shared tree is searched. When there is not exactly one proxy, sections marked
 * proxy-specific are skipped in the shared tree and then searched in each proxy's own tree.
 * Matches accumulate in a set shared by the recursive search, so repeated hits collapse to one
 * path.
 */
package com.sydalia.infra.registry.editor.requests;

import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.registry.sync.RegistryProxySpecificFiles;
import com.sydalia.shared.util.collection.EnhancedList;
import com.sydalia.shared.util.collection.StringListFieldGetter;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.HashMap;
import java.util.HashSet;

import org.jdom.Element;

public class RequestSearch extends GuiApi
{
    public static final String TYPE = "search"; //$NON-NLS-1$
    
    /**
     * Per-request state: the matched editor paths, the proxy picked from the editor path, and the
     * text being searched for.
     */
    private HashSet<String> m_paths;
    private DbProxy m_proxy;
    private String m_pattern;
    
    @Override
    public void performRequest(Element request, Element response) throws Throwable
    {
        m_pattern = XmlUtility.getChildTextMandatory(request, "search");
        
        String editorPath = XmlUtility.getChildTextMandatory(request, "path");
        
        m_paths = new HashSet<String>();
        
        editorPath = editorPath.trim();
        
        String path = getPath(editorPath);
        
        // m_proxy is set as a side effect of getPath, so that call must come before this test.
        if (m_proxy == null)
        {
            Element data = QuickRegistry.getTree(path);
            
            DbProxies proxies = DbProxies.loadAll(true);
            
            // With several proxies, or none, proxy-specific sections of the shared tree are
            // skipped here and read from each proxy's tree instead. With exactly one proxy, the
            // shared tree is searched with them included.
            if (proxies.size() != 1)
            {
                search(editorPath, path, data, null, false);
                
                for (DbProxy proxy : DbProxies.loadAll(true))
                {
                    searchProxy(proxy, editorPath, path);
                }
            }
            else
            {
                search(editorPath, path, data, null, true);
            }
        }
        else
        {
            searchProxy(m_proxy, editorPath, path);
        }
        
        EnhancedList<String> list = new EnhancedList<String>(new StringListFieldGetter());
        list.addAll(m_paths);
        list.printList(response, "path", UiLanguage.DEFAULT, true, false);
    }

    /**
     * Looks under /main/registry_proxies/proxyN/ for the proxy with id N and does nothing if that
     * proxy has no tree at this path.
     */
    private void searchProxy(DbProxy proxy, String editorPath, String path) throws PssInternalException
    {
        String proxyPath = "/main/registry_proxies/proxy" + proxy.getId() + "/" + path;  //$NON-NLS-1$ //$NON-NLS-2$

        Element data = QuickRegistry.getTree(proxyPath, false);
        
        if (data == null)
        {
            return;
        }
        
        search(editorPath, path, data, proxy, true);
    }

    /**
     * Removes the slashes between sections and strips any " (…)" suffix from each section. For
     * example, "/a/b (X)/c" becomes "/a/b/c/". The text inside the first such suffix found while
     * m_proxy is still null is loaded as a proxy alias.
     */
    private String getPath(String editorPath) throws PssInternalException
    {
        String path = "/"; //$NON-NLS-1$
        for (String section : editorPath.split("/"))  //$NON-NLS-1$
        {
            if (section.length() == 0)
            {
                continue;
            }
            
            if (section.endsWith(")"))  //$NON-NLS-1$
            {
                int position = section.indexOf(" (");  //$NON-NLS-1$
                
                if (m_proxy == null)
                {
                    String counter = section.substring(position + " (".length(), section.length() - 1);  //$NON-NLS-1$
                    m_proxy = DbProxy.loadByAlias(counter, false);
                }
                
                section = section.substring(0, position);
            }

            path += section + "/"; //$NON-NLS-1$;
        }
        
        return path;
    }
    
    /**
     * A match adds the current editor path. Children are then visited with their own paths, so the
     * result lists every matching element, not just the topmost one.
     */
    private void search(String editorPath, String path, Element data, DbProxy dbProxy, boolean getAlsoSpecific) throws PssInternalException
    {
        boolean specific = RegistryProxySpecificFiles.isSpecificRegistry(path, true);
        
        if (specific)
        {
            if (!getAlsoSpecific)
            {
                return;
            }
            
            if (dbProxy != null)
            {
                // The alias suffix gives the editor path the same "(alias)" form that getPath
                // parses back into a proxy.
                editorPath += " (" + dbProxy.getAlias() + ")";  //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
        
        // The test uses String.contains, so it is case-sensitive and matches substrings.
        if (data.getName().contains(m_pattern) || data.getText().contains(m_pattern))
        {
            m_paths.add(editorPath);
        }
        
        // Counts are kept per parent, so a number only tells apart siblings that share a name.
        HashMap<String, Integer> counts = new HashMap<String, Integer>();
        
        for (Element child : XmlUtility.getChildren(data))
        {
            searchChild(editorPath, path, child, dbProxy, getAlsoSpecific, specific, counts);
        }
    }

    /**
     * Builds the child's editor and registry paths and searches it. The first child with a given
     * name gets no suffix, the second gets " (1)", and the third gets " (2)".
     */
    private void searchChild(String editorPath, String path, Element child, DbProxy dbProxy, boolean getAlsoSpecific, boolean specific, HashMap<String, Integer> counts) throws PssInternalException
    {
        String childEditorPath = editorPath + "/" + child.getName();  //$NON-NLS-1$
        
        Integer count = counts.get(child.getName());
        
        if (count == null)
        {
            count = 0;
        }
        else
        {
            childEditorPath += " (" + count + ")";  //$NON-NLS-1$  //$NON-NLS-2$
        }
        
        count++;
        
        counts.put(child.getName(), count);
        
        String childPath = path + "/" + child.getName();  //$NON-NLS-1$
        
        
        search(childEditorPath, childPath, child, dbProxy, getAlsoSpecific);
        
    }
}
