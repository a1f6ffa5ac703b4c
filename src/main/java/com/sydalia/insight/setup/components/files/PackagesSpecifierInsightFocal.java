/*
 * Builds the set of files to transfer for a focal insight installation: the JRE files for the
 * server, then insight archives named fp and common. The fp package appears twice, once as the
 * archive shared by all platforms and once as the archive picked by flavor. A DDML file from the
 * pw setup utilities is added last; it is built from the setup process and product code rather
 * than from the server.
 */
package com.sydalia.insight.setup.components.files;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.files.JreFiles;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.core.files.TransferredFiles;
import com.sydalia.infra.setup.core.files.transferred.TransferredFileZipForAll;
import com.sydalia.infra.setup.core.files.transferred.TransferredFileZipPerFlavor;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.pw.setup.components.utils.TransferredFileDdml;
import com.sydalia.shared.exception.PssInternalException;

public class PackagesSpecifierInsightFocal extends PackagesSpecifier
{

	@Override
	public TransferredFiles getFilesForInstallationComponent(SetupProcess setupProcess, DbServer dbServer)
			throws PssInternalException
	{
		TransferredFiles allFiles = new TransferredFiles();

		allFiles.addFiles(new JreFiles(setupProcess, dbServer));

		allFiles.addFile(new TransferredFileZipForAll(dbServer, RegisteredProductInsight.PRODUCT_CODE, "fp"));
		allFiles.addFile(new TransferredFileZipPerFlavor(dbServer, RegisteredProductInsight.PRODUCT_CODE, "fp"));
		allFiles.addFile(new TransferredFileZipForAll(dbServer, RegisteredProductInsight.PRODUCT_CODE, "common"));
		// Unlike the archives above, this file takes the setup process instead of the DbServer.
		allFiles.addFile(new TransferredFileDdml(setupProcess, RegisteredProductInsight.PRODUCT_CODE));

		return allFiles;
	}

}
