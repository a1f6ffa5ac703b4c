/*
 * Keeps one shared instance that holds the distribution source root folder, read from the setup
 * registry, and a map of per-proxy ProxyDistribution objects, which the constructor fills from the
 * database and the registry. Callers build paths under the root (installer folder, per-update
 * folders), look up a proxy's files, collect the numbered partial-staging parts of a package, and
 * mark packages deleted with marker files. On attach and detach the tree is copied from another
 * host when its location can be known; otherwise a manual action item is raised.
 * verifyDistributionSourceOk fails while any of those action items are pending. Changes to a
 * proxy's entry are persisted through that entry's saveToRegistry.
 */
package com.sydalia.infra.files.core.distribution;

import com.sydalia.infra.actionitem.core.ActionItem;
import com.sydalia.infra.actionitem.core.ActionItemOrigin;
import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.files.core.transferred.TransferredFile;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.components.files.PackagesSpecifierI3fp;
import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.infra.update.core.UpdateId;
import com.sydalia.shared.util.collection.EnhancedList;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.registry.RegistryRequestBuilder;
import com.sydalia.shared.registry.RegistryResponseHandler;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.time.EnhancedTime;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.xml.XmlAnswer;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.File;
import java.math.BigInteger;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

import org.jdom.Element;

public class DistributionSource
{
	/**
	 * Message ids of the action items this class raises; the trailing notes name the parameters
	 * each message carries. isDistributionSourceOk treats a pending item of any of these three ids
	 * as blocking.
	 */
	private static final int ACTION_ITEM_HANDLE_DISTRIBUTION_ON_PROXY = 11749; //{proxy: PROXY_NAME}
	private static final int ACTION_ITEM_RESTORE_FOLDER               = 11748; //{old-main: OLD_MAIN_NAME, proxy: PROXY_NAME, files: st1~st2~st3}
	private static final int ACTION_ITEM_COPY_FOLDER                  = 11728; //{host: FOCAL_FULL_NAME}
	
	/**
	 * Relative default root; isDefault compares against it, and automatic copy reads the remote
	 * tree from it.
	 */
	public static final String FOLDER_ROOT_DEFAULT     = "products/i3fp/distribution_source/";
	public static final String FOLDER_INSTALLER        = "installer";
	/**
	 * Appended to a package path, and to its ".rsa" path, to form the deleted-marker files.
	 */
	public static final String FILE_SUFFIX_DELETED     = "_deleted";

	private static final String LOCATION_SETTING = "distribution-source-location";
	
	/**
	 * clearCache only nulls this reference, so the next getInstance rebuilds the root and proxy
	 * map from the registry and the database.
	 */
	private static volatile DistributionSource m_instance = null;
	
	private String                        m_root;
	/**
	 * Keyed by proxy id; entries are added by loadProxiesDistribution and by getOrCreate.
	 */
	private HashMap<Integer, ProxyDistribution> m_proxies = new HashMap<Integer, ProxyDistribution>();
	
	/**
	 * The first call runs the constructor, so any registry or database failure surfaces here as
	 * PssInternalException.
	 */
	public static synchronized DistributionSource getInstance() throws PssInternalException
	{
		if (m_instance == null)
		{
			m_instance = new DistributionSource();
		}
		
		return m_instance;
	}
		
	private DistributionSource() throws PssInternalException
	{
		// Stored as the raw setting; the folder getters append "/" themselves.
		m_root = SetupRegistrySettings.getInstance().getSetting(LOCATION_SETTING);
		loadProxiesDistribution();
	}
	
	private void loadProxiesDistribution() throws PssInternalException
	{
		for (DbProxy dbProxy : DbProxies.loadAll(false))
		{
			ProxyDistribution proxyDistribution = new ProxyDistribution(dbProxy.getId());
			// Each entry reads its saved updates before it is put in the map.
			proxyDistribution.loadUpdatesFromRegistry();
			m_proxies.put(proxyDistribution.getProxyId(), proxyDistribution);
		}
	}

	public void saveToRegistry() throws PssInternalException
	{
		for (ProxyDistribution proxyDistribution : m_proxies.values())
		{
			proxyDistribution.saveToRegistry();
		}
	}

