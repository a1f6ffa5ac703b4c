/*
 * Builds the i3fp package list on top of the ba list from PackagesSpecifierDotNetForBa. It appends
 * two platform-independent zips, i3fp and ini.
 */
package com.sydalia.dotnet.setup.components.files;

import com.sydalia.dotnet.setup.components.RegisteredProductDotNet;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.files.TransferredFiles;
import com.sydalia.infra.setup.core.files.transferred.TransferredFileZipForAll;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class PackagesSpecifierDotNetForI3fp extends PackagesSpecifierDotNetForBa
{
	@Override
	public TransferredFiles getFilesForInstallationComponent(SetupProcess setupProcess, DbServer dbServer) throws PssInternalException
	{
		// The inherited ba files, including the Windows-only one, come first; the i3fp and ini
		// zips are appended after them.
		TransferredFiles files = super.getFilesForInstallationComponent(setupProcess, dbServer);
		files.addFile(new TransferredFileZipForAll(dbServer, RegisteredProductDotNet.PRODUCT_CODE, "i3fp"));
		files.addFile(new TransferredFileZipForAll(dbServer, RegisteredProductDotNet.PRODUCT_CODE, "ini"));
		return files;
	}

}
