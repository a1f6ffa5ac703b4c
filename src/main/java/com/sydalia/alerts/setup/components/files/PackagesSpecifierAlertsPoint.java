/*
 * Gathers the files for an alerts point installation on a server. It adds the JRE files first,
 * then the "point" zip shared by all flavors, then the "point" zip for the server's flavor. Unlike
 * the focal specifier, it adds no DDML package and uses the alerts point product code.
 */
package com.sydalia.alerts.setup.components.files;

import com.sydalia.alerts.setup.components.RegisteredProductAlertsPoint;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.files.JreFiles;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.core.files.TransferredFiles;
import com.sydalia.infra.setup.core.files.transferred.TransferredFileZipForAll;
import com.sydalia.infra.setup.core.files.transferred.TransferredFileZipPerFlavor;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class PackagesSpecifierAlertsPoint extends PackagesSpecifier
{
	@Override
	public TransferredFiles getFilesForInstallationComponent(SetupProcess setupProcess, DbServer server) throws PssInternalException
	{
		TransferredFiles files = new TransferredFiles();
		
		files.addFiles(new JreFiles(setupProcess, server));
		
		// The shared zip is listed before the flavor-specific one.
		files.addFile(new TransferredFileZipForAll(server, RegisteredProductAlertsPoint.PRODUCT_CODE, "point"));
		
		files.addFile(new TransferredFileZipPerFlavor(server, RegisteredProductAlertsPoint.PRODUCT_CODE, "point"));

		return files;
	}
}
