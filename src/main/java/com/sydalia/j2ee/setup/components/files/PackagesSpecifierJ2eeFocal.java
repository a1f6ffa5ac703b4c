/*
 * Lists the packages sent to a server when the J2EE focal component is installed. It begins with
 * the same two entries as the collector list, the JRE files and the 'resources' zip. It then adds
 * the platform-independent 'fp' and 'ixp' zips and a DDML file entry for the product code.
 */
package com.sydalia.j2ee.setup.components.files;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.files.JreFiles;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.core.files.TransferredFiles;
import com.sydalia.infra.setup.core.files.transferred.TransferredFileZipForAll;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.pw.setup.components.utils.TransferredFileDdml;
import com.sydalia.shared.exception.PssInternalException;

public class PackagesSpecifierJ2eeFocal extends PackagesSpecifier
{

	@Override
	public TransferredFiles getFilesForInstallationComponent(SetupProcess a_setupProcess, DbServer a_server) throws PssInternalException
	{
		TransferredFiles transferredFiles = new TransferredFiles();

		transferredFiles.addFiles(new JreFiles(a_setupProcess, a_server));
		transferredFiles.addFile(new TransferredFileZipForAll(a_server, RegisteredProductJ2ee.PRODUCT_CODE,
				"resources"));

		transferredFiles.addFile(new TransferredFileZipForAll(a_server, RegisteredProductJ2ee.PRODUCT_CODE, "fp"));
		transferredFiles.addFile(new TransferredFileZipForAll(a_server, RegisteredProductJ2ee.PRODUCT_CODE, "ixp"));
		// Unlike the zip entries, which are built from the target server, the DDML entry is built
		// from the setup process.
		transferredFiles.addFile(new TransferredFileDdml(a_setupProcess, RegisteredProductJ2ee.PRODUCT_CODE));

		return transferredFiles;
	}
}
