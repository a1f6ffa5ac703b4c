/*
 * Tracks which updates one proxy has and which distribution files it should get from them. The
 * update list is filled from the central registry, from the proxy itself on attach, or from the
 * local registry on a detached proxy. It can be written back to the central registry and synced to
 * the proxy. The file map is built lazily: installer files first, then each update folder in list
 * order. Later folders override earlier ones, and "_deleted" markers remove entries. The list and
 * the cached map are the shared state, and most mutators are synchronized on the instance.
 */
package com.sydalia.infra.files.core.distribution;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.registry.sync.QuickRegistryFileSync;
import com.sydalia.infra.setup.core.files.distribution.DistributionSource;
import com.sydalia.infra.update.core.UpdateId;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.registry.RegistryElement;
import com.sydalia.shared.registry.RegistryRequestBuilder;
import com.sydalia.shared.registry.RegistryResponseHandler;
import com.sydalia.shared.util.StringUtil;
import com.sydalia.shared.util.xml.XmlAnswer;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;

import org.jdom.Element;

public class ProxyDistribution
{
    /**
     * The root element name is appended to the prefix to form the full registry path of the
     * distribution tree.
     */
    public static final String REGISTRY_DISTRIBUTION_ROOT = "distribution";
    public static final String REGISTRY_DISTRIBUTION_PREFIX = "/registry/products/infrastructure/setup/";
    public static final String REGISTRY_DISTRIBUTION = REGISTRY_DISTRIBUTION_PREFIX + REGISTRY_DISTRIBUTION_ROOT;

    /**
     * Ordered update ids without duplicates, because addUpdate removes an id before appending it.
     * The order decides which folder wins when the same file name appears in several of them.
     */
    private LinkedList<String> m_updates = new LinkedList<String>();
    private int m_proxyId;
    /**
     * Cached result of getProxyFiles; null means it is not built yet, and refreshFiles sets it
     * back to null.
     */
    private HashMap<String, File> m_files = null;

    public ProxyDistribution(int proxyId) throws PssInternalException
    {
        m_proxyId = proxyId;
    }

    /*************************************************************************************************
     * load updates
     *************************************************************************************************/

    public void loadUpdatesFromRegistry() throws PssInternalException
    {
        Element proxyXml;
        try
        {
            // The per-proxy path is the proxy's registry branch followed by the full distribution
            // path.
            proxyXml = QuickRegistry.getTree("/main/registry_proxies/proxy" + m_proxyId + REGISTRY_DISTRIBUTION);
        }
        catch (PssInternalException e)
        {
            // Only the listed error numbers count as an empty distribution; any other error is
            // rethrown.
            switch (e.getErrorNumber())
            {
            case 11181:
            case 11173:
            case 11183:
                // proxy has no update
                return;

            default:
                throw e;
            }
        }
        
        loadUpdates(proxyXml);
    }

    /**
     * Adds each child element's name as an update id to the list, in document order. Returns
     * "update/file" strings built from each grandchild, such as "u1/a.zip" for file a.zip under
     * update u1. A null element adds nothing and returns an empty list.
     */
    public LinkedList<String> loadUpdates(Element xml) throws PssInternalException
    {
        LinkedList<String> allFiles = new LinkedList<String>();
        if (xml != null)
        {
            for (Element updateXml: XmlUtility.getChildren(xml))
            {
                addUpdate(updateXml.getName());
            
                for (Element fileXml: XmlUtility.getChildren(updateXml))
                {
                    allFiles.add(updateXml.getName() + "/" + fileXml.getName());
                }
            }
        }

        return allFiles;
    }

    /*************************************************************************************************
     * save to registry
     *************************************************************************************************/
    
