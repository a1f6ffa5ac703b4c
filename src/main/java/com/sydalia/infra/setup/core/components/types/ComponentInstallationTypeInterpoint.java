package com.sydalia.infra.setup.core.components.types;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.shared.exception.PssInternalException;

/**
 * this specialization is used when the installation's monitoring state is not changed and it is not removed from DB41
 */
public abstract class ComponentInstallationTypeInterpoint extends ComponentInstallationType {

	public ComponentInstallationTypeInterpoint(ProductCode productCode, InstallationCode installationCode) {
		super(productCode, installationCode);
	}
	
	/**
	 * Left empty, so the monitoring state of the row is never changed here.
	 */
	@Override
	public void setMonitored(DbServer dbServer, boolean monitored) throws PssInternalException {
	}
	
	/**
	 * With this no-op, remove() clears only the registry; the DB row and its pending action items
	 * stay.
	 */
	@Override
	protected void dbRemove(SetupProcess setupProcess, DbServer dbServer) throws PssInternalException {
	}
}
