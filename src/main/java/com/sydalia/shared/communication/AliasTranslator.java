/*
 * Resolves an alias into TargetRouterData (product, server alias, host, port) by looking in
 * layers: a static in-memory cache first, then a live source, then a per-product XML file on disk.
 * Aliases starting with /proxy/ are looked up by a database query; others are sent to the
 * in-target-router service. Each live success is stored in the memory cache and written to the
 * file cache. The file is read back only when the live lookup returns an error instead of data.
 * The memory cache is shared by all instances and dropped whenever the expiration file reports
 * expiry.
 */
package com.sydalia.shared.communication;

import com.sydalia.infra.communication.CommunicationLogger;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.components.types.ProductCodeInfrastructure;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.LogContext;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.files.LocalFilesUtility;
import com.sydalia.shared.util.time.EnhancedTime;
import com.sydalia.shared.util.time.ExpirationFile;
import com.sydalia.shared.util.xml.XMLUtility;
import com.sydalia.shared.util.xml.XmlAnswer;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.File;
import java.util.Hashtable;
import java.util.Random;

import org.jdom.Document;
import org.jdom.Element;

public class AliasTranslator {
	
	/**
	 * Shared expiry marker; when it reports expiry, the next constructor call drops the memory
	 * cache.
	 */
	private static volatile ExpirationFile m_expirationFile = new ExpirationFile(CommunicationRootFolder.getFullPath("./infra/listener/alias/expires.txt"));
	/**
	 * Alias-to-routing table for the whole process; it is replaced rather than emptied, and
	 * volatile so other threads see the new reference.
	 */
	private static volatile Hashtable<String,TargetRouterData> m_cache = new Hashtable<String,TargetRouterData>();
	private String m_alias ;
	private TargetRouterData m_data;
	/**
	 * Held only around the file write in saveToFileCache, so threads of this process do not print
	 * alias files at the same time.
	 */
	private static volatile Object m_locker = new Object();
	
	/**
	 * The second argument is ignored.
	 */
	@Deprecated
	public AliasTranslator(String alias ,String dummy) throws CommunicationException{
		this(alias);
	}
	/**
	 * Lookup order is memory, then the live source, then the file cache, returning as soon as
	 * m_data is set. Any failure is wrapped in a CommunicationException naming the alias, so an
	 * object that is constructed normally always has routing data.
	 */
	public AliasTranslator(String alias) throws CommunicationException{
		super();
		m_alias = alias;
		try {
			// Expiry is checked on each construction; only the memory table is dropped here, and
			// the files on disk stay.
			if (m_expirationFile.isExpired()) {
				clearCacheMemory();
			}
			getFromMemory();
			if (m_data != null){
				return;
			}
			// Holds the live lookup's error, if any, so the file-cache step can report it.
			Exception error = null;
			// Example: /proxy/42 goes to the database lookup with proxy id 42; any other alias is
			// sent to the router service.
			if (m_alias.startsWith("/proxy/")){
				error = getProxyAdress();
			}
			else{	
				error = getFromI3FP();
			}
			if (m_data != null){
				return;
			}
			// Reached only when the live lookup returned an error rather than setting m_data, so
			// error is non-null here.
			getFromFileCache(error);
		} catch (Exception e) {
			throw new CommunicationException("error translating alias ("+m_alias+")",e);
		}		
	}
	
	
	private void getFromMemory(){
		m_data = m_cache.get(m_alias);
	}
	
	/**
	 * Sends a root/alias request to the in-target-router service, unencrypted and not direct. Only
	 * a connection failure is returned for the file fallback; any other failure is thrown and ends
	 * the constructor.
	 */
	private Exception getFromI3FP() throws PssInternalException {
		Element main = new Element("root");
		Element alias = new Element("alias");
		main.addContent(alias);
		alias.setText(m_alias);

		ClientRequestor requestor = new ClientRequestor("in-target-router");
		requestor.setEncrypt(false);
		requestor.setDirect(false);
		ClientData data = new ClientData(new Document(main));
		try {
			data = requestor.sendAndReceive(data);
		} catch (CommunicationConnectException e) {
			return e;
		}
		Document ret =  data.getReturnedXml();
		translateAliasFromResult(ret.getRootElement());
		return null;
	}

