/*
 * Builds the file list for a focal component by extending the BA list: it takes the "ba" zip from
 * the parent and appends the "i3fp" and "ini" zips, giving three archives in that order.
 */
package com.sydalia.foresight.setup.components.files;

import com.sydalia.foresight.setup.components.RegisteredProductForesight;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.files.TransferredFiles;
import com.sydalia.infra.setup.core.files.transferred.TransferredFileZipForAll;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class PackagesSpecifierForesightForI3fp extends PackagesSpecifierForesightForBa {

	@Override
	public TransferredFiles getFilesForInstallationComponent(SetupProcess setupProcess, DbServer db) throws PssInternalException {
		// Calling super first keeps "ba" at the head of the list. The parent builds a new list on
		// each call, so the appends below affect only this result.
		TransferredFiles files = super.getFilesForInstallationComponent(setupProcess, db);
		files.addFile(new TransferredFileZipForAll(db, RegisteredProductForesight.PRODUCT_CODE, "i3fp"));
		files.addFile(new TransferredFileZipForAll(db, RegisteredProductForesight.PRODUCT_CODE, "ini"));
		return files;
	}
}
