/*
 * Lists the files sent to a server for an alerts focal installation: the JRE files, the "focal"
 * zip shared by all flavors, the "focal" zip for the server's flavor, and the DDML package for the
 * alerts product. Each call builds a new TransferredFiles list.
 */
package com.sydalia.alerts.setup.components.files;

import com.sydalia.alerts.setup.components.RegisteredProductAlertsFocal;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.files.JreFiles;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.core.files.TransferredFiles;
import com.sydalia.infra.setup.core.files.transferred.TransferredFileZipForAll;
import com.sydalia.infra.setup.core.files.transferred.TransferredFileZipPerFlavor;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.pw.setup.components.utils.TransferredFileDdml;
import com.sydalia.shared.exception.PssInternalException;

public class PackagesSpecifierAlertsFocal extends PackagesSpecifier
{
	@Override
	public TransferredFiles getFilesForInstallationComponent(SetupProcess setupProcess, DbServer server) throws PssInternalException
	{
		TransferredFiles files = new TransferredFiles();
		// The JRE files are added as a group with addFiles, before the product zips.
		files.addFiles(new JreFiles(setupProcess, server));

		files.addFile(new TransferredFileZipForAll(server, RegisteredProductAlertsFocal.PRODUCT_CODE, "focal"));

		files.addFile(new TransferredFileZipPerFlavor(server, RegisteredProductAlertsFocal.PRODUCT_CODE, "focal"));
		
		// Unlike the zips, the DDML file is built from the setup process and product code, with no
		// target server passed.
		TransferredFileDdml ddmlZipStandard = new TransferredFileDdml(setupProcess, RegisteredProductAlertsFocal.PRODUCT_CODE);
		files.addFile(ddmlZipStandard);
		
		return files;
	}
}