	/**
	 * Strips the /proxy/ prefix (for example /proxy/abc gives proxy id abc) and reads the server
	 * name, full name and port from the first row of the GetInstallationDetailsByProxyId query.
	 * The product is always the infrastructure code. Query failures are returned, not thrown, so
	 * the file cache is tried next.
	 */
	private Exception getProxyAdress(){
		try {
			String proxyId = m_alias.substring("/proxy/".length());
			Parameters parameters = new Parameters();
			parameters.setParameter("proxy_id", proxyId);
			I3DbQuery i3DbQuery = new I3DbQuery("GetInstallationDetailsByProxyId",
					"in_communication.xml", parameters);
			i3DbQuery.skipToNextRow();
			String serverAlias = i3DbQuery.getCurrentRowColumnValue("SERVER_NAME");
			String serverFullName = i3DbQuery.getCurrentRowColumnValue("SERVER_FULL_NAME");
			int port = i3DbQuery.getCurrentRowColumnValueAsInteger("SERVER_PORT");
			m_data = new TargetRouterData(new ProductCodeInfrastructure().getCode(), serverAlias, serverFullName, port);
			m_cache.put(m_alias, m_data);
			saveToFileCache(); 
			return null;
		} catch (PssInternalException e) {
			return e;
		}
	}
	
	
	/**
	 * Checks the answer for an error and reads the server-alias, host, product and
	 * communication-port children; any PssInternalException from these steps becomes a
	 * CommunicationException, and nothing is cached.
	 */
	private void translateAliasFromResult(Element main) throws CommunicationException {
		try { 
			XmlAnswer.checkNoError(main);
			String serverAlias = XMLUtility.getChildTextMandatory(main, "server-alias");
			String serverFullName = XMLUtility.getChildTextMandatory(main, "host");
			String product = XMLUtility.getChildTextMandatory(main, "product");
			int port = XMLUtility.getChildTextMandatoryAsInt(main, "communication-port");
			m_data = new TargetRouterData(product,serverAlias,serverFullName,port);
		} catch (PssInternalException e) {
			throw new CommunicationException("error returned from i3 FocalPoint", e);
		}
		// Stored in memory and on disk only after all four values have been read.
		m_cache.put(m_alias, m_data);
		saveToFileCache(); 
	}
	
	/**
	 * Reads the per-product alias file written by saveToFileCache. If the file exists but cannot
	 * be read or turned into routing data, it is treated as corrupt and both errors are reported;
	 * if it does not exist, only the live lookup's error is passed on.
	 */
	private void getFromFileCache(Exception i3fpConnectError) throws PssInternalException {
		String name = getAliasFileName();
		try {
			Document doc = new XmlBuilder(name).getDocument();
			 m_data = new TargetRouterData(doc);
		} catch (Exception fileAccessError) {
			//if file was created, than its corrupted
			if (new File(name).exists()){
				throw new CommunicationException("cannot translate alias. get from i3 FocalPoint failed ("+i3fpConnectError.getMessage()+") and get translation from local cache file failed",fileAccessError);
			}
			else{
				throw new CommunicationException("cannot translate alias",i3fpConnectError);
			}
		}
	}
	
	/**
	 * Writes m_data as XML to the alias file, making up to three attempts with a random pause
	 * between them. Every error, including the last one, is only logged, so caching never makes a
	 * lookup fail.
	 */
	private void saveToFileCache() throws CommunicationException {
		try {
			String name = getAliasFileName();
			Document doc = m_data.toXml();
			synchronized(m_locker){
				// Trace: times becomes 2, 1 and 0 before the three attempts; only a failure at 0
				// is rethrown to the outer catch, so there are at most two pauses of nextInt(300).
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
							continue;
						}
					}
				}
			}
		} catch (Throwable e) {
			//log error but do nothing
			new CommunicationLogger(null).logConfig("1000005","Cannot cache alias translation",null,e);
		}
	}
	
	
	/**
	 * Builds the path from the log context's product code (or default) followed by the alias with
	 * slashes turned into underscores. Example: product X and alias /proxy/7 give
	 * ./infra/listener/alias/X_proxy_7.xml (with the platform separator), which is then resolved
	 * by CommunicationRootFolder.getFullPath.
	 */
	private String getAliasFileName() {
		String product = "default";
		//the cache file is per product, taken from the current log context when known
		LogContext logContext = LogContext.getLogContext();
		if ( logContext != null ){
		    String temp = logContext.getProductCode();
		    if (temp != null){
		    	product = temp;
		    }
		}
		String changedAlias = m_alias.replace('/', '_');
		String name = "./infra/listener/alias" + File.separator + product + changedAlias + ".xml";
		name = CommunicationRootFolder.getFullPath(name);
		return name;
	}


	/**
	 * Non-null once the constructor has returned normally.
	 */
	public TargetRouterData getRoutingData() {
		return m_data;
	}


	/**
	 * If clearCacheFile throws, clearCacheMemory is not reached, but the table has already been
	 * replaced inside clearCacheFile's first attempt.
	 */
	public static void clearCache() throws PssInternalException {
		//clear both memory and file
		clearCacheFile();
		clearCacheMemory();
	}
	private static void clearCacheMemory() throws PssInternalException {
		m_cache = new Hashtable<String,TargetRouterData>();
	}
	
	/**
	 * Replaces the memory table, deletes the alias folder recursively and clears the expiration
	 * file, retrying up to three times with a short sleep after each failure; the last error is
	 * thrown once all attempts fail.
	 */
	private static void clearCacheFile() throws PssInternalException {
		Exception error = null;
		//retry 3 times with enchanced timer
		for (int i = 0; i <3; i++){
			try {
				//clear both memory and file
				m_cache = new Hashtable<String,TargetRouterData>();
				new LocalFilesUtility().deleteFileRecursive(CommunicationRootFolder.getFullPath("./infra/listener/alias"),true);
				m_expirationFile.clearCache();
				return;
			} catch (Exception e) {
				error = e;
				new CommunicationLogger(null).logFine("ignoring error - might be locked file",e);
				EnhancedTime.sleep(10);
			}
		}
		throw new CommunicationException("failed updating cache",error);
	}
}
