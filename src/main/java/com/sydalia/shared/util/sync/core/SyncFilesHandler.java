package com.sydalia.shared.util.sync.core;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.db.DbTechnology;
import com.sydalia.infra.db.InfraQueriesBuilder;
import com.sydalia.infra.db.manage.PmdbManager;
import com.sydalia.infra.edition.FactoryEdition;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.sync.SyncLogger;
import com.sydalia.shared.util.xml.XmlAnswer;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Moves sync files between the temp folder, where they are not synced, and the etc folder, where
 * they are. It also writes per-proxy copies of the MAIN template into etc.
 */
public class SyncFilesHandler {

	private static final String SYNC_PREFIX_PATH = "./products/i3fp/sync" + File.separatorChar;
	public static final String FILES_TEMP_PATH = SYNC_PREFIX_PATH + "tmp" + File.separatorChar;
	public static final String FILES_ETC_PATH = SYNC_PREFIX_PATH + "etc" + File.separatorChar;
	private static final String DIM_FILE = "DIM";

	public static final String MAIN_FILE_BASE_NAME = "MAIN_IN_SYNC_DIFF";
	public static final String MAIN_FILE = MAIN_FILE_BASE_NAME + ".xml";
	public static final String MAIN_FILE_PREFIX = "100_";

	public static void handleSyncFiles() throws PssInternalException {
		if (!PmdbManager.getInstance().isReady()) return;

		// The caller's main-thread flag is cleared while files are moved and restored in finally.
		boolean originalThreadMain = MainThread.isMainThread();

		try {
			MainThread.setMainThread(false);

			// handle the DIM files first: move them back and forth between the temp and
			// sync folders depending on whether their technology is enabled
			handleDimTablesForInstall(true);

			// Install runs before uninstall with the same criteria, so a DIM file moved into etc
			// is not moved straight back.
			handleDimTablesForUninstall(true);

			// get list of products installed
			HashSet<String> syncProductsTable = getSyncProducts();

			// install
			scanFiles(syncProductsTable, FILES_TEMP_PATH, FILES_ETC_PATH, true);

			// uninstall
			scanFiles(syncProductsTable, FILES_ETC_PATH, FILES_TEMP_PATH, false);
		}
		catch (Exception e) {
			SyncLogger.getLogger().warning("1001105", e);
		}
		finally {
			MainThread.setMainThread(originalThreadMain);
		}
	}

	/**
	 * Names are laid out as a 5-character prefix, product 1 at 5-6, product 2 at 8-9, and a suffix
	 * from index 11. For example, a suffix "DIM_AB..." gives "AB". A name shorter than 11
	 * characters, or a suffix shorter than 6, throws.
	 */
	private static String getTechnology(String fileName) {

		// the prefix before the suffix is 11 characters long

		String suffix = fileName.substring(11);

		if (!suffix.startsWith(DIM_FILE)) {
			return null;
		}
		return suffix.substring("DIM_".length(), "DIM_xx".length());
	}

	/**
	 * Takes the two characters after the first underscore. For example, "xxxx_AB_CD..." gives
	 * "AB". With no underscore, pos is -1 and the first two characters are returned.
	 */
	private static String getProduct(String fileName) {
		int pos = fileName.indexOf("_");
		return fileName.substring(pos + 1, pos + 3);
	}

	/**
	 * if a DIM sync file's technology is now enabled, move this file from the temp
	 * folder into the sync folder
	 * 
	 * @param mustHaveGrouping
	 * @throws PssInternalException
	 */
	private static void handleDimTablesForInstall(boolean mustHaveGrouping) throws PssInternalException {
		// DIM sync is never used if there is no FOCAL as a source

		if (!RegisteredProductPw.TYPE_FOCAL.isInstalledAnywhereInDb()) return;

		File fromFolder = new File(FILES_TEMP_PATH);
		// The folder must exist. Otherwise listFiles returns null and the loop throws.
		for (File file : fromFolder.listFiles()) {
			String fileName = file.getName();

			// "DIM" may appear anywhere in the name. getTechnology returns null unless the suffix
			// starts with it.
			if (fileName.indexOf(DIM_FILE) != -1) {
				String product = getProduct(fileName);
				String technology = getTechnology(fileName);

				if (isDimEnabled(product, technology, mustHaveGrouping)) {
					// if the dim product is now in PW, move the dim file into the sync folder
					handleSyncFile(file, FILES_ETC_PATH);
				}
			}
		}
	}

