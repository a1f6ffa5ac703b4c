/*
 * Runs the whole list of infrastructure database upgrade steps twice, first with the MainThread
 * flag set and then with it cleared. Each pass ends by extracting the rebuild script from the
 * distribution zip. Each step is a separate task object created and invoked in a fixed order:
 * table drops, new tables, column additions, then alterations, data fixes, indexes and cleanups.
 * The proxy-upgrade flag is read only when choosing the folder the zip comes from. A static helper
 * lets steps test whether any row matches a condition.
 */
package com.sydalia.infra.upgrade.v87Tov90.tasks.implementors.infradb;

import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.infra.upgrade.v87Tov90.tasks.UpgradeTask;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.I3DbFreeQuery;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.zip.EnhancedZipFile;

public class HandleInfraDb extends UpgradeTask {

	private boolean m_isProxyUpgrade;
	
	public HandleInfraDb(boolean isProxyUpgrade){
		m_isProxyUpgrade = isProxyUpgrade;

	}
	
	@Override
	protected void doWork() throws PssInternalException {
		// Both passes run regardless of the proxy flag, and the flag is left cleared after the
		// second one.
		MainThread.setMainThread(true);
		infraDbUpdate();
		MainThread.setMainThread(false);
		infraDbUpdate();

	}

	private void infraDbUpdate() throws PssInternalException {
		new InfraDbHandle881Version().invoke();
		new InfraDbDropTablePatches().invoke();
		new InfraDbDropTableStagingAgents().invoke();
		new InfraDbDropTableVersionBundle().invoke();
		new InfraDbDropTableProductTechnology().invoke();
		new InfraDbCreateNewTableUpdateItem().invoke();
		new InfraDbCreateNewTableLimitViolation().invoke();
		new InfraDbCreateNewTableClusterServer().invoke();
		new InfraDbCreateNewTableUpdate().invoke();
		new InfraDbCreateNewTableUpdateRequired().invoke();
		new InfraDbCreateNewTableEnvsConnection().invoke();
		new InfraDbAddTableColumnDowntimeRules().invoke();
		new InfraDbAddTableColumnSlaDefs().invoke();
		new InfraDbAddTableColumnGroupRules().invoke();
		new InfraDbAddTableColumnInstallations().invoke();
		new InfraDbAddTableColumnInstances().invoke();
		new InfraDbAddTableColumnServers().invoke();
		new InfraDbAddTableColumnCluster().invoke();

		new InfraDbAlterTables().invoke();
		new InfraDbAddUpdateRoles().invoke(); 
		new InfraDbAddVirtualizationCodes().invoke(); 
		
		new InfraDbRemoveInsightJ2ee().invoke();
		new InfraDbAddIndexes().invoke();
		new InfraDbCreateDefaultClusters().invoke();
		new InfraDbUpdateClusterAppTiers().invoke();
		new InfraDbUpdateJ2eeVendor().invoke();
		
		new InfraDbInsertJ2eeInsightAddOn().invoke();
		
		new InfraDbInsertJ2eeInsightConnections().invoke();
		new InfraDbDeleteJ2eeSLAs().invoke();
		new InfraDbDeleteCompletedActionItems().invoke();		
		
		new InfraDeleteDuplicateRolesPermissions().invoke();		
		extractRebuildDB();
	}

	private void extractRebuildDB() throws PssInternalException {
		String filePath = "./products/i3fp/db/scripts/rebuild_db.script";
		// The literal starts with "./", so the path becomes
		// "products/i3fp/db/scripts/rebuild_db.script". That relative form is used both to create
		// the target folders and as the name passed to extractFile.
		if(filePath.startsWith("./") || filePath.startsWith(".\\")){
			filePath = filePath.substring(2);
		}
		new EnhancedFile(filePath).createFoldersForFile();
		String folder = "distribution";
		// A proxy upgrade reads the zip from the relative "distribution" folder; otherwise it
		// comes from the installer folder under the distribution-source-location setup setting.
		if(!m_isProxyUpgrade){
			folder = SetupRegistrySettings.getInstance().getSetting("distribution-source-location") + "/installer";
		}
		EnhancedZipFile zip = new EnhancedZipFile(folder + "/psin_i3fp_ALL.zip");
		zip.extractFile(filePath, null);
	}

	public static boolean isRowExists(String table, String condition) throws PssInternalException{
		// Table and condition are inserted into the SQL text as given, so condition must be a
		// complete predicate. The result is true as soon as one row comes back, and the query is
		// freed on every path.
		String sql = "select '1' as FOUND from " + table + " where " + condition;
		I3DbFreeQuery query = new I3DbFreeQuery(sql);
		try{
			if (query.getNext() != null){
				return true;
			}
			return false;
		}finally{
			query.free();
		}
	
	}
}
