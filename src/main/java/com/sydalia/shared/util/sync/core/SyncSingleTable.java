/*
 * Syncs a single table from an XML diff file into the local data, and can then ask the proxy to
 * sync the same table toward PW. sync() builds the per-proxy file path and then runs the work
 * either on a new thread or inline. run() stores any failure in m_exception, and only the inline
 * path reads that field back. When errors are not suppressed, that path rethrows the failure as an
 * InfraException. The static helpers find the table's entry in a given file, so the proxy-to-PW
 * path can reuse the same logic with a different file.
 */
package com.sydalia.shared.util.sync.core;

import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.sync.Config.TableConfig;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.File;
import java.util.Iterator;

import org.jdom.Element;

public class SyncSingleTable implements Runnable
{
	public static final String INFRA_TO_PW = "1000_IN_PW_SYNC_DIFF.xml";
	
	private String m_tableName;

	private int m_proxyId;
	private boolean m_suppressError;
	private boolean m_waitToComplete;
	private boolean m_fullSync;
	
	private String m_filePath;

	private boolean m_syncToPw;
	
	/**
	 * Set only by run() when the table sync or the PW request fails; sync() reads it only when
	 * waiting, so a failure in an async run is kept here alone.
	 */
	private Throwable m_exception;

	public SyncSingleTable(String tableName, int proxyId, boolean suppressError, boolean waitToComplete, boolean fullSync, boolean syncToPw)
	{
		m_suppressError = suppressError;
		m_waitToComplete = waitToComplete;
		m_fullSync = fullSync;
		m_syncToPw = syncToPw;
		
		m_tableName = tableName;
		m_proxyId = proxyId;
	}

	public void sync() throws PssInternalException
	{
		// Must be set before run(), which reads m_filePath; for proxy 7 this is FILES_ETC_PATH +
		// "100_7_MAIN_IN_SYNC_DIFF.xml".
		m_filePath = SyncFilesHandler.FILES_ETC_PATH + "100_" + m_proxyId + "_" + "MAIN_IN_SYNC_DIFF.xml";

		if(m_waitToComplete == false)//execute using async thread 
		{
			// The new thread calls run(), and sync() returns at once without reporting any error.
			Thread t = new Thread(this);
			t.start();
			return;
		}

		//execute sync for current thread
		run();

		if(m_suppressError == true)
		{
			return;//nothing to do (ignore error)
		}

		if(m_exception == null)
		{
			return;//success
		}
		
		throw new InfraException(m_exception, "Unable to run sync for table: " + m_tableName);
	}


	@Override
	public void run()//execute sync
	{
		try
		{
			MainThread.setMainThread(true);

			//sync data
			syncOnlyOneTable(m_filePath, m_tableName, m_fullSync);
			
			// Reached only if the local table sync did not throw, so a failed table sync never
			// sends the PW request.
			if(m_syncToPw == true)
			{
				sendRequestSyncProxyToPw();
			}
		}
		catch(Throwable e)
		{			
			// Catching Throwable stores even Errors, so a caller learns of them only through
			// sync().
			m_exception = e;
		}
	}


	//sync table from file
	public static void syncOnlyOneTable(String filePath, String tableName, boolean fullSync) throws PssInternalException
	{
		Element table = getTableSyncElement(filePath, tableName);

		if(fullSync == true) // override sync type by full
		{
			// Overrides whatever sync_type the file's entry declares, before TableConfig reads the
			// element.
			table.setAttribute("sync_type", "full");
		}
		
		TableConfig tc = new TableConfig(table);
		TableSync ts = new TableSync(tc, null, true);

		// A false result, rather than an exception, is turned here into an InfraException with no
		// cause.
		boolean res = ts.run(false);

		if (!res)
		{
			throw new InfraException(null, "sync for file " + filePath + " tavle " + tableName + " failed, see sync logs");
		}
	}

	//request sync of the table from proxy to PW
	@SuppressWarnings("unchecked")
	private void sendRequestSyncProxyToPw() throws PssInternalException
	{
		Element data = new Element("root");
		data.addContent(new Element("table-name").setText(m_tableName));
		data.addContent(new Element("full-sync").setText(Boolean.toString(m_fullSync)));

		// The request is addressed to the proxy by alias, for example "/proxy/7".
		String alias = "/proxy/" + m_proxyId;

		Requestor requestor = new Requestor("in-sync-handler", alias);
		requestor.addRequest("sync-single-table", data);

		requestor.sendRequests();
	}

	//helper function
	@SuppressWarnings("unchecked")
	private static Element getTableSyncElement(String filePath, String tableName) throws PssInternalException
	{
		XmlBuilder build = new XmlBuilder(filePath);
		Element tables = build.getRoot();

		// Scans the root's children in order, and the first entry whose dst child has a matching
		// table_name wins, so later duplicates are ignored.
		Iterator iterator = XmlUtility.getChildren(tables).iterator();
		while(iterator.hasNext())
		{
			Element table = (Element) iterator.next();
			Element dst = table.getChild("dst");
			if(dst.getAttributeValue("table_name").equals(tableName) == true)
			{
				return table;
			}
		}

		// Reached only when no entry matches, including when the file has no table entries.
		throw new PssInternalException("Table " + tableName + " not found on sync file " + filePath);
	}
	
	//run sync single table from proxy to PW
	public static void runTableSyncFromProxyToPw(String tableName, boolean fullSync) throws PssInternalException
	{
		// Uses the fixed INFRA_TO_PW file under SyncRunner.SYNC_PATH instead of a per-proxy file.
		String filePath = SyncRunner.SYNC_PATH + File.separator + INFRA_TO_PW;

		syncOnlyOneTable(filePath, tableName, fullSync);
	}
}
