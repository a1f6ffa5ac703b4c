/*
 * Removes duplicate live role-permission rows, judged on the four key columns, and leaves one live
 * row per key. doWork streams the rows sorted on those columns and keeps the row before the
 * current one. checkForDelete uses isEqual to compare each row with that previous row, and calls
 * deleteRow for each repeat. The whole task runs only on the main thread.
 */
package com.sydalia.infra.upgrade.v87Tov90.tasks.implementors.infradb;

import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.upgrade.v87Tov90.tasks.UpgradeTask;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.I3DbFreeQuery;
import com.sydalia.shared.util.string.EnhancedString;

import java.util.HashMap;

public class InfraDeleteDuplicateRolesPermissions extends UpgradeTask {
	@Override
	protected void doWork() throws PssInternalException {
		// On any other thread the task returns at once and the table is left as it is.
		if (!MainThread.isMainThread()) {
			return;
		}
		// Sorting on all four columns puts identical key tuples next to each other, so comparing
		// with the previous row alone finds every duplicate.
		String sql = "select INRP_INRO_ID, INRP_INPE_ID, INRP_INOP_ID, INRP_RESOURCE_CONTEXT from PS_INRP_ROLES_PERMISSIONS where INRP_DELETED = 'F' order by 1,2,3,4 ";
		// This starts as null, so checkForDelete skips the first row.
		HashMap<String, String> previousRow = null;
		I3DbFreeQuery query = new I3DbFreeQuery(sql);
		HashMap<String, String> currentRow;
		try {
			while ((currentRow = query.getNext()) != null) {
				checkForDelete(previousRow, currentRow);
				// Advancing even after a delete means three identical rows trigger deleteRow
				// twice, and one row still remains at the end.
				previousRow = currentRow;
			}
		} finally {
			// The query is released in finally, so it is freed even if a delete throws.
			query.free();
		}
	}

	private void checkForDelete(HashMap<String, String> previousRow, HashMap<String, String> currentRow) throws PssInternalException {
		if (previousRow == null) {
			return;
		}
		if (!isEqual(previousRow, currentRow)) {
			return;
		}
		deleteRow(currentRow);
	}

	private void deleteRow(HashMap<String, String> currentRow) throws PssInternalException {
		// The delete does not filter on INRP_DELETED, so it also removes soft-deleted rows that
		// have the same key.
		String sql = "delete from PS_INRP_ROLES_PERMISSIONS "
				+ " where INRP_INRO_ID = " + currentRow.get("INRP_INRO_ID")
				+ " and INRP_INPE_ID = " + currentRow.get("INRP_INPE_ID")
				+ " and INRP_INOP_ID = " + currentRow.get("INRP_INOP_ID")
				+ " and INRP_RESOURCE_CONTEXT = '" + currentRow.get("INRP_RESOURCE_CONTEXT") + "'";
		new I3DbFreeQuery(sql).free();
		// A single live row goes back in, with both timestamps set by nowgmt().
		sql = "insert into PS_INRP_ROLES_PERMISSIONS "
				+ "(INRP_INRO_ID, INRP_INPE_ID, INRP_INOP_ID, INRP_RESOURCE_CONTEXT, INRP_CREATE_TIME, INRP_UPDATE_TIME, INRP_DELETED) values ("
				+ currentRow.get("INRP_INRO_ID")
				+ " , " + currentRow.get("INRP_INPE_ID") + " , " + currentRow.get("INRP_INOP_ID")
				+ " , '" + currentRow.get("INRP_RESOURCE_CONTEXT") + "', " + "nowgmt(), nowgmt(), 'F')";
		new I3DbFreeQuery(sql).free();
	}

	private boolean isEqual(HashMap<String, String> previousRow, HashMap<String, String> currentRow) throws PssInternalException {
		// Only the keys of previousRow are compared, and the loop stops at the first column that
		// differs.
		for (String key : previousRow.keySet()) {
			String value1 = previousRow.get(key);
			String value2 = currentRow.get(key);
			if (!new EnhancedString(value1).equalsIgnoreNull(value2)) {
				return false;
			}
		}
		return true;
	}
}
