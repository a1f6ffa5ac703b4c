/*
 * Extends the "ba" file list with the "i3fp" and "ini" archives shared by all flavors. The
 * two-argument method takes the parent's list and appends to it, while the subtype overload for
 * JRE and server CLI files is inherited unchanged.
 */
package com.sydalia.pw.setup.components.files;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.files.TransferredFiles;
import com.sydalia.infra.setup.core.files.transferred.TransferredFileZipForAll;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.shared.exception.PssInternalException;

public class PackagesSpecifierPwForI3fp extends PackagesSpecifierPwForBa {
	@Override
	public TransferredFiles getFilesForInstallationComponent(SetupProcess process, DbServer server) throws PssInternalException {

		// The parent builds a new TransferredFiles on every call, so appending to it here touches
		// no list held elsewhere.
		TransferredFiles files = super.getFilesForInstallationComponent(process, server);

		files.addFile(new TransferredFileZipForAll(server,RegisteredProductPw.PRODUCT_CODE,"i3fp"));
		files.addFile(new TransferredFileZipForAll(server,RegisteredProductPw.PRODUCT_CODE,"ini"));
		
		return files;
	}
	
	

}
