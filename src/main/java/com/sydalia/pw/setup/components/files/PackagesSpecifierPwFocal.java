/*
 * Builds the list of files to transfer when installing the PW focal component on a server. The
 * list holds a JRE file set, the "pwfp" and "resources" archives shared by all flavors, and a
 * flavor-specific "pwfp" archive, each tied to the target server and the PW product code.
 */
package com.sydalia.pw.setup.components.files;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.files.JreFiles;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.core.files.TransferredFiles;
import com.sydalia.infra.setup.core.files.transferred.TransferredFileZipForAll;
import com.sydalia.infra.setup.core.files.transferred.TransferredFileZipPerFlavor;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.shared.exception.PssInternalException;

public class PackagesSpecifierPwFocal extends PackagesSpecifier  {

	@Override
	public TransferredFiles getFilesForInstallationComponent(SetupProcess process, DbServer server) throws PssInternalException {
		TransferredFiles files=new TransferredFiles();
		
		files.addFiles(new JreFiles(process, server));
		
		files.addFile(new TransferredFileZipForAll(server,RegisteredProductPw.PRODUCT_CODE,"pwfp"));
		files.addFile(new TransferredFileZipForAll(server,RegisteredProductPw.PRODUCT_CODE,"resources"));
		
		// Reuses the "pwfp" name through the per-flavor file class, next to the for-all archive of
		// the same name added above.
		files.addFile(new TransferredFileZipPerFlavor(server,RegisteredProductPw.PRODUCT_CODE,"pwfp"));

		return files;

	}

}
