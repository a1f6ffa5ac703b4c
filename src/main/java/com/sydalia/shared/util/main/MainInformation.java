/*
 * Decides whether the local server is the main server, caches that answer, and looks up the main
 * server's host, port and database URLs. isMainServer keeps a Boolean cache that is dropped
 * whenever the expiration file reports it has expired, and then rebuilds it through initialize.
 * Most calls that read main-server data first mark the current thread as a main thread through
 * MainThread. They save the previous flag and restore it in a finally block, so the caller's
 * thread state comes back unchanged even when the lookup throws.
 */
package com.sydalia.shared.util.main;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbUrlGroup;
import com.sydalia.infra.main.core.registry.MainRegistryDetails;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.shared.communication.AliasTranslator;
import com.sydalia.shared.communication.CommunicationForI3FP;
import com.sydalia.shared.communication.CommunicationRootFolder;
import com.sydalia.shared.communication.SiteConfigParms;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.QueryThreadData;
import com.sydalia.shared.util.time.ExpirationFile;

public class MainInformation {

	/**
	 * The cached answer below is only trusted until this file reports it has expired; clearCache
	 * hands the reset to this object.
	 */
	private static volatile ExpirationFile m_expiration = new ExpirationFile(CommunicationRootFolder.getFullPath("./infra/listener/etc/main_expires.txt"));
	/**
	 * Three states: null means not yet computed or just expired, while TRUE and FALSE are the last
	 * answer from initialize.
	 */
	private static volatile Boolean m_isMainMachine = null; 
	
	/**
	 * Synchronized so that only one thread can test expiry and recompute at a time. Other callers
	 * wait and then read the same cached value.
	 */
	public static synchronized boolean isMainServer() throws PssInternalException {
		if ( m_expiration.isExpired() ){
			m_isMainMachine = null;
		}
		if ( m_isMainMachine == null ){
			// Inside the I3FP process, queries made during initialize are flagged to go to the
			// main server. The flag is reset in finally so that later queries on this thread are
			// unaffected, even if initialize throws.
			if ( CommunicationForI3FP.inI3FP ){
				QueryThreadData.setSendToMain(true);
				try {
					initialize();
				} finally {
					QueryThreadData.setSendToMain(false);			
				}
			}
			else {
				initialize();
			}
		}
		return m_isMainMachine;
	}
	
	/**
	 * Clears the site config and alias caches so that the check reads fresh data. It then tests,
	 * in main-thread mode, whether the main infrastructure type is installed on the local database
	 * server found by port.
	 */
	private static void initialize() throws PssInternalException {
		SiteConfigParms.clearCache();
		AliasTranslator.clearCache();
		// The caller's main-thread flag is saved so that the finally block can put it back.
		boolean isMain = MainThread.isMainThread();
		try {
			MainThread.setMainThread(true);
			DbServer local = new SiteConfigParms().getLocalDbServerByPort();
			m_isMainMachine = RegisteredProductInfrastructure.TYPE_MAIN.isInstalled(local, false);
		} finally {
			MainThread.setMainThread(isMain);
		}
	}

	public static String getMainHost() throws PssInternalException {
		return MainRegistryDetails.getInstance().getMainHost();
	}
	
	public static int getMainPort() throws PssInternalException {
		return MainRegistryDetails.getInstance().getMainPort();
	}
	
	public static String getMainUrl() throws PssInternalException {
		boolean isMain = MainThread.isMainThread();
		try {
			MainThread.setMainThread(true);
			DbProxy dbProxy = RegisteredProductInfrastructure.TYPE_MAIN.getProxy();
			return dbProxy.getUrl();
		} finally {
			MainThread.setMainThread(isMain);
		}
	}
	
	/**
	 * Looks up the URL group with this id through the main proxy. When no group is found, the
	 * proxy's own URL is returned instead.
	 */
	public static String getMainUrl(String groupName) throws PssInternalException {
		boolean isMain = MainThread.isMainThread();
		try {
			MainThread.setMainThread(true);
			DbProxy dbProxy = RegisteredProductInfrastructure.TYPE_MAIN.getProxy();
			DbUrlGroup dbUrlGroup = DbUrlGroup.loadById(dbProxy, groupName, false);
			
			if (dbUrlGroup == null) {
				return dbProxy.getUrl();
			} else {
				return dbUrlGroup.getUrl();
			}
		} finally {
			MainThread.setMainThread(isMain);
		}
	}
	
	/**
	 * Sets the flag to the isMainServer result, so on a non-main server this clears a flag that
	 * was set earlier.
	 */
	public static void setMainThreadIfRequired() throws PssInternalException {
		MainThread.setMainThread(isMainServer());
	}
	
	public static void setMainThread(boolean isMain) throws PssInternalException {
		MainThread.setMainThread(isMain);
	}
	
	public static final void clearCache() throws PssInternalException{
		m_expiration.clearCache();
	}
	
	/**
	 * Returns quietly on the main server and throws InfraException everywhere else.
	 */
	public static void verifyMainServer() throws PssInternalException{
		if (isMainServer()){
			return;
		}
		throw new InfraException(null, "this must be invoked on the main Precise FocalPoint server");
	}
	
}
