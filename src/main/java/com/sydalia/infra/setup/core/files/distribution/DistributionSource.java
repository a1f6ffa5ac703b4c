/*
 * Keeps one shared instance that holds a per-proxy cache of distribution records and resolves
 * paths under the distribution-source root read from the setup registry. Callers build installer
 * and per-update folder paths and look up package files for a proxy, including partial staging
 * packages ordered by their numeric part. The class also writes and removes package
 * deleted-markers, and handles attaching and detaching proxies. For those it either copies the
 * remote distribution files automatically or adds action items for manual work. Record changes are
 * persisted through each record's saveToRegistry, and clearCache makes the next getInstance reload
 * everything.
 */
package com.sydalia.infra.setup.core.files.distribution;

import com.sydalia.infra.actionitem.core.ActionItem;
import com.sydalia.infra.actionitem.core.ActionItemOrigin;
import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.files.core.distribution.ProxyDistribution;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.components.files.PackagesSpecifierI3fp;
import com.sydalia.infra.setup.core.files.transferred.TransferredFile;
import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.infra.update.core.UpdateId;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.RegistryRequestBuilder;
import com.sydalia.shared.registry.RegistryResponseHandler;
import com.sydalia.shared.util.collection.EnhancedSet;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.time.EnhancedTime;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.xml.XMLUtility;
import com.sydalia.shared.util.xml.XmlAnswer;

import java.io.File;
import java.math.BigInteger;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

import org.jdom.Element;

public class DistributionSource {

	/**
	 * Message codes for the action items this class creates; isDistributionSourceOk looks for
	 * pending items with these same codes.
	 */
	private static final int ACTION_ITEM_HANDLE_DISTRIBUTION_ON_PROXY = 11749;
	private static final int ACTION_ITEM_RESTORE_FOLDER = 11748;
	private static final int ACTION_ITEM_COPY_FOLDER = 11728;

	public static final String FOLDER_ROOT_DEFAULT = "products/i3fp/distribution_source/";

	//contains the installation files
	public static final String FOLDER_INSTALLER = "installer";
	/**
	 * Appended to a package path and to its .rsa path to form the marker files that
	 * handleMarkDeleted writes or deletes.
	 */
	public static final String FILE_SUFFIX_DELETED = "_deleted";

	private static final String LOCATION_SETTING = "distribution-source-location";

	/**
	 * Set back to null by clearCache, so the next getInstance builds a new instance that rereads
	 * the root setting and every proxy record.
	 */
	private static volatile DistributionSource m_instance = null;
	/**
	 * Stored without a trailing slash; each folder getter appends "/" itself.
	 */
	private String m_root;

	//cache
	private HashMap<Integer, ProxyDistribution> m_proxies = new HashMap<Integer, ProxyDistribution>();


	//methods
	public static synchronized DistributionSource getInstance() throws PssInternalException{
		if (m_instance == null){
			m_instance = new DistributionSource();
		}
		return m_instance;
	}


	private DistributionSource() throws PssInternalException{
		// The root is read once here. setLocationInRegistry does not change it, so a new location
		// applies only after clearCache or resetDistributionSourceLocation.
		m_root = SetupRegistrySettings.getInstance().getSetting(LOCATION_SETTING);
		loadProxiesDistribution();
	}


	private void loadProxiesDistribution() throws PssInternalException{
		// Only proxies present at construction get a record loaded from the registry; getOrCreate
		// adds later ones without loading.
		for (DbProxy dbProxy : DbProxies.loadAll(false)){
			ProxyDistribution proxyDistribution = new ProxyDistribution(dbProxy.getId());
			proxyDistribution.loadUpdatesFromRegistry();
			m_proxies.put(proxyDistribution.getProxyId(), proxyDistribution);
		}

	}

	public void saveToRegistry() throws PssInternalException{
		for (ProxyDistribution proxyDistribution : m_proxies.values()){
			proxyDistribution.saveToRegistry();
		}
	}


