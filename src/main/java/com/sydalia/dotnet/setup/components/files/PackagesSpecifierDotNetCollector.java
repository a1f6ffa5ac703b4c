/*
 * Lists the packages sent to a .NET collector server, all under the .NET product code. One zip,
 * resources, is the same for every platform. Three zips, collector, instr and common, are chosen
 * per platform of the target server. The list depends only on dbServer.
 */
package com.sydalia.dotnet.setup.components.files;

import com.sydalia.dotnet.setup.components.RegisteredProductDotNet;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.core.files.TransferredFiles;
import com.sydalia.infra.setup.core.files.transferred.TransferredFileZipForAll;
import com.sydalia.infra.setup.core.files.transferred.TransferredFileZipPerPlatform;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class PackagesSpecifierDotNetCollector extends PackagesSpecifier
{
	@Override
	public TransferredFiles getFilesForInstallationComponent(SetupProcess setupProcess, DbServer dbServer) throws PssInternalException
	{
		TransferredFiles files = new TransferredFiles();
		// A ForAll zip is the same for every server, unlike the per-platform zips below, which are
		// picked by the server's platform.
		files.addFile(new TransferredFileZipForAll(dbServer, RegisteredProductDotNet.PRODUCT_CODE, "resources"));

		TransferredFileZipPerPlatform collector = new TransferredFileZipPerPlatform(dbServer, RegisteredProductDotNet.PRODUCT_CODE,
				"collector");
		files.addFile(collector);
		TransferredFileZipPerPlatform instr = new TransferredFileZipPerPlatform(dbServer, RegisteredProductDotNet.PRODUCT_CODE,
				"instr");
		files.addFile(instr);
		TransferredFileZipPerPlatform common = new TransferredFileZipPerPlatform(dbServer, RegisteredProductDotNet.PRODUCT_CODE,
				"common");
		files.addFile(common);

		return files;
	}

}
