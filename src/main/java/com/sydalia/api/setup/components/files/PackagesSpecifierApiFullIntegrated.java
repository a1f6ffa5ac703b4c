/*
 * Supplies the installation component with one package to transfer: a TransferredFileZipForAll
 * built from the given database server, RegisteredProductApi.PRODUCT_CODE and the name
 * "dataloader".
 */
package com.sydalia.api.setup.components.files;

import com.sydalia.api.setup.components.RegisteredProductApi;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.core.files.TransferredFiles;
import com.sydalia.infra.setup.core.files.transferred.TransferredFileZipForAll;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class PackagesSpecifierApiFullIntegrated extends PackagesSpecifier {

	public TransferredFiles getFilesForInstallationComponent(SetupProcess setupProcess, DbServer dbServer) throws PssInternalException {	
				
		// A new collection is built on every call, so callers can add to it without affecting
		// other calls.
		TransferredFiles transferredFiles = new TransferredFiles();
		
		transferredFiles.addFile(new TransferredFileZipForAll(dbServer, RegisteredProductApi.PRODUCT_CODE, "dataloader"));		
		
		return transferredFiles;
	}
		
}