	/**
	 * An entry made here starts empty: unlike loadProxiesDistribution, it does not call
	 * loadUpdatesFromRegistry.
	 */
	private ProxyDistribution getOrCreate(int proxyId) throws PssInternalException
	{
		ProxyDistribution proxyDistribution = m_proxies.get(proxyId);
		
		if (proxyDistribution == null)
		{
			proxyDistribution = new ProxyDistribution(proxyId);
			m_proxies.put(proxyId, proxyDistribution);
		}
		
		return proxyDistribution;
	}

	public static void clearCache()
	{
		m_instance = null;
	}

	/**
	 * Both paths go through EnhancedFile.getStandardName before comparison, so two spellings of
	 * the default folder with the same standard name both count as default.
	 */
	private boolean isDefault(String location) throws PssInternalException
	{
		if (new EnhancedFile(location).getStandardName(false, false).equals(new EnhancedFile(FOLDER_ROOT_DEFAULT).getStandardName(false, false)))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public boolean isDefault() throws PssInternalException
	{
		return isDefault(m_root);
	}

	/**
	 * Writes and saves the registry only; an existing instance keeps its m_root until clearCache
	 * or resetDistributionSourceLocation.
	 */
	public static void setLocationInRegistry(String newValue) throws PssInternalException
	{
		SetupRegistrySettings settings = SetupRegistrySettings.getInstance();
		settings.setSetting(LOCATION_SETTING, newValue);
		settings.save();
	}

	/**
	 * An unknown proxy gets a new empty entry in the map instead of an error.
	 */
	public HashMap<String, File> getProxyFiles(DbProxy dbProxy) throws PssInternalException
	{
		ProxyDistribution proxyDistribution = getOrCreate(dbProxy.getId());
		return proxyDistribution.getProxyFiles();
	}

	/**
	 * With an update id the file is looked for on disk under that update's folder; without one it
	 * comes from the proxy's file map. A missing file gives null when not mandatory and an
	 * InfraException when mandatory.
	 */
	public File getFile(DbProxy dbProxy, String fileName, UpdateId updateId, boolean mandatory) throws PssInternalException
	{
		if (updateId != null)
		{
			File file = new File(getFolderUpdate(updateId) + fileName);
			
			if (file.exists())
			{
				return file;
			}
			else
			{
				provideError(dbProxy, fileName, updateId, mandatory);
				return null;
			}
		}
		else
		{
			File file = getProxyFiles(dbProxy).get(fileName);
			if (file == null)
			{
				provideError(dbProxy, fileName, updateId, mandatory);
			}
			return file;
		}
	}
	
	private void provideError(DbProxy dbProxy, String fileName, UpdateId updateId, boolean mandatory) throws PssInternalException
	{
		if (!mandatory)
		{
			return;
		}
		
		InfraException e = new InfraException(null,"file (" + fileName + ") for proxy (" + dbProxy.getId() + ") update(" + updateId + ") not located");
		throw e;
	}

	/**
	 * Does nothing when the location is already default; otherwise the registry, m_root and a
	 * focal action item (message 11718) are all updated.
	 */
	private void resetDistributionSourceLocation() throws PssInternalException
	{
		if (isDefault())
		{
			return;
		}
		
		setLocationInRegistry(FOLDER_ROOT_DEFAULT);
		m_root = FOLDER_ROOT_DEFAULT;

		UiMessage message = new UiMessage(11718, "distribution source was reset");		
		new ActionItem(RegisteredProductInfrastructure.TYPE_FOCAL.getInstalledDbInstallationAnywhereInDb(), null, ActionItemOrigin.UNINSTALL, null, message, null).add();
	}

	/**
	 * For example a root of "dist" gives "dist/", while getFolderInstaller gives "dist/installer/"
	 * and getFolderUpdate("U1") gives "dist/U1/".
	 */
	public String getFolderRoot() throws PssInternalException
	{
		return m_root + "/";
	}
	
	/**
	 * Reads the registry on every call, so it reflects setLocationInRegistry before the cached
	 * instance is cleared.
	 */
	public static String getFolderRootDirect() throws PssInternalException
	{
		return SetupRegistrySettings.getInstance().getSetting(LOCATION_SETTING) + "/";
	}

	public String getFolderInstaller() throws PssInternalException
	{
		return m_root + "/" + FOLDER_INSTALLER + "/";
	}

	public String getFolderUpdate(UpdateId id) throws PssInternalException
	{
		return getFolderUpdate(id.toString());
	}	

	public String getFolderUpdate(String id) throws PssInternalException
	{
		return m_root + "/" + id + "/";
	}	

	/**
	 * A null id selects the installer folder; any other id selects that update's folder.
	 */
	public String getFolderInstallerOrUpdate(UpdateId id) throws PssInternalException
	{
		if (id == null)
		{ 
			return getFolderInstaller();
		}
		else
		{
			return getFolderUpdate(id);
		}
	}

	/**
	 * The prefix is cut at the first dot, so "pkg.zip" gives "pkg" and picks up "pkg_1.zip" and
	 * "pkg_2.zip", but not "pkg.zip" itself. Results are keyed by file name and ordered by part
	 * number, so "pkg_2.zip" comes before "pkg_10.zip".
	 */
	public LinkedList<File> getPartialStaging(DbProxy dbProxy, String originalfileName) throws PssInternalException
	{
		String prefix = originalfileName;
		
		int extensionPosition = prefix.indexOf(".");
		if (extensionPosition != -1)
		{
			prefix = prefix.substring(0, extensionPosition);
		}
		
		// Kept by file name so that the sort below can order names and then map each name back to
		// its File.
		HashMap<String, File> partialStaging = new HashMap<String, File>();
		for (File file : getProxyFiles(dbProxy).values())
		{
			if (isPartialStaging(originalfileName, prefix, file))
			{
				partialStaging.put(file.getName(), file);
			}
		}
		
		LinkedList<String> namesSorted = new LinkedList<String>();
		namesSorted.addAll(partialStaging.keySet());
		Collections.sort(namesSorted, new Comparator<String>()
		{
			public int compare(String first, String second)
			{
				// BigInteger compares digit runs of any length numerically without overflow; equal
				// part numbers fall back to plain string order.
				int result = new BigInteger(getPartNumber(first)).compareTo(new BigInteger(getPartNumber(second)));
				return (result != 0) ? result : first.compareTo(second);
			}
		});
		
		LinkedList<File> fileSorted = new LinkedList<File>();
		for (String name : namesSorted)
		{
			fileSorted.addLast(partialStaging.get(name));
		}
		
		return fileSorted;
	}
	
	/**
	 * Takes the text after the last '_' up to the next dot, so "pkg_12.zip" gives "12".
	 */
	private static String getPartNumber(String name)
	{
		String suffix = name.substring(name.lastIndexOf("_") + 1);
		int dotPosition = suffix.indexOf(".");
		if (dotPosition != -1)
		{
			suffix = suffix.substring(0, dotPosition);
		}
		return suffix;
	}
	
	/**
	 * A file is a part of the package only if it starts with prefix plus "_", is not the package
	 * file itself, and passes the suffix rules of the two-argument isPartialStaging.
	 */
	private boolean isPartialStaging(String originalfileName, String prefix, File file)
	{
		if (!file.getName().startsWith(prefix + "_"))
		{
			//different package
			return false;
		}
		
		if (file.getName().equals(originalfileName))
		{
			//this is the package itself
			return false;
		}
		
		return isPartialStaging(file.getName(), prefix);
	}

	/**
	 * For example "pkg_3.zip" gives prefix "pkg" and is a part, while "pkg.zip" has no '_' and is
	 * not.
	 */
	public static boolean isPartialStaging(String fileName)
	{
		// The prefix is everything before the last '_'; a name with no '_' is no part.
		int underscore = fileName.lastIndexOf("_");
		if (underscore == -1)
		{
			return false;
		}
		return isPartialStaging(fileName, fileName.substring(0, underscore));
	}
	
	/**
	 * Accepts a name that has no dot or ends in ".zip" and has only digits between the first '_'
	 * at or after prefix length and the next dot. Traced: "pkg_3.zip" with prefix "pkg" finds '_'
	 * at 3, suffix "3.zip" becomes "3", so true; "pkg_a.zip" and "pkg_3.txt" give false.
	 */
	public static boolean isPartialStaging(String fileName, String prefix)
	{
		// Any dot counts here, so a name such as "a.b.zip" still passes this check because it ends
		// in ".zip".
		if ((fileName.indexOf(".") != -1) && (!fileName.endsWith(".zip")))
		{
			//has an extension other than zip - not partial staging
			return false;
		}

		// The search starts at the prefix length, so underscores inside the prefix itself are
		// skipped.
		int underscorePosition = fileName.indexOf("_", prefix.length());
		if (underscorePosition == -1)
		{
			//cannot be partial staging
			return false;
		}
			
		String suffix = fileName.substring(underscorePosition + 1);
		int    dotPosition = suffix.indexOf(".");
		if (dotPosition != -1)
		{
			suffix = suffix.substring(0, dotPosition);
		}
		
		if (!suffix.matches("\\d+"))
		{
			//validate that there are only numbers after the last _
			//note suffix may be empty
			return false;
		}
		
		return true;
	}
	
	/**
	 * refreshProxyUpdates decides whether the update is also added to the proxy's update list
	 * before saving.
	 */
	public void markPackageDeleted(int proxyId, UpdateId updateId, String packageName, boolean refreshProxyUpdates) throws PssInternalException
	{
		handleMarkDeleted(proxyId, updateId, packageName, true, refreshProxyUpdates);
	}

	public void removePackageDeletedMark(int proxyId, UpdateId updateId, String packageName) throws PssInternalException
	{
		handleMarkDeleted(proxyId, updateId, packageName, false, true);
	}		
	
	/**
	 * With root "dist", update "U1" and package "p.zip" the markers are "dist/U1/p.zip_deleted"
	 * and "dist/U1/p.zip.rsa_deleted", each holding the current time. Removal deletes both;
	 * File.delete just returns false when a file is absent. The proxy entry then refreshes its
	 * files and is saved in both cases.
	 */
	private void handleMarkDeleted(int proxyId, UpdateId updateId, String packageName, boolean addIndication, boolean refreshProxyUpdates)
	throws PssInternalException
	{
		String filePath = getFolderUpdate(updateId) + packageName;
		String markPackage = filePath + FILE_SUFFIX_DELETED;
		String markPackageRsa = filePath + ".rsa" + FILE_SUFFIX_DELETED;
		
		if (addIndication)
		{
			String now = new EnhancedTime().getTimeForTextMessage();
			new EnhancedFile(markPackage).createWithData(now);
			new EnhancedFile(markPackageRsa).createWithData(now);
		}
		else
		{
			new File(markPackage).delete();
			new File(markPackageRsa).delete();
		}
		ProxyDistribution proxyDistribution = getOrCreate(proxyId);
		proxyDistribution.refreshFiles();
		if (refreshProxyUpdates)
		{
			proxyDistribution.addUpdate(updateId.toString());
		}
		proxyDistribution.saveToRegistry();
	}

	/**
	 * Copies from the proxy's host into the local root as a non-detach with no relay, so the copy
	 * is automatic only when the proxy's location is default. After that, the proxy's updates are
	 * set for attach.
	 */
	public void attach(DbProxy dbProxy, ActionItems items, GuiApi guiApi) throws PssInternalException
	{
		copyDistributionSource(dbProxy.getFullName(), dbProxy.getPort(), false, false, items, guiApi);
		setProxyUpdatesForAttach(dbProxy);
	}

	private void setProxyUpdatesForAttach(DbProxy dbProxy) throws PssInternalException
	{
		ProxyDistribution distribution = getOrCreate(dbProxy.getId());
		distribution.setProxyUpdatesForAttach();
	}

	/**
	 * When not forced, the proxy does not relay to main and the location is default, nothing is
	 * needed. Otherwise an action item is stored through add() on the main installation and also
	 * appended to the caller's list.
	 */
	public void detachOnMain(DbProxy dbProxy, boolean forced, ActionItems items) throws PssInternalException
	{
		if ((!forced) && (!dbProxy.getRelayToMain()))
		{
			if (isDefault()) //NOT changed
			{
				return;
			}
		}
		UiMessage message = new UiMessage(ACTION_ITEM_HANDLE_DISTRIBUTION_ON_PROXY, "handle distribution on proxy");		
		message.setParameter("proxy", dbProxy.getAlias());
		
		ActionItem item = new ActionItem(RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbInstallation(), null, ActionItemOrigin.UNINSTALL, null, message, null);
		item.add();
		items.add(item);
	}
	
	/**
	 * A null request selects the forced path, which records manual-recovery work, while a request
	 * carries the main server's host details for a copy.
	 */
	public void detachOnProxy(Element request, String oldMainServerName, ActionItems items) throws PssInternalException
	{
		// The registry setting and m_root of this instance both change to the default location.
		resetDistributionSourceLocation();
		// Built after the reset, from the main proxy's entry, and saved to the registry before
		// either path uses it.
		LinkedList<String> files = createUpdatesListInDetachedProxy();

		if (request == null)
		{
			detachOnProxyForced(files, oldMainServerName);
		}
		else
		{
			detachOnProxyRegular(request, items);
		}
	}
	
	/**
	 * A pending item of any of the three ids makes the distribution source not ready.
	 */
	private static boolean isDistributionSourceOk() throws PssInternalException
	{
		if (ActionItems.getPendingItems(ACTION_ITEM_HANDLE_DISTRIBUTION_ON_PROXY).getSize() > 0)
		{
			return false;
		}
		
		if (ActionItems.getPendingItems(ACTION_ITEM_RESTORE_FOLDER).getSize() > 0)
		{
			return false;
		}

		if (ActionItems.getPendingItems(ACTION_ITEM_COPY_FOLDER).getSize() > 0)
		{
			return false;
		}
		
		return true;
	}
	
	/**
	 * Throws InfraException with error number 17545 when isDistributionSourceOk is false.
	 */
	public static void verifyDistributionSourceOk() throws PssInternalException
	{
		if (isDistributionSourceOk())
		{
			return;
		}
		
		InfraException error = new InfraException(null, "complete distribution action items");
		error.setErrorNumber(17545);
		throw error;
	}

	
	/**
	 * BA installation files missing from the list are added as "installer/<name>" together with
	 * their ".rsa". The sorted list is joined with "~" into the files parameter of a focal action
	 * item asking for manual recovery, and the proxy parameter uses DbProxy.loadFirst().
	 */
	private void detachOnProxyForced(LinkedList<String> files, String oldMainServerName) throws PssInternalException
	{
		//add the BA installation files that are missing in the list
		for (TransferredFile file : new PackagesSpecifierI3fp().getBAsInstallationFiles(null).getAll())
		{
			if (!isFileIncluded(files, file.getFileName()))
			{
				files.add(DistributionSource.FOLDER_INSTALLER + "/" + file.getFileName());
				files.add(DistributionSource.FOLDER_INSTALLER + "/" + file.getFileName() + ".rsa");
			}
		}
		
		LinkedList<String> sorted = new LinkedList<String>();
		sorted.addAll(files);
		Collections.sort(sorted);
		
		UiMessage message = new UiMessage(ACTION_ITEM_RESTORE_FOLDER, "manually recover distribution source");		
		message.setParameter("proxy", DbProxy.loadFirst().getAlias());
		message.setParameter("old-main", oldMainServerName);
		message.setParameter("files", new EnhancedList(sorted).toNiceString("~"));
			
		new ActionItem(RegisteredProductInfrastructure.TYPE_FOCAL.getInstalledDbInstallationAnywhereInDb(), null, ActionItemOrigin.UNINSTALL, null, message, null).add();
	}

	/**
	 * Matches on "/" plus the name, so "installer/x.zip" matches "x.zip" while "installer/ax.zip"
	 * does not.
	 */
	private boolean isFileIncluded(LinkedList<String> files, String fileName)
	{
		for (String existing : files)
		{
			if (existing.endsWith("/" + fileName))
			{
				return true;
			}
		}
		
		return false;
	}
	
	
	/**
	 * host, port and relay-to-main are all mandatory children of the request; the copy runs with
	 * detach set and no GUI progress.
	 */
	private void detachOnProxyRegular(Element request, ActionItems items) throws PssInternalException
	{
		String mainHost = XmlUtility.getChildTextMandatory(request, "host");
		int mainPort = XmlUtility.getChildTextMandatoryAsInt(request, "port");
		boolean relayToMain = XmlUtility.getChildTextMandatoryAsBoolean(request, "relay-to-main");
		copyDistributionSource(mainHost, mainPort, true, relayToMain, items, null);
	}

	/**
	 * Asks the remote server's registry for its distribution-source-location setting and returns
	 * the text of the first child under the "get" element, after checking that the answer carries
	 * no error at any level.
	 */
	private String getLocationRemote(String remoteHost, int remotePort) throws PssInternalException
	{
		RegistryRequestBuilder      requestBuilder = new RegistryRequestBuilder();
        requestBuilder.addGet(555, "/registry/products/infrastructure/setup/settings/distribution-source-location");
        RegistryResponseHandler responseHandler = requestBuilder.sendRequestToServer(remoteHost, remotePort);
        Element result = responseHandler.getResponse();
        XmlAnswer.checkNoErrorAllLevels(result);
        Element get = result.getChild("get");
        Element valueElement = (Element)get.getChildren().get(0);
        return valueElement.getText();
	}
	
	/**
	 * Automatic copy needs the remote folder to be the default one, because
	 * copyDistributionSourceAuto reads FOLDER_ROOT_DEFAULT remotely. When relayToMain is true the
	 * remote registry is not queried and a manual item is raised.
	 */
	private void copyDistributionSource(String remoteHost, int remotePort, boolean detach, boolean relayToMain, ActionItems items, GuiApi guiApi) throws PssInternalException
	{
		if ((relayToMain == false) && isDefault(getLocationRemote(remoteHost, remotePort)))
		{
			copyDistributionSourceAuto(remoteHost, remotePort, detach, guiApi);
		}
		else
		{
			addCopyActionItem(remoteHost, remotePort, detach, items);
		}
	}
	
	/**
	 * The item's origin is UNINSTALL for a detach and INSTALL for an attach.
	 */
	private void addCopyActionItem(String remoteHost, int remotePort, boolean detach, ActionItems items) throws PssInternalException
	{
		UiMessage message = new UiMessage(ACTION_ITEM_COPY_FOLDER, "manually copy distribution source");		
		message.setParameter("host", remoteHost);
		ActionItemOrigin origin; 
		if (detach)
		{
			origin = ActionItemOrigin.UNINSTALL;
		}
		else
		{
			origin = ActionItemOrigin.INSTALL;
		}
		
		ActionItem item = new ActionItem(RegisteredProductInfrastructure.TYPE_FOCAL.getInstalledDbInstallationAnywhereInDb(), null, origin, null, message, null);
		item.add();
		items.add(item);
	}

	/**
	 * Lists every remote file under the default folder and maps each path onto the local root by
	 * stripping the remote folder prefix. Only files that isCopyRequired selects are fetched,
	 * after their parent folders are created and a progress message is sent for each file.
	 */
	private void copyDistributionSourceAuto(String remoteHost, int remotePort, boolean detach, GuiApi guiApi) throws PssInternalException
	{
		FilesHandler handler = new FilesHandler(remoteHost, remotePort);
		String remoteFolder = FOLDER_ROOT_DEFAULT; 

		HashSet<String> files = handler.getAllFilesList(remoteFolder); 
		LinkedList<String> sorted = sortFilesManifestReadyLast(files);
		
		for (String filePath : sorted)  
		{
			// Relies on every listed path starting with the remote folder, since exactly that many
			// characters are cut.
			String fileNameAndSubFolder = filePath.substring(remoteFolder.length());
			// The local root comes from getInstance(), which after a detach reset holds the
			// default location.
			String localPath = DistributionSource.getInstance().getFolderRoot() + fileNameAndSubFolder;
			if (isCopyRequired(detach, localPath))
			{
				EnhancedFile localEnhancedFile = new EnhancedFile(localPath);
				UiMessage message = new UiMessage(11763, "copy file");
				message.setParameter("file", localEnhancedFile.getFileWithoutFolder());
				GuiApiProgress.updateProgressMessage(guiApi, message);
				
				localEnhancedFile.createFoldersForFile();
				handler.getFile(filePath, localPath);
			}
		}
	}
	
	/**
	 * Paths are sorted, and each folder's "manifest_ready.txt" is held back until the scan reaches
	 * a different folder, then appended. For example "d/a.zip", "d/manifest_ready.txt", "d/z.zip"
	 * comes out as "d/a.zip", "d/z.zip", "d/manifest_ready.txt".
	 */
	private LinkedList<String> sortFilesManifestReadyLast(HashSet<String> files)
	{
		LinkedList<String> sortedManifestLast = new LinkedList<String>();
		LinkedList<String> sortedTemp = new LinkedList<String>();
		sortedTemp.addAll(files);
		Collections.sort(sortedTemp);

		String manifestReadyPath = null;
		
		String lastFolder = ""; 
		for (String path : sortedTemp)
		{	
			String currentFolder = path.substring(0, path.lastIndexOf("/"));
			if (!currentFolder.equals(lastFolder))
			{
				if (manifestReadyPath != null)
				{
					sortedManifestLast.addLast(manifestReadyPath);
					manifestReadyPath = null;
				}
				
				lastFolder = currentFolder;
			}
			
			// Any path ending in this name counts, including names that only end with it.
			if (path.endsWith("manifest_ready.txt"))
			{
				manifestReadyPath = path;
			}
			else
			{
				sortedManifestLast.addLast(path);
			}
		}
		
		// A manifest held from the last folder is otherwise never flushed, because no later folder
		// change occurs.
		if (manifestReadyPath != null)
		{
			sortedManifestLast.addLast(manifestReadyPath);
		}
		
		return sortedManifestLast;
	}

	/**
	 * An existing local file is never overwritten. Files outside the installer folder are always
	 * copied, and installer files are copied only during detach when their path contains
	 * "psin_ba".
	 */
	private boolean isCopyRequired(boolean detach, String localPath) throws PssInternalException
	{
		if (new File(localPath).exists())
		{
			//no need to re-copy
			return false;
		}
		
		if (!localPath.contains(FOLDER_INSTALLER + "/"))
		{
			//copy everything outside the installer folder
			return true;
		}
		
		if (detach && localPath.contains("psin_ba"))
		{
			//in detach, also copy the BA installation files
			return true;
		}

		return false;
	}

	/**
	 * Uses the entry of the main proxy and saves it once the list has been built from it.
	 */
	private LinkedList<String> createUpdatesListInDetachedProxy() throws PssInternalException
	{
		ProxyDistribution proxyDistribution = getOrCreate(RegisteredProductInfrastructure.TYPE_MAIN.getProxy().getId());
		
		LinkedList<String> files = proxyDistribution.createUpdatesListInDetachedProxy();
		proxyDistribution.saveToRegistry();
		return files;
	}

	/**
	 * The update is added by its string form and saved right away.
	 */
	public synchronized void addUpdate(DbProxy dbProxy, UpdateId updateId) throws PssInternalException
	{
		ProxyDistribution proxyDistribution = getOrCreate(dbProxy.getId());
		proxyDistribution.addUpdate(updateId.toString());
		proxyDistribution.saveToRegistry();
	}
	
	/**
	 * The new proxy's entry copies from the main proxy's entry, and then every proxy entry is
	 * saved, not only the new one.
	 */
	public void copyForNewFw(DbProxy newFw) throws PssInternalException
	{
		DbProxy main = RegisteredProductInfrastructure.TYPE_MAIN.getProxy();
		ProxyDistribution mainDistribution = getOrCreate(main.getId());
		ProxyDistribution newFwDistribution = getOrCreate(newFw.getId());

		newFwDistribution.copyFrom(mainDistribution);
		saveToRegistry();
	}

	/**
	 * A per-update, per-proxy indication file relative to the working folder makes the clean run
	 * once. It is written only after cleanPartialStaging returns, so a failed clean is retried on
	 * the next call.
	 */
	public void cleanAllPartialStagingPcakges(UpdateId updateId, DbProxy dbProxy) throws PssInternalException
	{
		String indication = "./products/i3fp/update/indication/new_clean_staging_" + updateId + "_proxy" + dbProxy.getId();
		if (new File(indication).exists())
		{
			//already cleaned
			return;
		}
		
		ProxyDistribution proxyDistribution = getOrCreate(dbProxy.getId());
		proxyDistribution.cleanPartialStaging(updateId);

		//mark the clean is complete
		new EnhancedFile(indication).createWithData(new EnhancedTime().getTimeForTextMessage());
	}
}
