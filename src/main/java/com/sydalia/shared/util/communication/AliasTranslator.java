/*
 * Resolves an alias to routing data by trying four sources in order: a static in-memory map, the
 * local database server when the PMDB manager is not ready, a request to the i3FP in-target-router
 * service, and an XML cache file on disk. Successful i3FP answers are stored in both the map and
 * the file. An expiration file decides when the map is dropped, and clearCache removes both
 * caches. The result is fixed in the constructor and read back with getRoutingData.
 */
package com.sydalia.shared.util.communication;

import com.sydalia.infra.communication.CommunicationLogger;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.manage.PmdbManager;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.LocalFilesUtility;
import com.sydalia.shared.util.logger.LogContext;
import com.sydalia.shared.util.time.EnhancedTime;
import com.sydalia.shared.util.time.ExpirationFile;
import com.sydalia.shared.util.xml.XmlAnswer;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.File;
import java.util.Hashtable;
import java.util.Random;

import org.jdom.Document;
import org.jdom.Element;

/**
 * 
 * @precise.simpleApi
 * 
 *       Provide access to repository that allows translating alias to host
 *       port.
 */
public class AliasTranslator {
	/**
	 * When this reports expiry, only the in-memory map is replaced; cache files stay and still
	 * serve the fallback.
	 */
	private static volatile ExpirationFile m_expirationFile = new ExpirationFile(CommunicationRootFolder
			.getFullPath("./infra/listener/alias/expires.txt"));

	/**
	 * Keyed by alias alone, while cache file names also carry the product code. Clearing swaps in
	 * a new map instead of emptying this one, and volatile lets other threads see the new
	 * reference.
	 */
	private static volatile Hashtable<String, TargetRouterData> m_cache = new Hashtable<String, TargetRouterData>();
	private String m_alias;
	private TargetRouterData m_data;
	/**
	 * Static lock that serializes cache file writes from all instances in this JVM.
	 */
	private static volatile Object m_locker = new Object();

	/**
	 * Translate by using i3FP or cache
	 * 
	 * @precise.simpleApi
	 */
	public AliasTranslator(String alias) throws CommunicationException {
		this(alias, null);
	}

	/**
	 * Translate by using i3FP or cache
	 * 
	 * @param alias
	 *            alias to translate
	 * @param target_alias
	 *            alias of the i3FP to ask. <code>null</code> for the default
	 * 
	 * @precise.simpleApi
	 */
	public AliasTranslator(String alias, String target_alias) throws CommunicationException {
		m_alias = alias;

		try {
			if (m_expirationFile.isExpired()) {
				clearCacheMemory();
			}

			getFromMemory();
			if (m_data != null) {
				return;
			}

			Exception error = null;
			PmdbManager manager = PmdbManager.getInstance();
			// When the manager is not ready, the local database server's name, full name and port
			// are used under the infrastructure product code, and the result goes into neither
			// cache.
			if (!manager.isReady()) {
				DbServer server = manager.getServer(null);
				m_data = new TargetRouterData(RegisteredProductInfrastructure.PRODUCT_CODE.getCode(), server.getName(),
						server.getFullName(), server.getPort());
			} else {
				error = getFromI3FP(target_alias);
			}
			if (m_data != null) {
				return;
			}

			getFromFileCache(error);

		} catch (Exception e) {
			// Every failure, including CommunicationExceptions thrown above, is wrapped once more
			// with the alias in the message.
			throw new CommunicationException("error translating alias (" + m_alias + ")", e);
		}
	}

	private void getFromMemory() {
		m_data = m_cache.get(m_alias);
	}

	private Exception getFromI3FP(String target_alias) throws PssInternalException {
		// build XML
		Element root = new Element("root");
		Element aliasE = new Element("alias");
		root.addContent(aliasE);
		aliasE.setText(m_alias);

		// send to i3FP in-target-router
		ClientRequestor requestor;
		if (target_alias == null) {
			requestor = new ClientRequestor("in-target-router");
		} else {
			requestor = new ClientRequestor("in-target-router", target_alias);
		}

		requestor.setEncrypt(false);
		requestor.setDirect(false);

		ClientData clientData = new ClientData(new Document(root));
		try {
			clientData = requestor.sendAndReceive(clientData);
		} catch (PssInternalException e) {
			// Only connection failures are handed back so the caller can fall back to the file
			// cache; any other error propagates and fails the translation.
			if (CommunicationConnectException.isConnectError(e)) {
				return e;
			} else {
				throw e;
			}
		}

		Document ret = clientData.getReturnedXml();

		translateAliasFromResult(ret.getRootElement());

		return null;
	}

