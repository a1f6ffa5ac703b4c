/*
 * Extends the 'ba' package list with two more platform-independent zips, 'ini' and 'i3fp'.
 */
package com.sydalia.j2ee.setup.components.files;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.files.TransferredFiles;
import com.sydalia.infra.setup.core.files.transferred.TransferredFileZipForAll;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.shared.exception.PssInternalException;

public class PackagesSpecifierJ2eeForI3fp extends PackagesSpecifierJ2eeForBa
{

	@Override
	public TransferredFiles getFilesForInstallationComponent(SetupProcess a_setupProcess, DbServer a_server) throws PssInternalException
	{
		// Starting from the parent's result puts both 'ba' zips first, so this list always
		// contains the parent's list. The parent builds a new list on each call, so appending here
		// does not change what the parent returns later.
		TransferredFiles transferredFiles = super.getFilesForInstallationComponent(a_setupProcess, a_server);
		
		transferredFiles.addFile(new TransferredFileZipForAll(a_server, RegisteredProductJ2ee.PRODUCT_CODE, "ini"));
		transferredFiles.addFile(new TransferredFileZipForAll(a_server, RegisteredProductJ2ee.PRODUCT_CODE, "i3fp"));
		
		return transferredFiles;
	}
}
