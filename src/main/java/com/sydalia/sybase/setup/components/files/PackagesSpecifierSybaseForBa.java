/*
 * Lists the ba and replication_ba packages for a Sybase server. Flavor-specific builds of both are
 * added only when the server runs a Windows OS flavor.
 */
package com.sydalia.sybase.setup.components.files;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.core.files.TransferredFiles;
import com.sydalia.infra.setup.core.files.transferred.TransferredFileZipForAll;
import com.sydalia.infra.setup.core.files.transferred.TransferredFileZipPerFlavor;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavorWindows;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.sybase.setup.components.RegisteredProductSybase;

public class PackagesSpecifierSybaseForBa extends PackagesSpecifier
{

	@Override
	public TransferredFiles getFilesForInstallationComponent(SetupProcess setupProcess, DbServer server)	throws PssInternalException 
	{
		TransferredFiles ret = new TransferredFiles();
		
		// These two all-platform zips are sent whatever the server's flavor.
		ret.addFile(new TransferredFileZipForAll(server, RegisteredProductSybase.PRODUCT_CODE, "ba"));
		ret.addFile(new TransferredFileZipForAll(server, RegisteredProductSybase.PRODUCT_CODE, "replication_ba"));
		
		// Compared by equals against a fresh OsFlavorWindows instance, so the check relies on that
		// type's equals. On any other flavor only the two all-platform zips are sent.
		if (server.getOsFlavor().equals(new OsFlavorWindows()))
		{
			ret.addFile(new TransferredFileZipPerFlavor(server, RegisteredProductSybase.PRODUCT_CODE, "ba"));
			ret.addFile(new TransferredFileZipPerFlavor(server, RegisteredProductSybase.PRODUCT_CODE, "replication_ba"));
		}
		
		return ret;
	}
}
