/*
 * Reworks role and permission data in place. doWork adds an INSTALL operation, folds permission
 * 103 into permission 102 and renames three built-in roles through runDbCommand.
 * fixEnvironmentsNames then picks unique dot-free names for environments whose names contain a
 * dot, applies them with updateEnvironmentsNames and records an action item listing the renames.
 * Finally, updatePermissionsProxy rebuilds each wildcard-prefixed resource context from the
 * resource it parses to.
 */
package com.sydalia.infra.upgrade.v87Tov90.tasks.implementors.infradb;

import com.sydalia.infra.actionitem.core.ActionItem;
import com.sydalia.infra.actionitem.core.ActionItemOrigin;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.upgrade.v87Tov90.tasks.UpgradeTask;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.I3DbFreeQuery;
import com.sydalia.shared.util.roles.core.permissions.PermissionResourceContext;
import com.sydalia.shared.util.roles.core.resources.Resource;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.ui.UiMessage;

import java.util.HashMap;
import java.util.HashSet;

public class InfraDbAddUpdateRoles extends UpgradeTask {

	@Override
	protected void doWork() throws PssInternalException {
		// install
		if (!HandleInfraDb.isRowExists("PS_INOP_OPERATIONS","INOP_ID = 153")) {
			// The existence check keeps a rerun from inserting operation 153 twice, and the
			// operation is in place before rows are remapped to it below.
			runDbCommand("INSERT INTO PS_INOP_OPERATIONS VALUES(153,'INSTALL',now(),now(),'F')");
		}
		// Removing permission 103 with operation 150 from role 200
		runDbCommand("DELETE FROM PS_INRP_ROLES_PERMISSIONS WHERE INRP_INRO_ID = 200 AND INRP_INPE_ID  = 103 AND INRP_INOP_ID = 150");
		// This must run before permission 103 rows are moved to 102, because after the move the
		// rows using operation 151 can no longer be told apart as former permission 103 rows.
		runDbCommand("UPDATE PS_INRP_ROLES_PERMISSIONS SET INRP_INOP_ID = 153 WHERE INRP_INPE_ID=103 AND INRP_INOP_ID = 151");
		// Moving the remaining permission 103 entries to permission 102
		runDbCommand("UPDATE PS_INRP_ROLES_PERMISSIONS SET INRP_INPE_ID=102 WHERE INRP_INPE_ID=103");
		// Removing permission 103
		runDbCommand("DELETE FROM PS_INPE_PERMISSIONS WHERE INPE_ID = 103");

		// rename roles
		runDbCommand("UPDATE PS_INRO_ROLES SET INRO_NAME='Precise Manager'WHERE INRO_NAME='i3 Manager'");
		runDbCommand("UPDATE PS_INRO_ROLES SET INRO_NAME='Precise Monitor'WHERE INRO_NAME='i3 Monitor'");
		runDbCommand("UPDATE PS_INRO_ROLES SET INRO_NAME='Precise Viewer'WHERE INRO_NAME='i3 Viewer'");
		
		fixEnvironmentsNames();
		updatePermissionsProxy();
	}
	
	
	private void fixEnvironmentsNames() throws PssInternalException {
		I3DbFreeQuery environmentsNamesQuery = new I3DbFreeQuery(
				"select distinct INEN_NAME, INEN_INPX_ID from PS_INEN_ENVIRONMENT where INEN_DELETED='F'");
		Parameters parameters = null;
		HashSet<String> allEnvironments = new HashSet<String>();
		HashSet<String> renamedEnvironmentsNames = new HashSet<String>();
		HashMap<String, String> environmentsProxies = new HashMap<String, String>(); 
		// Every non-deleted name goes into allEnvironments for clash checks, but only names that
		// fail isValidUpgradedEnvironmentName are queued for renaming, along with their proxy id.
		while ((parameters = environmentsNamesQuery.getNextRow()) != null) {
			String environmentName = parameters.getParameterValue("INEN_NAME", true); 
			String proxyId = parameters.getParameterValue("INEN_INPX_ID", true);
			allEnvironments.add(environmentName);
			if (!isValidUpgradedEnvironmentName(environmentName)) {
				environmentsProxies.put(environmentName, proxyId);
				renamedEnvironmentsNames.add(environmentName);
			}
				
		}
		HashMap<String, String> renamedEnvironments = new HashMap<String, String>();
		
		for (String environmentName : renamedEnvironmentsNames) {
			String newEnvironmentName = new EnhancedString(environmentName).replaceAll(".", "_");
			int index = 1;
			String newEnvironmentNameWithIndex = newEnvironmentName;
			// Appends _1, _2 and so on until the candidate matches neither an existing name nor a
			// name already chosen in this loop. For example, if prod_a exists and prod_a_1 was
			// just assigned, the result is prod_a_2.
			while (allEnvironments.contains(newEnvironmentNameWithIndex) || renamedEnvironments.containsValue(newEnvironmentNameWithIndex)) {
				newEnvironmentNameWithIndex = newEnvironmentName + "_" + index;
				++index;
			}
			renamedEnvironments.put(environmentName, newEnvironmentNameWithIndex);
		}
		
		updateEnvironmentsNames(renamedEnvironments, environmentsProxies);
		
		// An action item is added only when at least one environment was renamed; it carries the
		// rename list as the environments-names parameter.
		if (renamedEnvironments.size() > 0) {
			UiMessage message = new UiMessage(17756);
			message.setParameter("environments-names", getNamesForActionItem(renamedEnvironments));
			ActionItem item = new ActionItem(RegisteredProductInfrastructure.TYPE_FOCAL.getInstalledDbInstallationAnywhereInDb(),
					null, ActionItemOrigin.UPDATE, "BU_I3_800_500", message, null);
			item.add();
			System.out.println("Environment rename action item added.");
		}
	}
	
