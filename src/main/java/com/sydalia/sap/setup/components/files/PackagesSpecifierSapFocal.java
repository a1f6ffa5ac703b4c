package com.sydalia.sap.setup.components.files;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.files.JreFiles;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.core.files.TransferredFiles;
import com.sydalia.infra.setup.core.files.transferred.TransferredFileZipForAll;
import com.sydalia.infra.setup.core.files.transferred.TransferredFileZipPerPlatform;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.pw.setup.components.utils.TransferredFileDdml;
import com.sydalia.sap.setup.components.RegisteredProductSap;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Files for the SAP focal server: the JRE, the shared resources, the focal and the collector
 * archives (the collector has no packages of its own and always runs on the focal server), and
 * the DDML file.
 */
public class PackagesSpecifierSapFocal extends PackagesSpecifier
{
	@Override
	public TransferredFiles getFilesForInstallationComponent(SetupProcess setupProcess, DbServer dbServer) throws PssInternalException
	{
		TransferredFiles files = new TransferredFiles();
		files.addFiles(new JreFiles(setupProcess, dbServer));
		files.addFile(new TransferredFileZipForAll(dbServer, RegisteredProductSap.PRODUCT_CODE, "resources"));
		files.addFile(new TransferredFileZipPerPlatform(dbServer, RegisteredProductSap.PRODUCT_CODE, "fp"));
		files.addFile(new TransferredFileZipPerPlatform(dbServer, RegisteredProductSap.PRODUCT_CODE, "collector"));
		files.addFile(new TransferredFileDdml(setupProcess, RegisteredProductSap.PRODUCT_CODE));
		return files;
	}
}
