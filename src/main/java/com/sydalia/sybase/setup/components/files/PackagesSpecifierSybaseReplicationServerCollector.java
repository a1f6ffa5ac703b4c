/*
 * Lists the packages for a Sybase replication server collector. These are a per-platform
 * replication collector zip, an all-platform replication resources zip, and the same per-platform
 * shared zip that the plain collector and focal lists also send.
 */
package com.sydalia.sybase.setup.components.files;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.core.files.TransferredFiles;
import com.sydalia.infra.setup.core.files.transferred.TransferredFileZipForAll;
import com.sydalia.infra.setup.core.files.transferred.TransferredFileZipPerPlatform;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.sybase.setup.components.RegisteredProductSybase;

public class PackagesSpecifierSybaseReplicationServerCollector extends PackagesSpecifier
{
	@Override
	public TransferredFiles getFilesForInstallationComponent(SetupProcess setupProcess, DbServer collectorServer) throws PssInternalException 
	{
		TransferredFiles ret = new TransferredFiles();
		
		// The order differs from the plain collector list: the platform-specific collector zip
		// comes first and the shared zip last.
		ret.addFile(new TransferredFileZipPerPlatform(collectorServer, RegisteredProductSybase.PRODUCT_CODE, "replication_collector"));
		
		ret.addFile(new TransferredFileZipForAll(collectorServer, RegisteredProductSybase.PRODUCT_CODE, "replication_resources"));
		
		ret.addFile(new TransferredFileZipPerPlatform(collectorServer, RegisteredProductSybase.PRODUCT_CODE, "shared"));
		
		return ret;
	}
}
