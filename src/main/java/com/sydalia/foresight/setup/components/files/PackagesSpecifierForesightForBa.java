/*
 * Specifies the one archive transferred for a BA component, the Foresight "ba" zip shared by all
 * flavors. PackagesSpecifierForesightForI3fp extends this class and starts from this list.
 */
package com.sydalia.foresight.setup.components.files;

import com.sydalia.foresight.setup.components.RegisteredProductForesight;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.core.files.TransferredFiles;
import com.sydalia.infra.setup.core.files.transferred.TransferredFileZipForAll;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class PackagesSpecifierForesightForBa extends PackagesSpecifier {

	@Override
	public TransferredFiles getFilesForInstallationComponent(SetupProcess setupProcess, DbServer db) throws PssInternalException {
		// A fresh list is built on each call, so the subclass can append to what it gets back
		// without touching any other call's result.
		TransferredFiles files = new TransferredFiles();
		files.addFile(new TransferredFileZipForAll(db, RegisteredProductForesight.PRODUCT_CODE, "ba"));
		return files;
	}
}
