/*
 * Provides the SQL Server focal setup process, which the application-tier process lists as its
 * prerequisite. It reports the SQL Server product code, appends five SQL Server entries after the
 * base focal entries, and returns a single mandatory focal component. That component is placed
 * using the focal-server-machine-name parameter.
 */
package com.sydalia.sqlserver.setup.components.processes;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.collection.entries.predefined.focal.EntryFocalPwLimitation;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.components.FactoryComponentInstallation;
import com.sydalia.infra.setup.core.process.SetupProcessIndepthFocal;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.pw.setup.components.types.dbtype.DbTypeSqlServer;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;
import com.sydalia.sqlserver.setup.components.entries.sqlserver.EntrySqlServerFocalDefaultServer;
import com.sydalia.sqlserver.setup.components.entries.sqlserver.EntrySqlServerFocalDependencies;
import com.sydalia.sqlserver.setup.components.entries.sqlserver.EntrySqlServerFocalSupportMatrix;
import com.sydalia.sqlserver.setup.components.entries.sqlserver.EntrySqlServerForceAdvancedForFocal;

public class SetupProcessFocalSqlServer extends SetupProcessIndepthFocal {

	@Override
	public ProductCode getFocalProductCode() {
		return RegisteredProductSqlServer.PRODUCT_CODE;
	}

// entries
	@Override
	public CollectionEntries getCollectionEntries() throws PssInternalException {
		// The SQL Server entries follow the base focal entries in this order.
		CollectionEntries entries = super.getCollectionEntries();
		
		entries.addEntry(new EntrySqlServerFocalDefaultServer(this));
		entries.addEntry(new EntrySqlServerFocalSupportMatrix(this));
		entries.addEntry(new EntrySqlServerFocalDependencies(this));
		entries.addEntry(new EntrySqlServerForceAdvancedForFocal(this));
		// Unlike the application tier, this password limitation check is tied to the focal type
		// rather than the collector type.
		entries.addEntry(new EntryFocalPwLimitation(this, RegisteredProductSqlServer.TYPE_FOCAL, new DbTypeSqlServer()));
		
		return entries;
	}		
	
// components
	@Override
	protected ComponentsInstallations getComponents() throws PssInternalException {
		ComponentsInstallations installations = new ComponentsInstallations();
		FactoryComponentInstallation factory = (new FactoryComponentInstallation());
		// produceMandatoryUnique is given the focal-server-machine-name key, and its result is the
		// only component returned.
		ComponentInstallation focal = factory.produceMandatoryUnique(this, RegisteredProductSqlServer.TYPE_FOCAL, "focal-server-machine-name");
		installations.addComponentInstallation(focal);
		return installations;
	}
}