    public synchronized void saveToRegistry() throws PssInternalException
    {
        // The directory is created first so the tree below can be set under the prefix path.
        QuickRegistry.createDir("/main/registry_proxies/proxy" + m_proxyId + REGISTRY_DISTRIBUTION);

        // The root is named "distribution" and stored under the prefix, so it ends up at the same
        // full path that loadUpdatesFromRegistry reads.
        Element root = new Element(REGISTRY_DISTRIBUTION_ROOT);
        
        for (String updateId: m_updates)
        {
            root.addContent(getUpdateFilesForRegistry(updateId));
        }
        
        QuickRegistry.setTree("/main/registry_proxies/proxy" + m_proxyId + REGISTRY_DISTRIBUTION_PREFIX, root);
        // Pushes the written registry path to the proxy after the central copy is updated.
        QuickRegistryFileSync.syncFileToProxy("/main/registry_proxies/proxy" + m_proxyId + REGISTRY_DISTRIBUTION, m_proxyId, false, true);
    }

    /*************************************************************************************************
     * get 
     *************************************************************************************************/

    public synchronized void setProxyUpdatesForAttach() throws PssInternalException
    {
        // all the updates for a reconnect proxy are already set
        if (m_updates.size() > 0)
            return;
        
        // The returned "update/file" list is not needed here; only the side effect of filling the
        // update list matters before saving.
        loadUpdates(getProxyUpdatesRemote());
        saveToRegistry();
    }

    /**
     * Loads the proxy's host and port from the database, asks the proxy for its own distribution
     * path, and fails on any error at any level of the answer. It then returns the first child of
     * the "get" element, which loadUpdates walks as the distribution root.
     */
    private Element getProxyUpdatesRemote() throws PssInternalException
    {
        DbProxy dbProxy = DbProxy.loadById(m_proxyId, true);
        RegistryRequestBuilder requestBuilder = new RegistryRequestBuilder();

        // read the distribution from the proxy
        requestBuilder.addGet(666, REGISTRY_DISTRIBUTION);
        RegistryResponseHandler responseHandler = requestBuilder.sendRequestToServer(dbProxy.getFullName(), dbProxy.getPort());

        // check errors
        Element result = responseHandler.getResponse();
        XmlAnswer.checkNoErrorAllLevels(result);

        // return the proxy updates
        Element get = result.getChild("get");
        return (Element)get.getChildren().get(0);
    }

    public LinkedList<String> createUpdatesListInDetachedProxy() throws PssInternalException
    {
        // On a detached proxy the distribution sits at the plain registry path with no per-proxy
        // prefix.
        Element proxyXml = QuickRegistry.getTree(REGISTRY_DISTRIBUTION);
        return loadUpdates(proxyXml);
    }

    /*************************************************************************************************
     * helpers
     *************************************************************************************************/

    private Element getUpdateFilesForRegistry(String updateId) throws PssInternalException
    {
        // One element per update, named after the id, with one child per file name in the update's
        // source folder. A missing folder yields an element with no children.
        RegistryElement update = new RegistryElement(updateId.toString());

        File folder = new File(DistributionSource.getInstance().getFolderUpdate(updateId));
        if (folder.exists())
        {
            for (File file: folder.listFiles())
            {
                update.addContent(new RegistryElement(file.getName()));
            }
        }
        
        return update;
    }

    /*************************************************************************************************
     * getters
     *************************************************************************************************/

    public synchronized void addUpdate(String updateId) throws PssInternalException
    {
        // move the update to the end of the list
        m_updates.remove(updateId);
        // Re-adding an existing id, for example "u1" in [u1, u2], gives [u2, u1], so the most
        // recent addition is always last.
        m_updates.addLast(updateId);
    }

    public int getProxyId()
    {
        return m_proxyId;
    }
    
    /**
     * Builds the map once from the installer folder and then from each update folder in list
     * order, so a later update's file replaces an earlier one of the same name. Calls after that
     * return the same cached map until refreshFiles.
     */
    public synchronized HashMap<String, File> getProxyFiles() throws PssInternalException
    {
        if (m_files == null)
        {
            DistributionSource source = DistributionSource.getInstance();
            HashMap<String, File> files = new HashMap<String, File>();
            
            addFolderFiles(files, source.getFolderInstaller());
            for (String updateId: m_updates)
            {
                addFolderFiles(files, source.getFolderUpdate(updateId));
            }
            
            m_files = files;
        }
        
        return m_files;
    }

