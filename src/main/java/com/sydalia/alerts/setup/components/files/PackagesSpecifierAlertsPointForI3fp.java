/*
 * Builds on the ba point specifier: it takes the list from its parent and appends the "i3fp" zip.
 * An i3fp server therefore gets the "ba" and then the "i3fp" alerts point zips, both shared by all
 * flavors.
 */
package com.sydalia.alerts.setup.components.files;

import com.sydalia.alerts.setup.components.RegisteredProductAlertsPoint;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.files.TransferredFiles;
import com.sydalia.infra.setup.core.files.transferred.TransferredFileZipForAll;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class PackagesSpecifierAlertsPointForI3fp extends PackagesSpecifierAlertsPointForBa
{
	@Override
	public TransferredFiles getFilesForInstallationComponent(SetupProcess setupProcess, DbServer server) throws PssInternalException
	{
		TransferredFiles files = super.getFilesForInstallationComponent(setupProcess, server);

		files.addFile(new TransferredFileZipForAll(server, RegisteredProductAlertsPoint.PRODUCT_CODE, "i3fp"));
		
		return files;
	}
}
