/*
 * Lists the packages sent to a server when the J2EE collector component is installed. The list
 * holds the JRE file set built for the given setup process and server, then the product's
 * platform-independent 'resources' zip. Each call builds a new TransferredFiles.
 */
package com.sydalia.j2ee.setup.components.files;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.files.JreFiles;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.core.files.TransferredFiles;
import com.sydalia.infra.setup.core.files.transferred.TransferredFileZipForAll;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.shared.exception.PssInternalException;

public class PackagesSpecifierJ2eeCollector extends PackagesSpecifier
{

	@Override
	public TransferredFiles getFilesForInstallationComponent(SetupProcess a_setupProcess, DbServer a_server) throws PssInternalException
	{
		TransferredFiles transferredFiles = new TransferredFiles();
		
		transferredFiles.addFiles(new JreFiles(a_setupProcess, a_server));
		transferredFiles.addFile(new TransferredFileZipForAll(a_server, RegisteredProductJ2ee.PRODUCT_CODE, "resources"));
		
		return transferredFiles;
	}
}
