/*
 * Lists the packages sent to a .NET focal server. It includes the JRE files, the shared resources
 * zip, the per-flavour fp zip and the DDML file for the .NET product code. Only a Windows server
 * also receives the per-platform common zip, which a collector server always receives.
 */
package com.sydalia.dotnet.setup.components.files;

import com.sydalia.dotnet.setup.components.RegisteredProductDotNet;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.files.JreFiles;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.core.files.TransferredFiles;
import com.sydalia.infra.setup.core.files.transferred.TransferredFileZipForAll;
import com.sydalia.infra.setup.core.files.transferred.TransferredFileZipPerFlavor;
import com.sydalia.infra.setup.core.files.transferred.TransferredFileZipPerPlatform;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavorWindows;
import com.sydalia.pw.setup.components.utils.TransferredFileDdml;
import com.sydalia.shared.exception.PssInternalException;

public class PackagesSpecifierDotNetFocal extends PackagesSpecifier
{
	@Override
	public TransferredFiles getFilesForInstallationComponent(SetupProcess setupProcess, DbServer dbServer) throws PssInternalException
	{
		TransferredFiles files = new TransferredFiles();
		// addFiles merges every file that JreFiles supplies for this server, unlike addFile, which
		// adds a single entry.
		files.addFiles(new JreFiles(setupProcess, dbServer));
		files.addFile(new TransferredFileZipForAll(dbServer, RegisteredProductDotNet.PRODUCT_CODE, "resources"));
		files.addFile(new TransferredFileZipPerFlavor(dbServer, RegisteredProductDotNet.PRODUCT_CODE, "fp"));
		files.addFile(new TransferredFileDdml(setupProcess, RegisteredProductDotNet.PRODUCT_CODE));
		// The test compares with a fresh OsFlavorWindows instance, so it matches only if the
		// flavour's equals compares by value; any non-Windows flavour skips the common zip.
		if(dbServer.getOsFlavor().equals((new OsFlavorWindows()))){
			files.addFile(new TransferredFileZipPerPlatform(dbServer, RegisteredProductDotNet.PRODUCT_CODE, "common"));
		}
		return files;
	}

}
