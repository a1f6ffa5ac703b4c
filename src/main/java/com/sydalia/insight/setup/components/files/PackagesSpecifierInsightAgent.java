/*
 * Builds the set of files to transfer to a server for an insight agent installation. It starts
 * with the JRE files for that server and process. It then adds three insight product archives, all
 * chosen by the product code plus a package name. Two of them are the same for every platform; the
 * agent archive is selected per platform of the target server.
 */
package com.sydalia.insight.setup.components.files;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.files.JreFiles;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.core.files.TransferredFiles;
import com.sydalia.infra.setup.core.files.transferred.TransferredFileZipForAll;
import com.sydalia.infra.setup.core.files.transferred.TransferredFileZipPerPlatform;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.shared.exception.PssInternalException;

public class PackagesSpecifierInsightAgent extends PackagesSpecifier
{

	@Override
	public TransferredFiles getFilesForInstallationComponent(SetupProcess setupProcess, DbServer dbServer)
			throws PssInternalException
	{
		TransferredFiles allFiles = new TransferredFiles();

		allFiles.addFiles(new JreFiles(setupProcess, dbServer));

		allFiles.addFile(new TransferredFileZipForAll(dbServer, RegisteredProductInsight.PRODUCT_CODE, "resources"));
		// The agent archive is the only one here chosen by the server's platform; resources and
		// common are shared by all platforms.
		allFiles.addFile(new TransferredFileZipPerPlatform(dbServer, RegisteredProductInsight.PRODUCT_CODE, "agent"));
		allFiles.addFile(new TransferredFileZipForAll(dbServer, RegisteredProductInsight.PRODUCT_CODE, "common"));

		return allFiles;
	}

}