	/**
	 * if a DIM sync file's technology is no longer enabled, move this file into the temp folder
	 * 
	 * @throws PssInternalException
	 */
	private static void handleDimTablesForUninstall(boolean mustHaveGrouping) throws PssInternalException {
		// DIM sync is never used if there is no FOCAL as a source
		if (!RegisteredProductPw.TYPE_FOCAL.isInstalledAnywhereInDb()) return;

		File fromFolder = new File(FILES_ETC_PATH);
		for (File file : fromFolder.listFiles()) {
			String fileName = file.getName();

			if (fileName.indexOf(DIM_FILE) != -1) {
				String product = getProduct(fileName);
				String technology = getTechnology(fileName);

				if (!isDimEnabled(product, technology, mustHaveGrouping)) {
					// if the dim product is now NOT in PW, move the dim file into the sync temp folder
					handleSyncFile(file, FILES_TEMP_PATH);
				}
			}
		}
	}

	private static boolean isDimEnabled(String productCode, String technology, boolean mustHaveGrouping) throws PssInternalException {
		
		// if the current product is not defined on Focal, then exit.
		// In this case, no need to enable the dim as it will not even be synced.
		ProductCode product = RegisteredProducts.getInstance().produceProduct(productCode);
		// If the product has no FOCAL installation, the DIM is disabled. During the uninstall pass
		// this moves the file to temp.
		DbInstallation inDb = DbInstallation.loadByProductAndTypeUnique(product, InstallationCode.FOCAL, false, false);
		if (inDb == null) return false;

		// Enabled only if the FOCAL proxy has at least one instance of this technology.
		if (DbInstances.loadByTechnology(RegisteredProductInfrastructure.TYPE_FOCAL.getProxyAnywhereInDb(),
				DbTechnology.loadByCode(technology, true), true).size() > 0) {
			if (mustHaveGrouping) return isGroupingDefinedForTechnology(technology);
			
			return true;
		}
		return false;
	}

	private static boolean isGroupingDefinedForTechnology(String technology) throws PssInternalException {

		try {
			InfraQueriesBuilder qb = new InfraQueriesBuilder("pw", false);
			qb.addPredefinedInfra("id1", "grouping-tech-list", "in_grouping_predefined_queries.xml", null, null, null);
			Document doc = qb.runRequestInFocal();
			XmlAnswer.checkNoErrorAllLevels(doc.getRootElement());

			for (Iterator<?> rows = doc.getRootElement().getChild("rowset").getChildren("row").iterator(); rows.hasNext();) {
				Element row = (Element) rows.next();
				String tech = row.getChildText("TECH");
				if (technology.equals(tech)) {
					return true;
				}
				// special case for OR/OA:
				if (technology.equals("OR") && tech.equals("OA")) return true;
			}

			return false;
		}
		catch (Exception e) {
			// Every failure, including error answers from the query, is rethrown with this
			// message. handleSyncFiles catches it and only logs it.
			throw new PssInternalException("Unable to update the grouping sync configuration files. Please check that your Performance Wharehouse database is up.",e);
		}
	}

	/**
	 * returns a table of installed sync products
	 */
	private static HashSet<String> getSyncProducts() throws PssInternalException {
		RegisteredProducts products = RegisteredProducts.getInstance();
		Element result = I3DbQuery.runAndCheck("getInstalledSyncProduct", "in_in_predefined_queries.xml");

		// generate a table from rowset
		HashSet<String> syncProductsTable = new HashSet<>();
		Element rowset = result.getChild("rowset");
		for (Element row : XmlUtility.getChildren(rowset, "row")) {
			String product = row.getChildText("PRODUCT_CODE");

			// keep only the products whose installation type requires an agent
			ProductCode productCode = products.produceProduct(product);
			ComponentInstallationType type = products.getTypes().getType(productCode, InstallationCode.FOCAL, false);

			// Products with no FOCAL type, or whose type needs no agent, are left out. Their files
			// then count as not installed and are moved to temp by the uninstall pass.
			if (type != null && FactoryEdition.getEdition().isAgentRequired(type)) {
				syncProductsTable.add(product);
			}
		}

		return syncProductsTable;
	}

	/**
	 * This will scan the files in fromPath and move to toPath the files that need to be handled
	 */
	private static void scanFiles(HashSet<String> syncProductsTable, String fromPath, String toPath, boolean installMode) throws PssInternalException {
		// Put all the sync files in a list
		File fromFolder = new File(fromPath);
		File[] syncListOfFiles = fromFolder.listFiles();

		for (int syncFilesCounter = 0; syncFilesCounter < syncListOfFiles.length; ++syncFilesCounter) {

			// gets a sync file
			File currentFile = syncListOfFiles[syncFilesCounter];
			if (needToHandleFile(syncProductsTable, currentFile.getName(), installMode)) {
				handleSyncFile(currentFile, toPath);
			}
		}
	}

