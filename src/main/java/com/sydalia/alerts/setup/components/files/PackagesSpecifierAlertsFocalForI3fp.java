/*
 * Supplies a single file for this variant of the alerts focal: the "ini" zip of the alerts product
 * shared by all flavors. It adds no JRE or flavor-specific package, so the server receives only
 * that zip.
 */
package com.sydalia.alerts.setup.components.files;

import com.sydalia.alerts.setup.components.RegisteredProductAlertsFocal;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.core.files.TransferredFiles;
import com.sydalia.infra.setup.core.files.transferred.TransferredFileZipForAll;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class PackagesSpecifierAlertsFocalForI3fp extends PackagesSpecifier
{
	@Override
	public TransferredFiles getFilesForInstallationComponent(SetupProcess setupProcess, DbServer server) throws PssInternalException
	{
		TransferredFiles files = new TransferredFiles();

		files.addFile(new TransferredFileZipForAll(server, RegisteredProductAlertsFocal.PRODUCT_CODE, "ini"));

		return files;
	}
}
