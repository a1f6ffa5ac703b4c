/*
 * Runs the sync of one table, taken from a sync XML file: it finds the child whose dst element has
 * the given table_name, optionally forces sync_type="full", and runs a TableSync on it. sync()
 * builds the per-proxy main file path and runs either on a new thread or inline; only inline runs
 * report the stored failure, as an InfraException unless errors are suppressed. After a successful
 * local sync it can send a sync-single-table request to the proxy. runTableSyncFromProxyToPw syncs
 * the same way from the fixed IN_PW file.
 */
package com.sydalia.shared.sync.core;

import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.sync.Config.TableConfig;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.xml.XMLUtility;
import com.sydalia.shared.util.xml.XmlBuilder;

import java.io.File;

import org.jdom.Element;

/**
 * SyncSingle table syncs a single table, once it syncs
 * to proxy it can request the proxy to sync it onto the PW
 */
public class SyncSingleTable implements Runnable
{
    public static final String INFRA_TO_PW = "1000_IN_PW_SYNC_DIFF.xml";

    private String m_tableName;
    private int m_proxyId;
    private boolean m_suppressError;
    private boolean m_waitToComplete;
    private boolean m_fullSync;
    private boolean m_syncToPw;
    private String m_filePath;
    /**
     * Set by run() on any failure; only sync() in inline mode reads it.
     */
    private Throwable m_exception;
    
    public SyncSingleTable(String tableName,int proxyId,boolean suppressError,boolean waitToComplete,boolean fullSync,boolean syncToPw)
    {
        m_suppressError = suppressError;
        m_waitToComplete = waitToComplete;
        m_fullSync = fullSync;
        m_syncToPw = syncToPw;
        m_tableName = tableName;
        m_proxyId=proxyId;
    }

    public void sync() throws PssInternalException
    {
        // For example, proxy 7 gives FILES_ETC_PATH + "100_7_MAIN_IN_SYNC_DIFF.xml". run() needs
        // this path, so sync() sets it first.
        m_filePath = SyncFilesHandler.FILES_ETC_PATH + "100_" + m_proxyId + "_" + SyncRunner.MAIN + "_IN_SYNC_DIFF.xml";
        if(!m_waitToComplete)
        {
            new Thread(this).start();
            return;
        }
        run();
        if(m_suppressError || m_exception == null)
            return;
        throw new InfraException(m_exception,"Unable to run sync for table: " + m_tableName);
    }

    @Override
    public void run()
    {
        try
        {
            MainThread.setMainThread(true);
            syncOnlyOneTable(m_filePath,m_tableName,m_fullSync);
            // Reached only if the local sync did not throw.
            if(m_syncToPw)
                sendRequestSyncProxyToPw();
        }
        catch (Throwable t)
        {
            m_exception=t;
        }
    }

    public static void syncOnlyOneTable(String filePath,String tableName,boolean fullSync) throws PssInternalException
    {
        Element e = getTableSyncElement(filePath,tableName);
        // Overrides the attribute on the parsed element before TableConfig reads it.
        if(fullSync)//force a full sync of the table
            e.setAttribute("sync_type","full");
        TableConfig tc = new TableConfig(e);
        TableSync ts = new TableSync(tc,null,true);
        if(!ts.run(false))
            throw new InfraException(null,"sync for file " + filePath + " tavle " + tableName + " failed, see sync logs");
    }

    private void sendRequestSyncProxyToPw() throws PssInternalException
    {
        // The payload is a root element with table-name and full-sync ("true" or "false"), sent as
        // sync-single-table to in-sync-handler at "/proxy/<id>".
        Element data = new Element("root");
        data.addContent(new Element("table-name").setText(m_tableName));
        data.addContent(new Element("full-sync").setText(Boolean.toString(m_fullSync)));
        Requestor r = new Requestor("in-sync-handler","/proxy/"+m_proxyId);
        r.addRequest("sync-single-table",data);
        r.sendRequests();
    }

    private static Element getTableSyncElement(String filePath,String tableName) throws PssInternalException
    {
        XmlBuilder b = new XmlBuilder(filePath);
        Element tables = b.getRoot();
        // Returns the first child whose dst table_name matches; each child needs a dst element
        // with that attribute.
        for(Element e : XMLUtility.getChildren(tables))
        {
            Element dst = e.getChild("dst");
            if(dst.getAttributeValue("table_name").equals(tableName))
                return e;
        }
        throw new PssInternalException("Table " + tableName + " not found on sync file " + filePath);
    }

    public static void runTableSyncFromProxyToPw(String tableName,boolean fullSync) throws PssInternalException
    {
        // Resolves to SYNC_PATH, the separator, then "1000_IN_PW_SYNC_DIFF.xml".
        String filePath = SyncRunner.SYNC_PATH + File.separator + INFRA_TO_PW;
        syncOnlyOneTable(filePath,tableName,fullSync);
    }
}
