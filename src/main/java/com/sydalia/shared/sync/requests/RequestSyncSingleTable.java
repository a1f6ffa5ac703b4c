/*
 * Reads a mandatory table name and full-sync flag from the request and runs a sync of that one
 * table from the proxy through SyncSingleTable, returning no stream and leaving the response
 * empty.
 */
package com.sydalia.shared.sync.requests;

import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.sync.core.SyncSingleTable;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.xml.XMLUtility;

import java.io.InputStream;

import org.jdom.Element;

/**
 * A request used to sync table with or without full sync.
 * 
 * @aliases syncTable
 */
public class RequestSyncSingleTable implements InterfaceRequestXml
{
	public static final String REQUEST_CODE = "sync-single-table";
	
	public static final String TABLE = "table-name";
	public static final String FULL_SYNC = "full-sync";
	
	public InputStream getReturnedStream() throws Exception
	{
		return null;
	}

	public void doWork(Element request, Element response) throws Throwable
	{
		String tableName = XMLUtility.getChildTextMandatory(request, TABLE);
		boolean fullSync = XMLUtility.getChildTextMandatoryAsBoolean(request, FULL_SYNC);
    	
        // Called before the table sync so that this thread is not marked as the main thread while
        // that sync runs.
        MainThread.setMainThread(false);

        SyncSingleTable.runTableSyncFromProxyToPw(tableName, fullSync);
	}

}
