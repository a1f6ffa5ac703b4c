/*
 * Lists the packages sent to a Sybase collector server. These are a resources zip common to all
 * platforms plus shared and collector zips chosen for that server's platform.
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

public class PackagesSpecifierSybaseCollector extends PackagesSpecifier
{
	@Override
	public TransferredFiles getFilesForInstallationComponent(SetupProcess setupProcess, DbServer collectorServer) throws PssInternalException 
	{
		TransferredFiles ret = new TransferredFiles();
		
		// Zips are added in a fixed order: resources for every platform first, then shared and
		// collector per platform. The same product code selects each package.
		ret.addFile(new TransferredFileZipForAll(collectorServer, RegisteredProductSybase.PRODUCT_CODE, "resources"));
		
		ret.addFile(new TransferredFileZipPerPlatform(collectorServer, RegisteredProductSybase.PRODUCT_CODE, "shared"));
		
		ret.addFile(new TransferredFileZipPerPlatform(collectorServer, RegisteredProductSybase.PRODUCT_CODE, "collector"));
		
		return ret;
	}
}