	//==============================================================
	private ProxyDistribution getOrCreate(int proxyId) throws PssInternalException{
		// A record created here starts without calling loadUpdatesFromRegistry, unlike those built
		// in loadProxiesDistribution.
		ProxyDistribution proxyDistribution = m_proxies.get(proxyId);
		if (proxyDistribution == null){
			proxyDistribution = new ProxyDistribution(proxyId);
			m_proxies.put(proxyId, proxyDistribution);
		}
		return proxyDistribution;
	}


	public static void clearCache(){
		m_instance = null;
	}


	//==================================================
	private boolean isDefault(String location) throws PssInternalException{
		// Both sides pass through getStandardName(false, false), so the comparison is on that
		// normalized form rather than on the raw strings.
		if (new EnhancedFile(location).getStandardName(false, false).equals(new EnhancedFile(FOLDER_ROOT_DEFAULT).getStandardName(false, false))){
			return true;
		}
		return false;
	}

	public boolean isDefault() throws PssInternalException{
		return isDefault(m_root);
	}

	public static void setLocationInRegistry(String newValue) throws PssInternalException{
		SetupRegistrySettings settings = SetupRegistrySettings.getInstance();
		settings.setSetting(LOCATION_SETTING, newValue);
		settings.save();
	}


	//==================================================
	public HashMap<String, File> getProxyFiles(DbProxy dbProxy) throws PssInternalException{
		ProxyDistribution proxyDistribution = getOrCreate(dbProxy.getId());
		return proxyDistribution.getProxyFiles();
	}

	public File getFile(DbProxy dbProxy, String fileName, UpdateId updateId, boolean mandatory) throws PssInternalException{
		// With an update id the file is looked up directly on disk in the update folder. Without
		// one, it comes from the proxy's cached file map. A missing file yields null unless
		// mandatory is true, in which case provideError throws.
		if (updateId != null){
			File file = new File(getFolderUpdate(updateId) + fileName);
			if (file.exists()){
				return file;
			}
			else{
				provideError(dbProxy, fileName, updateId, mandatory);
				return null;
			}
		}
		else{
			File file = getProxyFiles(dbProxy).get(fileName);
			if (file == null){
				provideError(dbProxy, fileName, updateId, mandatory);
			}
			return file;
		}
	}


	private void provideError(DbProxy dbProxy, String fileName, UpdateId updateId, boolean mandatory) throws PssInternalException{
		if (!mandatory){
			return;
		}
		InfraException e = new InfraException(null, "file (" + fileName + ") for proxy (" + dbProxy.getId() + ") update(" + updateId + ") not located");
		throw e;
	}


	private void resetDistributionSourceLocation() throws PssInternalException{
		// No-op when already at the default. Otherwise it saves the default to the registry,
		// switches m_root, and raises a restore-folder action item.
		if (isDefault()){
			return;
		}
		setLocationInRegistry(FOLDER_ROOT_DEFAULT);
		m_root = FOLDER_ROOT_DEFAULT;
		UiMessage message = new UiMessage(ACTION_ITEM_RESTORE_FOLDER, "distribution source was reset");
		new ActionItem(RegisteredProductInfrastructure.TYPE_FOCAL.getInstalledDbInstallationAnywhereInDb(), null, ActionItemOrigin.UNINSTALL, null, message, null).add();
	}


	//============================================
	public String getFolderRoot() throws PssInternalException{
		// For example, root "dist" gives "dist/".
		return m_root + "/";
	}

	public static String getFolderRootDirect() throws PssInternalException{
		// Reads the registry on every call instead of m_root, so it reflects setLocationInRegistry
		// immediately.
		return SetupRegistrySettings.getInstance().getSetting(LOCATION_SETTING) + "/";
	}


	public String getFolderInstaller() throws PssInternalException {
		return m_root + "/" + FOLDER_INSTALLER + "/";
	}


	public String getFolderUpdate(UpdateId id) throws PssInternalException {
		return getFolderUpdate(id.toString());
	}

	public String getFolderUpdate(String id) throws PssInternalException {
		return m_root + "/" +id + "/";
	}


