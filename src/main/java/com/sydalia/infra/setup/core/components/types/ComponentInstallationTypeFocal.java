/*
 * Fixes the installation code to FOCAL and judges a server valid through a JRE agent support
 * check. Subclasses still supply registry, installer and package handling.
 */
package com.sydalia.infra.setup.core.components.types;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.files.JreFiles;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Focal installation on a server.
 */
public abstract class ComponentInstallationTypeFocal extends ComponentInstallationTypeUnique {

	public ComponentInstallationTypeFocal(ProductCode productCode) {
		super(productCode, InstallationCode.FOCAL);
	}
	
	@Override
	public boolean isServerValid(DbServer dbServer) throws PssInternalException {
		// Server validity rests only on this JRE check, with nothing specific to the product.
		return JreFiles.isStandardJreAgentSupported(dbServer);
	}
}
