/*
 * Handles a product and installation pair that is recorded once for each instance on a server.
 * Per-instance add and remove overloads sit beside the inherited whole-server ones. Each runs a
 * subclass registry hook and then an instance-level DB step. Both DB steps first load the
 * server-wide installation record as mandatory, including unmonitored ones, and then attach the
 * instance link to it or detach it.
 */
package com.sydalia.infra.setup.core.components.types;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceInstallation;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Handles an installation of an agent on multiple instances of the same product, where the agent is
 * registered separately for each instance.
 */
public abstract class ComponentInstallationTypeCollector extends ComponentInstallationType {
	
	public abstract void registryRemovePerInstance(SetupProcess setupProcess, DbServer dbServer, DbInstance dbInstance) throws PssInternalException;
	
	public abstract void registryAddPerInstance(SetupProcess setupProcess, DbServer dbServer, DbInstance dbInstance) throws PssInternalException;

	public ComponentInstallationTypeCollector(ProductCode productCode, InstallationCode installationCode) {
		super(productCode, installationCode);
	}
	
	/**
	 * This is an overload that takes the instance, not an override. It removes the registry entry
	 * before the DB link, the same order as the inherited whole-server remove.
	 */
	public void remove(SetupProcess setupProcess, DbServer dbServer, DbInstance dbInstance) throws PssInternalException {
		registryRemovePerInstance(setupProcess, dbServer, dbInstance);
		dbRemovePerInstance(setupProcess, dbServer, dbInstance);
	}
	
	/**
	 * Unlike the inherited add, this returns nothing, so callers get no freshly-added flag for
	 * each instance.
	 */
	public void add(SetupProcess setupProcess, DbServer dbServer, DbInstance dbInstance) throws PssInternalException {
		registryAddPerInstance(setupProcess, dbServer, dbInstance);
		dbAddPerInstance(setupProcess, dbServer, dbInstance);
	}

	/**
	 * Removes the instance installation from the Db41
	 * @throws PssInternalException
	 */
	protected void dbRemovePerInstance(SetupProcess setupProcess, DbServer dbServer, DbInstance dbInstance) throws PssInternalException {
		
		// Passing true for unmonitored installations means the lookup does not skip a server
		// installation whose monitoring was turned off.
		DbInstallation dbInstallation = super.getDbInstallation(dbServer, true, true);
		
		DbInstanceInstallation dbInstanceInstallation = DbInstanceInstallation.load(dbInstance, dbInstallation, false);
		// A missing link is skipped, so removing an instance twice, or one never added, deletes
		// nothing here.
		if (dbInstanceInstallation != null)
			dbInstanceInstallation.delete();
	}

	/**
	 * Adds the instance's installation information to the Db41.
	 * @throws PssInternalException 
	 */
	protected void dbAddPerInstance(SetupProcess setupProcess, DbServer dbServer, DbInstance dbInstance) throws PssInternalException {
	
		DbInstallation dbInstallation = super.getDbInstallation(dbServer, true, true);
		DbInstanceInstallation dbInstanceInstallation = new DbInstanceInstallation(dbInstance, dbInstallation, true);
		// No existence check comes first, unlike removal, so the same call serves instances that
		// are new and ones already linked.
		dbInstanceInstallation.addOrUpdate();
	}	
}
