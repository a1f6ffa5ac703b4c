/*
 * Extends the ba package list with three more all-platform Sybase zips: i3fp, ini and
 * replication_i3fp. An i3fp install thus receives everything a ba install does plus these.
 */
package com.sydalia.sybase.setup.components.files;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.files.TransferredFiles;
import com.sydalia.infra.setup.core.files.transferred.TransferredFileZipForAll;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.sybase.setup.components.RegisteredProductSybase;

public class PackagesSpecifierSybaseForI3fp extends PackagesSpecifierSybaseForBa
{

	@Override
	public TransferredFiles getFilesForInstallationComponent(SetupProcess setupProcess, DbServer server) throws PssInternalException
	{
		// Starts from the parent's list, so the Windows-only flavor zips still depend on the
		// server's flavor. The extra zips are appended after them.
		TransferredFiles ret = super.getFilesForInstallationComponent(setupProcess, server);
		
		ret.addFile(new TransferredFileZipForAll(server, RegisteredProductSybase.PRODUCT_CODE, "i3fp"));
		
		ret.addFile(new TransferredFileZipForAll(server, RegisteredProductSybase.PRODUCT_CODE, "ini"));
		
		ret.addFile(new TransferredFileZipForAll(server, RegisteredProductSybase.PRODUCT_CODE, "replication_i3fp"));
		
		return ret;
	}
}
