/*
 * Lists one package for this J2EE component, the platform-independent 'pwfp' zip. Unlike the
 * collector and focal lists, it carries no JRE files and no 'resources' zip.
 */
package com.sydalia.j2ee.setup.components.files;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.core.files.TransferredFiles;
import com.sydalia.infra.setup.core.files.transferred.TransferredFileZipForAll;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.shared.exception.PssInternalException;

public class PackagesSpecifierJ2eeForPwfp extends PackagesSpecifier
{

	@Override
	public TransferredFiles getFilesForInstallationComponent(SetupProcess a_setupProcess, DbServer a_server) throws PssInternalException
	{
		TransferredFiles transferredFiles = new TransferredFiles();

		transferredFiles.addFile(new TransferredFileZipForAll(a_server, RegisteredProductJ2ee.PRODUCT_CODE, "pwfp"));

		return transferredFiles;
	}

}
