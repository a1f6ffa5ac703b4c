/*
 * Lists the 'ba' packages sent to a server for this J2EE component: the zip shared by all
 * platforms plus the zip for the server's platform, both chosen through the server passed in. No
 * JRE files are included, and PackagesSpecifierJ2eeForI3fp builds its list on top of this one.
 */
package com.sydalia.j2ee.setup.components.files;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.core.files.TransferredFiles;
import com.sydalia.infra.setup.core.files.transferred.TransferredFileZipForAll;
import com.sydalia.infra.setup.core.files.transferred.TransferredFileZipPerPlatform;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.shared.exception.PssInternalException;

public class PackagesSpecifierJ2eeForBa extends PackagesSpecifier
{

	@Override
	public TransferredFiles getFilesForInstallationComponent(SetupProcess a_setupProcess, DbServer a_server) throws PssInternalException
	{
		TransferredFiles transferredFiles = new TransferredFiles();

		transferredFiles.addFile(new TransferredFileZipForAll(a_server, RegisteredProductJ2ee.PRODUCT_CODE, "ba"));
		transferredFiles.addFile(new TransferredFileZipPerPlatform(a_server, RegisteredProductJ2ee.PRODUCT_CODE, "ba"));

		return transferredFiles;
	}


}
