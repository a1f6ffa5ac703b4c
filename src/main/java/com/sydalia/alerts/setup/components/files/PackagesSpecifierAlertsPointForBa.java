/*
 * Returns only the "ba" zip of the alerts point product that is shared by all flavors. The i3fp
 * point specifier extends this class and builds on its list, so a change here also changes what
 * those servers receive.
 */
package com.sydalia.alerts.setup.components.files;

import com.sydalia.alerts.setup.components.RegisteredProductAlertsPoint;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.core.files.TransferredFiles;
import com.sydalia.infra.setup.core.files.transferred.TransferredFileZipForAll;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class PackagesSpecifierAlertsPointForBa extends PackagesSpecifier
{
	@Override
	public TransferredFiles getFilesForInstallationComponent(SetupProcess setupProcess, DbServer server) throws PssInternalException
	{
		TransferredFiles files = new TransferredFiles();

		files.addFile(new TransferredFileZipForAll(server, RegisteredProductAlertsPoint.PRODUCT_CODE, "ba"));
		
		return files;
	}
}
