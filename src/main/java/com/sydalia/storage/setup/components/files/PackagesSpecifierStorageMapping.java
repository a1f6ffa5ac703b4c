/*
 * Lists the archives transferred to a server for the storage mapping component. These are the
 * for-all "resources" and "collector" archives, then the "collector" archive per platform and per
 * flavor, all tied to the target server and the storage product code. A new list is built on each
 * call, and the process argument is not used.
 */
package com.sydalia.storage.setup.components.files;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.core.files.TransferredFiles;
import com.sydalia.infra.setup.core.files.transferred.TransferredFileZipForAll;
import com.sydalia.infra.setup.core.files.transferred.TransferredFileZipPerFlavor;
import com.sydalia.infra.setup.core.files.transferred.TransferredFileZipPerPlatform;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.storage.setup.components.RegisteredProductStorage;

/**
 * Packages of the storage mapping agent: the resources and the common collector archive, then the
 * platform and flavor parts that match the target.
 */
public class PackagesSpecifierStorageMapping extends PackagesSpecifier
{
	@Override
	public TransferredFiles getFilesForInstallationComponent(SetupProcess process, DbServer server) throws PssInternalException
	{
		// The files are added in a fixed order: both for-all archives first, then the platform and
		// flavor parts.
		TransferredFiles files = new TransferredFiles();
		// Every archive is keyed by the storage product code, with the archive name telling them
		// apart.
		files.addFile(new TransferredFileZipForAll(server, RegisteredProductStorage.PRODUCT_CODE, "resources"));
		files.addFile(new TransferredFileZipForAll(server, RegisteredProductStorage.PRODUCT_CODE, "collector"));
		// The same "collector" name appears three times, once per variant class, one for each
		// scope.
		files.addFile(new TransferredFileZipPerPlatform(server, RegisteredProductStorage.PRODUCT_CODE, "collector"));
		files.addFile(new TransferredFileZipPerFlavor(server, RegisteredProductStorage.PRODUCT_CODE, "collector"));
		return files;
	}
}
