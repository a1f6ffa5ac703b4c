/*
 * Lists a single platform-independent zip, pwfp, under the .NET product code. The list is the same
 * whatever the server or setup process.
 */
package com.sydalia.dotnet.setup.components.files;

import com.sydalia.dotnet.setup.components.RegisteredProductDotNet;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.core.files.TransferredFiles;
import com.sydalia.infra.setup.core.files.transferred.TransferredFileZipForAll;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class PackagesSpecifierDotNetForPw extends PackagesSpecifier
{
	@Override
	public TransferredFiles getFilesForInstallationComponent(SetupProcess setupProcess, DbServer dbServer) throws PssInternalException
	{
		TransferredFiles files = new TransferredFiles();
		files.addFile(new TransferredFileZipForAll(dbServer, RegisteredProductDotNet.PRODUCT_CODE, "pwfp"));
		return files;
	}

}