	public String getFolderInstallerOrUpdate(UpdateId updateId) throws PssInternalException {
		if (updateId == null){
			return getFolderInstaller();
		}
		else{
			return getFolderUpdate(updateId);
		}
	}


	//============================================
	public LinkedList<File> getPartialStaging(DbProxy dbProxy, String originalfileName) throws PssInternalException {
		// The prefix is the name up to its first dot, e.g. "psxy_agent.zip" gives "psxy_agent".
		String prefix = originalfileName;
		int extensionPosition = prefix.indexOf(".");
		if (extensionPosition != -1) {
			prefix = prefix.substring(0, extensionPosition);
		}

		HashMap<String, File> partialStaging = new HashMap<String, File> ();
		for (File file : getProxyFiles(dbProxy).values()) {
			// Keyed by name, so each matching file appears once.
			if (isPartialStaging(originalfileName, prefix, file)) {
				partialStaging.put(file.getName(), file);
			}
		}

		//sort
		LinkedList<String> namesSorted = new LinkedList<String> ();
		namesSorted.addAll(partialStaging.keySet());
		// Part numbers are compared as BigInteger, so "_10" sorts after "_2" and long digit runs
		// cannot overflow; equal numbers fall back to name order. Only names whose part is all
		// digits reach here, so the BigInteger parse always succeeds.
		Collections.sort(namesSorted, new Comparator<String>() {
			public int compare(String first, String second) {
				int result = new BigInteger(getPartNumber(first)).compareTo(new BigInteger(getPartNumber(second)));
				return (result != 0) ? result : first.compareTo(second);
			}
		});

		LinkedList<File> fileSorted = new LinkedList<File> ();
		for (String name : namesSorted) {
			fileSorted.addLast(partialStaging.get(name));
		}
		return fileSorted;
	}


	private static String getPartNumber(String name) {
		// Takes the text after the last underscore up to its first dot, e.g. "psxy_agent_12.zip"
		// gives "12".
		String suffix = name.substring(name.lastIndexOf("_") + 1);
		int dotPosition = suffix.indexOf(".");
		if (dotPosition != -1) {
			suffix = suffix.substring(0, dotPosition);
		}
		return suffix;
	}


	private boolean isPartialStaging(String originalfileName, String prefix, File file) {
		// The candidate must start with prefix plus "_" and must not be the original package
		// itself.
		if (!file.getName().startsWith(prefix + "_")) {
			return false;
		}
		if (file.getName().equals(originalfileName)) {
			return false;
		}

		return isPartialStaging(file.getName(), prefix);
	}


	public static boolean isPartialStaging(String fileName) {
		// The prefix is everything before the last underscore. "psxy_agent_3.zip" gives prefix
		// "psxy_agent" and is accepted. "psxy_agent.zip" gives prefix "psxy", whose suffix "agent"
		// is not numeric, so it is rejected.
		int underscore = fileName.lastIndexOf("_");
		if (underscore == -1) {
			return false;
		}
		return isPartialStaging(fileName, fileName.substring(0, underscore));
	}


	public static boolean isPartialStaging(String fileName, String prefix) {
		// A name containing a dot must end in ".zip", so "x_3.rsa" is rejected. A name with no dot
		// at all passes this check.
		if (fileName.indexOf(".") != -1 && !fileName.endsWith(".zip")) {
			return false;
		}

		// This is the first underscore at or after the prefix length. Any later underscore leaves
		// non-digits in the suffix, so such names fail the digit check.
		int lastUnderscore = fileName.indexOf("_", prefix.length());
		if (lastUnderscore == -1) {
			return false;
		}

		String suffix = fileName.substring(lastUnderscore + 1);
		int dotPosition = suffix.indexOf(".");
		if (dotPosition != -1) {
			suffix = suffix.substring(0, dotPosition);
		}
		// "\\d+" needs at least one digit, so "prefix_.zip" is rejected.
		if (!suffix.matches("\\d+")) {
			return false;
		}
		return true;
	}