    /**
     * Fills the map from one folder. A plain file is put under its name. A file named "x_deleted"
     * removes the key "x", for example "a.jar_deleted" in an update folder drops "a.jar" taken
     * from the installer. A missing folder changes nothing.
     */
    private void addFolderFiles(HashMap<String, File> files, String folderName) throws PssInternalException
    {
        File folder = new File(folderName);
        if (! folder.exists())
            return;
        
        for (File file: folder.listFiles())
        {
            if (file.getName().endsWith("_deleted"))
            {
                // The key removed is the name up to the first occurrence of "_deleted".
                int position = file.getName().indexOf("_deleted");
                String original = file.getName().substring(0, position);
                files.remove(original);
            }
            else
            {
                files.put(file.getName(), file);
            }
        }
    }

    /*************************************************************************************************
     * helpers
     *************************************************************************************************/
    
    public synchronized void copyFrom(ProxyDistribution other) throws PssInternalException
    {
        // The other proxy's files replace same-named ones here. Its ids are appended through
        // addUpdate, so an id that is already known moves to the end instead of being added twice.
        getProxyFiles().putAll(other.getProxyFiles());
        // The other list is copied first, so iterating it is not affected while ids are moved
        // here.
        for (String updateId: new LinkedList<String>(other.m_updates))
        {
            addUpdate(updateId);
        }
    }

    /*************************************************************************************************
     * clean
     *************************************************************************************************/
    
    public synchronized void cleanPartialStaging(UpdateId deletingUpdateId) throws PssInternalException
    {
        // Scans the installer folder and every update folder of this proxy for partial-staging
        // packages.
        cleanPartialStaging(deletingUpdateId, DistributionSource.getInstance().getFolderInstaller());

        for (String updateId: m_updates)
        {
            cleanPartialStaging(deletingUpdateId, DistributionSource.getInstance().getFolderUpdate(updateId));
        }
    }

    /**
     * A missing folder is skipped; otherwise each entry is checked on its own.
     */
    private void cleanPartialStaging(UpdateId deletingUpdateId, String folderName) throws PssInternalException
    {
        File folder = new File(folderName);
        if (! folder.exists())
            return;
        
        for (File file: folder.listFiles())
        {
            cleanPartialStaging(deletingUpdateId, file);
        }
    }

    /**
     * A file counts as a partial-staging package only if it ends in ".zip" and its last "_"
     * segment before ".zip" is numeric. Such files are marked deleted for this proxy under the
     * given update id.
     */
    private void cleanPartialStaging(UpdateId deletingUpdateId, File file) throws PssInternalException
    {
        if (! file.getName().endsWith(".zip"))
            return;
        
        Integer number = getPartialStagingNumber(file.getName());
        if (number == null)
            return;
        
        DistributionSource.getInstance().markPackageDeleted(m_proxyId, deletingUpdateId, file.getName(), false);
    }

    private Integer getPartialStagingNumber(String fileName)
    {
        int partialStagingIndex = fileName.lastIndexOf('_');
        if (partialStagingIndex == -1)
            return null;
        
        // The end index cuts off the four characters of ".zip", which the caller has already
        // required. For example "pkg_3.zip" has "_" at index 3, so the slice from 4 to 5 is "3"
        // and gives 3.
        String partialStagingNumber = fileName.substring(partialStagingIndex + 1, fileName.length() - 4);
        if (StringUtil.isNumeric(partialStagingNumber))
        {
            return Integer.parseInt(partialStagingNumber);
        }
        
        // No underscore, or a non-numeric segment such as "pkg_final.zip", gives null, and the
        // file is left alone.
        return null;
    }

    /*************************************************************************************************
     * refresh
     *************************************************************************************************/

    public void refreshFiles() throws PssInternalException
    {
        // Only drops the cache; the next getProxyFiles call rebuilds it from the folders.
        m_files = null;
    }
}