	/**
	 * Builds one line per rename, in the form 'old' renamed to 'new' followed by a newline. The
	 * order follows HashMap iteration, and an empty map gives an empty string.
	 */
	private String getNamesForActionItem(HashMap<String, String> renamedEnvironments){
		String environments = "";
		for (String oldName : renamedEnvironments.keySet()) {
			environments += "'" + oldName + "' renamed to '" + renamedEnvironments.get(oldName) + "' \n";
		}
		return environments;
	}
	
	private void updateEnvironmentsNames(HashMap<String, String> renamedEnvironments, HashMap<String, String> environmentsProxies) throws PssInternalException {
		for (String environmentName : renamedEnvironments.keySet()){
			String newName = renamedEnvironments.get(environmentName);
			// The match is on the old name alone, so rows with that name on any proxy are renamed.
			runDbCommand("update PS_INEN_ENVIRONMENT set INEN_NAME = '" + escapeSql(newName) + "' where INEN_NAME = '" + escapeSql(environmentName) + "'");
			String proxyId = environmentsProxies.get(environmentName);
			// Every context containing .oldName. is overwritten as proxyId.*.newName.*.*; for
			// example, proxy 5 and new name a_b give 5.*.a_b.*.*.
			runDbCommand("update PS_INRP_ROLES_PERMISSIONS set INRP_RESOURCE_CONTEXT = '" + escapeSql(proxyId) + ".*." + escapeSql(newName) +
					".*.*' where INRP_RESOURCE_CONTEXT like '%." + escapeSql(environmentName) + ".%'");
		}
	}
	
	/**
	 * Returns true when the name has no dot, the empty string included; a null name throws
	 * NullPointerException.
	 */
	public static boolean isValidUpgradedEnvironmentName(String environmentName){
		return environmentName.indexOf(".") == -1;
	}
	
	private void updatePermissionsProxy() throws PssInternalException {
		// Picks distinct non-deleted contexts that begin with *.*. or *.-., leaving out the
		// all-wildcard context *.*.*.*.*.
		I3DbFreeQuery contexts = new I3DbFreeQuery("select distinct INRP_RESOURCE_CONTEXT from PS_INRP_ROLES_PERMISSIONS where " +
				"INRP_DELETED='F' and INRP_RESOURCE_CONTEXT != '*.*.*.*.*' " +
				"and (INRP_RESOURCE_CONTEXT like '*.*.%' or INRP_RESOURCE_CONTEXT " +
				"like '*.-.%')");
		Parameters parameters = null;
		while ((parameters = contexts.getNextRow()) != null) {
			String contextString = parameters.getParameterValue("INRP_RESOURCE_CONTEXT", true);
			PermissionResourceContext context = new PermissionResourceContext(contextString);
			Resource<?> resource = context.getResource();
			
			// The full key is re-derived from the parsed resource and written to every row holding
			// exactly the old context string.
			String updatedContext = PermissionResourceContext.buildFullContextForResource(resource).getKey();
			runDbCommand("UPDATE PS_INRP_ROLES_PERMISSIONS SET INRP_RESOURCE_CONTEXT='"+escapeSql(updatedContext)+"'"
					+ "WHERE INRP_RESOURCE_CONTEXT='"+escapeSql(contextString)+"'");
			}
	}	

	// Doubles single quotes so the value can be embedded in an SQL string literal
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}
}