	//==================================================
	public void markPackageDeleted(int proxyId, UpdateId updateId, String packageName, boolean refreshProxyUpdates) throws PssInternalException{
		handleMarkDeleted(proxyId, updateId, packageName, true, refreshProxyUpdates);
	}


	public void removePackageDeletedMark(int proxyId, UpdateId updateId, String packageName) throws PssInternalException{
		// Removing a mark always records the update on the proxy; only adding a mark lets the
		// caller skip that step.
		handleMarkDeleted(proxyId, updateId, packageName, false, true);
	}


	private void handleMarkDeleted(int proxyId, UpdateId updateId, String packageName, boolean addIndication, boolean refreshProxyUpdates) throws PssInternalException{
		// Both markers sit in the update folder. For package "pkg.zip" they are "pkg.zip_deleted"
		// and "pkg.zip.rsa_deleted".
		String filePath = getFolderUpdate(updateId) + packageName;
		String markPackage = filePath + FILE_SUFFIX_DELETED;
		String markPackageRsa = filePath + ".rsa" + FILE_SUFFIX_DELETED;

		//add or remove the deleted marks of the package
		if (addIndication){
			// Both markers hold the current time as text.
			String now = new EnhancedTime().getTimeForTextMessage();
			new EnhancedFile(markPackage).createWithData(now);
			new EnhancedFile(markPackageRsa).createWithData(now);
		}
		else{
			// The result of delete is ignored, so removing marks that do not exist does nothing.
			new File(markPackage).delete();
			new File(markPackageRsa).delete();
		}

		//handle cache
		ProxyDistribution proxyDistribution = getOrCreate(proxyId);
		// The file list is refreshed after the disk change, so cached lookups see the new markers
		// before the record is saved.
		proxyDistribution.refreshFiles();

		if (refreshProxyUpdates){
			proxyDistribution.addUpdate(updateId.toString());
		}
		proxyDistribution.saveToRegistry();
	}


	//==================================================
	public void attach(DbProxy dbProxy, ActionItems items) throws PssInternalException {
		// Copies from the proxy's own host with detach and relay both false, so whether the copy
		// is automatic depends only on the remote root location.
		copyDistributionSource(dbProxy.getFullName(), dbProxy.getPort(), false, false, items);
		setProxyUpdatesForAttach(dbProxy);
	}

	private void setProxyUpdatesForAttach(DbProxy dbProxy) throws PssInternalException{
		ProxyDistribution distribution = getOrCreate(dbProxy.getId());
		distribution.setProxyUpdatesForAttach();
	}


	//==================================================
	public void detachOnMain(DbProxy dbProxy, boolean forced, ActionItems items) throws PssInternalException {
		// An action item for handling the source on the proxy is raised when forced, when the
		// proxy relays to main, or when the local root is not the default.
		if (forced || dbProxy.getRelayToMain() || !isDefault()){
			//add action item for handling the distribution source on the proxy
			UiMessage message = new UiMessage(ACTION_ITEM_HANDLE_DISTRIBUTION_ON_PROXY, "handle distribution on proxy");
			message.setParameter("proxy", dbProxy.getAlias());
			ActionItem item = new ActionItem(RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbInstallation(), null, ActionItemOrigin.UNINSTALL, null, message, null);
			item.add();
			items.add(item);
		}
	}


	//==================================================
	public void detachOnProxy(Element request, String oldMainServerName, ActionItems items) throws PssInternalException {
		//step 1 - update location
		resetDistributionSourceLocation();

		//step 2 - get or create list of updates to download
		LinkedList<String> files = createUpdatesListInDetachedProxy();

		// A null request means a forced detach with no main to copy from, so the files are left
		// for manual recovery. Otherwise the request supplies the main host, port and relay flag.
		if (request == null){
			detachOnProxyForced(files, oldMainServerName);
		}
		else{
			detachOnProxyRegular(request, items);
		}
	}