	private void translateAliasFromResult(Element parent) throws CommunicationException {
		try {
			// An error answer is rejected before any field is read; a missing field or a
			// non-numeric port also throws and is rewrapped below.
			XmlAnswer.checkNoError(parent);

			String alias = XmlUtility.getChildTextMandatory(parent, "server-alias");
			String host = XmlUtility.getChildTextMandatory(parent, "host");
			String product = XmlUtility.getChildTextMandatory(parent, "product");
			int port = XmlUtility.getChildTextMandatoryAsInt(parent, "communication-port");

			m_data = new TargetRouterData(product, alias, host, port);
		} catch (PssInternalException e) {
			throw new CommunicationException("error returned from i3 FocalPoint", e);
		}

		// Caching happens only after all four fields parse, so a bad answer never enters either
		// cache.
		m_cache.put(m_alias, m_data);

		saveToFileCache();
	}

	private void getFromFileCache(Exception i3fpConnectError) throws PssInternalException {
		String name = getAliasFileName();

		try {
			// read the XML file
			XmlBuilder builder = new XmlBuilder(name);
			Document doc = builder.getDocument();
			m_data = new TargetRouterData(doc);
			return;
		} catch (Exception fileAccessError) {
			// A file that exists but cannot be parsed reports both failures; a missing file
			// reports only the i3FP connect error as the cause.
			if (new File(name).exists()) {
				throw new CommunicationException("cannot translate alias. get from i3 FocalPoint failed ("
						+ i3fpConnectError.getMessage() + ") and get translation from local cache file failed",
						fileAccessError);
			} else {
				throw new CommunicationException("cannot translate alias", i3fpConnectError);
			}

		}
	}

	private void saveToFileCache() throws CommunicationException {

		try {
			String name = getAliasFileName();

			Document doc = m_data.toXml();

			// print to a file, using synchronization and retries
			synchronized (m_locker) {
				// The counter is decremented before each attempt, so it reads 2, 1, 0, and the
				// third failure is rethrown to the outer catch.
				int times = 3;
				while (true) {
					times--;
					try {
						new XmlPrinter(doc).print(name);
						return;
					} catch (Throwable e) {
						if (times == 0) {
							throw e;
						} else {
							EnhancedTime.sleep(new Random().nextInt(300));
						}
					}
				}
			}
		} catch (Throwable e) {
			// A failed write is only logged; the translation already in m_data is still returned.
			new CommunicationLogger(null).logConfig("1000005", "Cannot cache alias translation", null, e);
		}
	}

	private String getAliasFileName() {
		// create file name
		String product = "default";
		LogContext logContext = LogContext.getLogContext();
		if (logContext != null) {
			String temp = logContext.getProductCode();
			if (temp != null) {
				product = temp;
			}
		}
		// Slashes become underscores so the alias forms a single file name. For example, alias
		// "/main" with no log context gives "./infra/listener/alias" + separator +
		// "default_main.xml", then resolved against the communication root.
		String tempAlias = m_alias.replace('/', '_');
		String name = "./infra/listener/alias" + File.separator + product + tempAlias + ".xml";
		name = CommunicationRootFolder.getFullPath(name);
		return name;
	}

	/**
	 * Get the translation result
	 * 
	 * @return translation result
	 */
	public TargetRouterData getRoutingData() {
		return m_data;
	}

	/**
	 * Clear the alias cache (in-memory and on-disk)
	 * 
	 * @exclude
	 */
	public static void clearCache() throws PssInternalException {
		clearCacheFile();
		clearCacheMemory();
	}

	private static void clearCacheMemory() throws PssInternalException {
		m_cache = new Hashtable<String, TargetRouterData>();
	}

	private static void clearCacheFile() throws PssInternalException {
		Exception error = null;
		// Up to three attempts with a short sleep between them; after the third failure the last
		// error is thrown.
		for (int i = 0; i < 3; i++) {
			try {
				m_cache = new Hashtable<String, TargetRouterData>();
				new LocalFilesUtility().deleteFileRecursive(CommunicationRootFolder.getFullPath("./infra/listener/alias"), true);
				m_expirationFile.clearCache();
				return;
			} catch (Exception e) {
				error = e;
				new CommunicationLogger(null).logFine("ignoring error - might be locked file", e);
				EnhancedTime.sleep(10);
			}
		}

		throw new CommunicationException("failed updating cache", error);
	}
}
