/*
 * Permanently removes soft-deleted rows from each infrastructure table in a fixed order, purges
 * action items, and then resyncs every proxy. The driver reaches clean through doWorkOnMainJvm, so
 * the work runs in the main JVM. Other code can call the static clean directly. The calls are made
 * one after another with no catch. An exception from any table therefore stops the rest of the
 * purges and skips the final sync.
 */
package com.sydalia.infra.cli.drivers.general;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.db.DbActionItem;
import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbApptiersConnection;
import com.sydalia.infra.db.DbCluster;
import com.sydalia.infra.db.DbDowntimeCalendar;
import com.sydalia.infra.db.DbDowntimeRule;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbEnvironmentsConnection;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstallationType;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceAppTier;
import com.sydalia.infra.db.DbInstanceDependency;
import com.sydalia.infra.db.DbInstanceInstallation;
import com.sydalia.infra.db.DbLicense;
import com.sydalia.infra.db.DbPermissionOperation;
import com.sydalia.infra.db.DbPermissionType;
import com.sydalia.infra.db.DbProductAddOn;
import com.sydalia.infra.db.DbProductInstallationType;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbProxyTranslatedId;
import com.sydalia.infra.db.DbRole;
import com.sydalia.infra.db.DbRolePermission;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbTechnology;
import com.sydalia.infra.db.DbUpdate;
import com.sydalia.infra.db.DbUpdateRequired;
import com.sydalia.infra.db.DbUrlGroup;
import com.sydalia.infra.db.DbUser;
import com.sydalia.infra.db.DbUserRole;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.sync.SyncProxy;

public class DriverCleanInfraDb extends DriverRunThroughMainLocally { 

	@Override
	protected void doWorkOnMainJvm() throws PssInternalException {
		clean();
	}

	/**
	 * The purge and the resync, in the main JVM.
	 */
	public static void clean() throws PssInternalException {
		// Proxy and server rows are purged first, and the user, role and permission rows near the
		// end. Changing this order changes which tables are already purged when a later
		// cleanDeleted runs.
		DbProxy.cleanDeleted();
		DbServer.cleanDeleted();
		DbLicense.cleanDeleted();
		DbTechnology.cleanDeleted();
		DbInstallationType.cleanDeleted();
		DbProductInstallationType.cleanDeleted();
		DbEnvironment.cleanDeleted();
		DbEnvironmentsConnection.cleanDeleted();
		DbAppTier.cleanDeleted();
		DbCluster.cleanDeleted();
		DbInstance.cleanDeleted();
		DbInstanceAppTier.cleanDeleted();
		DbInstallation.cleanDeleted();
		DbProductAddOn.cleanDeleted();
		DbApptiersConnection.cleanDeleted();
		DbInstanceDependency.cleanDeleted();
		DbDowntimeRule.cleanDeleted();
		DbDowntimeCalendar.cleanDeleted();
		DbUpdate.cleanDeleted();
		DbUpdateRequired.cleanDeleted();
		DbPermissionType.cleanDeleted();
		DbPermissionOperation.cleanDeleted();
		DbUser.cleanDeleted();
		DbRole.cleanDeleted();
		DbRolePermission.cleanDeleted();
		DbUserRole.cleanDeleted();
		DbProxyTranslatedId.cleanDeleted();
		DbInstanceInstallation.cleanDeleted();
		DbUrlGroup.cleanDeleted();
		
		// Deleted action-item rows are removed from the database first. After that, invokePurge
		// runs the purge on each item returned by getAllItems.
		DbActionItem.cleanDeleted();
		ActionItems.getAllItems().invokePurge();
		
		// Make sure that all the physical registry servers are synchronized.
		SyncProxy.syncToAllProxies(true, true, true);
	}
}