	private static boolean isDistributionSourceOk() throws PssInternalException{
		// Any pending item with one of the three codes makes the source not ready.
		if (ActionItems.getPendingItems(ACTION_ITEM_HANDLE_DISTRIBUTION_ON_PROXY).getSize() > 0){
			return false;
		}
		if (ActionItems.getPendingItems(ACTION_ITEM_RESTORE_FOLDER).getSize() > 0){
			return false;
		}
		if (ActionItems.getPendingItems(ACTION_ITEM_COPY_FOLDER).getSize() > 0){
			return false;
		}
		return true;
	}

	public static void verifyDistributionSourceOk() throws PssInternalException{
		if (isDistributionSourceOk()){
			return;
		}
		InfraException e = new InfraException(null, "complete distribution action items");
		e.setErrorNumber(17545);
		throw e;
	}


	private void detachOnProxyForced(LinkedList<String>files, String oldMainServerName) throws PssInternalException{
		//add the installation files
		for (TransferredFile file : new PackagesSpecifierI3fp().getBAsInstallationFiles().getList()){
			// An entry in any folder that ends with "/" plus the name counts as included.
			// Otherwise the package and its .rsa are added under installer/.
			if (!isFileIncluded(files, file.getFileName())){
				files.add("installer/" + file.getFileName());
				files.add("installer/" + file.getFileName() + ".rsa");
			}
		}

		//action item for updating the entire distribution source
		UiMessage message = new UiMessage(ACTION_ITEM_RESTORE_FOLDER, "manually recover distribution source");
		message.setParameter("old-main", oldMainServerName);
		// The file list goes into the message joined with "~".
		message.setParameter("files", new EnhancedSet(files).toNiceString("~"));
		new ActionItem(RegisteredProductInfrastructure.TYPE_FOCAL.getInstalledDbInstallationAnywhereInDb(), null, ActionItemOrigin.UNINSTALL, null, message, null).add();
	}


	private boolean isFileIncluded(LinkedList<String> files, String fileName){
		for (String existing : files){
			if (existing.endsWith("/" + fileName)){
				return true;
			}
		}
		return false;
	}


	private void detachOnProxyRegular(Element request, ActionItems items) throws PssInternalException{
		// Missing host, port or relay-to-main children make these mandatory getters fail.
		String mainHost = XMLUtility.getChildTextMandatory(request, "host");
		int mainPort = XMLUtility.getChildTextMandatoryAsInt(request, "port");
		boolean relayToMain = XMLUtility.getChildTextMandatoryAsBoolean(request, "relay-to-main");

		copyDistributionSource(mainHost, mainPort, true, relayToMain, items);
	}


	private String getLocationRemote(String remoteHost, int remotePort) throws PssInternalException{
		//read the distribution source location from the remote registry
		RegistryRequestBuilder requestBuilder = new RegistryRequestBuilder();
		// Asks the remote registry for the same location setting key that this class reads
		// locally.
		requestBuilder.addGet(555, "/registry/products/infrastructure/setup/settings/" + LOCATION_SETTING);
		RegistryResponseHandler responseHandler = requestBuilder.sendRequestToServer(remoteHost, remotePort);
		Element result = responseHandler.getResponse();
		XmlAnswer.checkNoErrorAllLevels(result);

		Element get = result.getChild("get");
		// Errors at any level of the answer are rejected first. The location is the text of the
		// first child of the "get" element.
		Element valueElement = (Element)get.getChildren().get(0);
		return valueElement.getText();
	}


	private void copyDistributionSource(String remoteHost, int remotePort, boolean detach, boolean relayToMain, ActionItems items) throws PssInternalException{
		//copy distribution source
		if (relayToMain || !isDefault(getLocationRemote(remoteHost, remotePort))){
			addCopyActionItem(remoteHost, remotePort, detach, items);
		}
		else{
			copyDistributionSourceAuto(remoteHost, remotePort, detach);
		}
	}


