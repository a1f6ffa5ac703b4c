/*
 * Lists the .NET packages for the component handled here. Every server gets the
 * platform-independent ba zip. A Windows server also gets the per-flavour ba zip.
 * PackagesSpecifierDotNetForI3fp extends this list.
 */
package com.sydalia.dotnet.setup.components.files;

import com.sydalia.dotnet.setup.components.RegisteredProductDotNet;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.core.files.TransferredFiles;
import com.sydalia.infra.setup.core.files.transferred.TransferredFileZipForAll;
import com.sydalia.infra.setup.core.files.transferred.TransferredFileZipPerFlavor;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavorWindows;
import com.sydalia.shared.exception.PssInternalException;

public class PackagesSpecifierDotNetForBa extends PackagesSpecifier
{
	@Override
	public TransferredFiles getFilesForInstallationComponent(SetupProcess setupProcess, DbServer dbServer) throws PssInternalException
	{
		TransferredFiles files = new TransferredFiles();
		files.addFile(new TransferredFileZipForAll(dbServer, RegisteredProductDotNet.PRODUCT_CODE, "ba"));
		// Both zips are named ba; the flavour-specific one is added only when the server's flavour
		// equals a new OsFlavorWindows instance.
		if(dbServer.getOsFlavor().equals((new OsFlavorWindows()))){
			files.addFile(new TransferredFileZipPerFlavor(dbServer, RegisteredProductDotNet.PRODUCT_CODE, "ba"));
		}
		return files;
	}

}
