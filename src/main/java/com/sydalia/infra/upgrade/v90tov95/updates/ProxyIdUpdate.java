/*
 * Moves everything tied to one proxy id over to another id. updateSchema rewrites the proxy id
 * column in a fixed list of tables, updateRegistrySpecific moves the proxy's registry folder, and
 * updateSyncFile swaps the sync file and starts a local sync. The three public methods are
 * independent; the caller decides which to run and in what order.
 */
package com.sydalia.infra.upgrade.v90tov95.updates;

import com.sydalia.shared.util.dbms.I3DbFreeQuery;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.LocalFilesUtility;
import com.sydalia.shared.sync.core.SyncFilesHandler;
import com.sydalia.shared.sync.core.SyncRunner;

import java.io.File;

public class ProxyIdUpdate
{

    private int m_oldProxyId;
    private int m_newProxyId;
    /**
     * Relative path with the proxy id appended directly, so id 7 gives
     * ".../registry_proxies//proxy7".
     */
    private static final String PROXY_SPECIFIC_PATH_PREFIX = "products//i3fp//main//registry_proxies//proxy";

    public ProxyIdUpdate(int oldProxyId,int newProxyId) throws PssInternalException
    {
        m_oldProxyId = oldProxyId;
        m_newProxyId = newProxyId;
    }

    public void updateSchema() throws PssInternalException
    {
    	// The proxy table's own id column comes first, then each table's column that refers to the
    	// proxy; each update runs as its own query.
    	updateTable("MN_INPX_PROXY","INPX_ID");
		updateTable("MN_INEN_ENVIRONMENT","INEN_INPX_ID");
		updateTable("MN_INSM_SERVER_MACHINE","INSM_INPX_ID");
		updateTable("MN_INGD_GROUPS_DEFS","INGD_INPX_ID");
		updateTable("MN_INAD_SLA_DEFS","INAD_INPX_ID");
		updateTable("MN_INLD_LOCATION_DEFS","INLD_INPX_ID");
		updateTable("MN_INTI_TRANSLATED_ID","INTI_INPX_ID");
		updateTable("MN_INCL_CLUSTER","INCL_INPX_ID");
		updateTable("MN_INDP_DASHBOARD_PROCESSES","INDP_INPX_ID");
		updateTable("MN_INDI_DASHBOARD_IGNORE","INDI_INPX_ID");
		updateTable("MN_INCE_INSTANCE","INCE_INPX_ID");
		updateTable("MN_INII_INSTANCE_APPTIER","INII_INPX_ID");
		updateTable("MN_INIC_INST_CONNECTION","INIC_INPX_ID");
		updateTable("MN_INAC_APP_TIERS_CONNECTION","INAC_INPX_ID");
		updateTable("MN_INAP_APP_TIER","INAP_INPX_ID");
		updateTable("MN_INLL_INSTALLATION","INLL_INPX_ID");
		updateTable("MN_INID_INSTANCE_DEPENDENCY","INID_INPX_ID");

    }
    
    private void updateTable(String tableName,String columnName) throws PssInternalException
    {
    	String sql;
    	
    	// update
        sql = "update "+tableName+"\n";
		// Both ids are concatenated as integers, so old 3 and new 5 give "update T set C=5 where
		// C=3".
		sql += "set "+columnName+"="+m_newProxyId+"\n";
		sql += "where "+columnName+"="+m_oldProxyId;
		(new I3DbFreeQuery(sql)).free();
    }

    public void updateRegistrySpecific() throws PssInternalException
    {
    	// Returns without change when the old proxy folder does not exist relative to the working
    	// directory.
    	if(!(new File(PROXY_SPECIFIC_PATH_PREFIX+m_oldProxyId).exists()))
    	{
    		return;
    	}
        (new LocalFilesUtility()).copyFileRecursive(PROXY_SPECIFIC_PATH_PREFIX+m_oldProxyId, PROXY_SPECIFIC_PATH_PREFIX+m_newProxyId, true, false);
        (new LocalFilesUtility()).deleteFileRecursive(PROXY_SPECIFIC_PATH_PREFIX+m_oldProxyId);
    }

    public void updateSyncFile() throws PssInternalException
    {
        // The old proxy's sync file is deleted before the new proxy's file is added and a local
        // sync is started.
        String oldFile = SyncFilesHandler.getProxyFile(m_oldProxyId);
        (new File(oldFile)).delete();
        SyncFilesHandler.addProxyFile(m_newProxyId,null);
        SyncRunner syncRunner = new SyncRunner(true, true, true, true);
        syncRunner.startLocalSync();
    }
}