	private void addCopyActionItem(String remoteHost, int remotePort, boolean detach, ActionItems items) throws PssInternalException{
		UiMessage message = new UiMessage(ACTION_ITEM_COPY_FOLDER, "manually copy distribution source");
		message.setParameter("host", remoteHost);
		ActionItemOrigin origin;
		// The item origin follows detach: uninstall when detaching, install when attaching.
		if (detach){
			origin = ActionItemOrigin.UNINSTALL;
		}
		else{
			origin = ActionItemOrigin.INSTALL;
		}
		ActionItem item = new ActionItem(RegisteredProductInfrastructure.TYPE_FOCAL.getInstalledDbInstallationAnywhereInDb(), null, origin, null, message, null);
		item.add();
		items.add(item);
	}



	private void copyDistributionSourceAuto(String remoteHost, int remotePort, boolean detach) throws PssInternalException{
		FilesHandler handler = new FilesHandler(remoteHost, remotePort);

		String remoteFolder = FOLDER_ROOT_DEFAULT;
		HashSet<String> files = handler.getAllFilesList(remoteFolder);
		for (String filePath : files){
			// The remote root prefix is stripped, e.g. "products/i3fp/distribution_source/U/a.zip"
			// becomes "U/a.zip", which is then appended to the local root.
			String fileNameAndSubFolder = filePath.substring(remoteFolder.length());
			String localPath = getInstance().getFolderRoot() + fileNameAndSubFolder;
			if (isCopyRequired(detach, localPath)){
				new EnhancedFile(localPath).createFoldersForFile();
				handler.getFile(filePath, localPath);
			}
		}

	}


	private boolean isCopyRequired(boolean detach, String localPath) throws PssInternalException{
		// Existing local files are never overwritten.
		if (new File(localPath).exists()){
			return false;
		}
		// Files outside the installer folder are always copied. Inside it, only names containing
		// "psin_ba" are copied, and only on detach.
		if (!localPath.contains(FOLDER_INSTALLER + "/")){
			return true;
		}

		//allow copying psin_ba installer files only on detach
		if (detach && localPath.contains("psin_ba")){
			return true;
		}

		//skip other installer files
		return false;
	}


	//==================================================
	private LinkedList<String> createUpdatesListInDetachedProxy() throws PssInternalException{
		// The list is built from the main server proxy's record, and the record is saved right
		// away.
		ProxyDistribution proxyDistribution = getOrCreate(RegisteredProductInfrastructure.TYPE_MAIN.getProxy().getId());
		LinkedList<String> files = proxyDistribution.createUpdatesListInDetachedProxy();
		proxyDistribution.saveToRegistry();
		return files;
	}


	//==================================================
	public synchronized void addUpdate(DbProxy dbProxy, UpdateId updateId) throws PssInternalException {
		ProxyDistribution proxyDistribution = getOrCreate(dbProxy.getId());
		proxyDistribution.addUpdate(updateId.toString());
		proxyDistribution.saveToRegistry();
	}



	//==================================================
	public void copyForNewFw(DbProxy newFw) throws PssInternalException {
		DbProxy main = RegisteredProductInfrastructure.TYPE_MAIN.getProxy();
		ProxyDistribution mainDistribution = getOrCreate(main.getId());
		ProxyDistribution newFwDistribution = getOrCreate(newFw.getId());

		// The new proxy's record is filled from main's, then every cached record is saved.
		newFwDistribution.copyFrom(mainDistribution);
		saveToRegistry();
	}


	//clears the partial staging packages of a single update per proxy
	public void cleanAllPartialStagingPcakges(UpdateId updateId, DbProxy dbProxy) throws PssInternalException {
		// A marker path relative to the working directory, one per update and proxy. Once it
		// exists, later calls return without cleaning.
		String indication = "./products/i3fp/update/indication/new_clean_staging_" + updateId + "_proxy" + dbProxy.getId();  //file that indicates that the staging packages were already deleted
		if (new File(indication).exists()){
			return;
		}

		ProxyDistribution proxyDistribution = getOrCreate(dbProxy.getId());
		proxyDistribution.cleanPartialStaging(updateId);

		// Written only after cleanPartialStaging returns. If that throws, no marker is created and
		// the next call tries again.
		new EnhancedFile(indication).createWithData(new EnhancedTime().getTimeForTextMessage());
	}

}
