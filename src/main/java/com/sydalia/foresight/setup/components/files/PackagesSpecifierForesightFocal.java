/*
 * Lists the files transferred for a Foresight focal component: the JRE files, then the "resources"
 * and "focal" zips shared by all flavors, a flavor-specific "focal" zip, and a DDML file built
 * from the process and the Foresight product code. Each call builds a new list in that order.
 */
package com.sydalia.foresight.setup.components.files;

import com.sydalia.foresight.setup.components.RegisteredProductForesight;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.files.JreFiles;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.core.files.TransferredFiles;
import com.sydalia.infra.setup.core.files.transferred.TransferredFileZipForAll;
import com.sydalia.infra.setup.core.files.transferred.TransferredFileZipPerFlavor;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.pw.setup.components.utils.TransferredFileDdml;
import com.sydalia.shared.exception.PssInternalException;

public class PackagesSpecifierForesightFocal extends PackagesSpecifier {

	@Override
	public TransferredFiles getFilesForInstallationComponent(SetupProcess setupProcess, DbServer db) throws PssInternalException {
		TransferredFiles files = new TransferredFiles();
		// The JRE files are added as a group through addFiles, while each archive below goes in
		// singly through addFile.
		files.addFiles(new JreFiles(setupProcess, db));
		files.addFile(new TransferredFileZipForAll(db, RegisteredProductForesight.PRODUCT_CODE, "resources"));
		// The name "focal" is used twice, once for the zip common to all flavors and once for the
		// zip per flavor.
		files.addFile(new TransferredFileZipForAll(db, RegisteredProductForesight.PRODUCT_CODE, "focal"));
		files.addFile(new TransferredFileZipPerFlavor(db, RegisteredProductForesight.PRODUCT_CODE, "focal"));
		files.addFile(new TransferredFileDdml(setupProcess, RegisteredProductForesight.PRODUCT_CODE));
		return files;
	}
}