	private static boolean needToHandleFile(HashSet<String> syncProductsTable, String fileName, boolean installMode) {
		// Main file to sync.
		// Don't handle this file here, it will be handled at sync time.
		if (fileName.indexOf(MAIN_FILE_BASE_NAME) != -1) {
			return false;
		}

		// At least 12 characters are needed so that the product substrings and a non-empty suffix
		// from index 11 exist.
		if (fileName.length() < 12) {
			SyncLogger.getLogger().warning("1001103", "invalid file name", new Object[] { fileName });
			return false;
		}

		String product1 = fileName.substring(5, 7);
		String product2 = fileName.substring(8, 10);
		String suffix = fileName.substring(11);
		boolean bothProductsInstalled = syncProductsTable.contains(product1) && syncProductsTable.contains(product2);

		// Dim files are not involved at install time.
		if (installMode && bothProductsInstalled && !suffix.startsWith(DIM_FILE)) {
			return true;
		}
		else if (!installMode && !bothProductsInstalled) {
			return true;
		}

		return false;
	}

	private static void handleSyncFile(File currentFile, String toPath) throws PssInternalException {
		// Copy then delete rather than rename. If the copy throws, the source file is kept.
		new EnhancedFile(currentFile.getAbsolutePath()).copyToFile(toPath + "/" + currentFile.getName());
		currentFile.delete();
	}

	/**
	 * Only the install direction is exposed here, with the grouping requirement chosen by the
	 * caller.
	 */
	public static void handleDimTables(boolean mustHaveGrouping) throws PssInternalException {
		handleDimTablesForInstall(mustHaveGrouping);
	}

	/**
	 * Add a file based on the proxy id when a proxy is added or updated
	 * 
	 * @param proxyId
	 *            Proxy ID
	 * @throws PssInternalException
	 */
	public static void addProxyFile(int proxyId, boolean isCurrentVersion) throws PssInternalException {

		// The template postfix is read per proxy and defaults to empty.
		String proxyTemplatePostfix = QuickRegistry.getValueWithDefault(	"/registry/products/infrastructure/sync/settings/proxy-template-postfix", proxyId, "");
		addProxyFile(proxyId, proxyTemplatePostfix);
	}

	public static void addProxyFile(int proxyId, String postfix) throws PssInternalException {

		// A null or empty postfix keeps "MAIN_IN_SYNC_DIFF.xml". A postfix "X" gives
		// "MAIN_IN_SYNC_DIFF_X.xml".
		if ((postfix == null) || postfix.equals("")) {
			postfix = "";
		}
		else {
			postfix = "_" + postfix;
		}

		StringBuffer sb = new StringBuffer(MAIN_FILE);
		// Inserts before the first ".", which is the one before ".xml".
		sb = sb.insert(MAIN_FILE.indexOf("."), postfix);
		File tempSyncFile = new File(FILES_TEMP_PATH + sb.toString());
		// The template is read from temp and the result written to etc, so only the per-proxy copy
		// is synced.
		Element root = new XmlBuilder(tempSyncFile).getRoot();
		List<?> tables = root.getChildren("table");
		for (Object child : tables) {
			Element table = (Element) child;

			// replace ~proxy-id~ in source table name
			Element source = table.getChild("src");
			// Every table must have a src with table_name and a dst element. The where element is
			// optional.
			String table_text = source.getAttributeValue("table_name");
			table_text = new EnhancedString(table_text).replaceAll("~proxy-id~", String.valueOf(proxyId));
			source.setAttribute("table_name", table_text);

			// set the destination alias
			Element destination = table.getChild("dst");
			destination.setAttribute("alias", "/proxy/" + proxyId);

			// replace ~proxy-id~ in where clause
			Element where = table.getChild("where");
			if (where != null) {
				String whereTxt = where.getText();
				whereTxt = new EnhancedString(whereTxt).replaceAll("~proxy-id~", String.valueOf(proxyId));
				where.setText(whereTxt);
			}
		}
		// Overwrites any existing file for this proxy.
		new XmlPrinter(root).print(getProxyFile(proxyId));
	}

	public static void createEmptyProxyFile(int proxyId) throws PssInternalException {
		// "<empty/>" has no table children, so SyncFileWorker runs nothing for it and reports
		// success.
		new EnhancedFile(getProxyFile(proxyId)).createWithData("<empty/>");
	}

	/**
	 * Remove the file of a proxy when a proxy is removed
	 * 
	 * @param proxyId
	 */
	public static void removeProxyFile(int proxyId) throws PssInternalException {
		new File(getProxyFile(proxyId)).delete();
	}

	/**
	 * 
	 * Returns the name of the file generated to sync sources against destinations for a given proxy
	 * 
	 * @param proxyId
	 * @return String
	 */
	public static String getProxyFile(int proxyId) throws PssInternalException {

		// For example, proxy 7 gives "./products/i3fp/sync/etc/100_7_MAIN_IN_SYNC_DIFF.xml". The
		// name contains MAIN, so it is skipped by needToHandleFile and gets MAIN priority in
		// SyncRunner.
		return FILES_ETC_PATH + MAIN_FILE_PREFIX + proxyId + "_" + MAIN_FILE;
	}

}
