/*
 * Supplies the files to transfer for this installation component. When the edition covers all
 * packages, that is one zip for the SAP product tagged "ba"; otherwise it is nothing. Subclasses
 * append to the returned list.
 */
package com.sydalia.sap.setup.components.files;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.edition.FactoryEdition;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.core.files.TransferredFiles;
import com.sydalia.infra.setup.core.files.transferred.TransferredFileZipForAll;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.sap.setup.components.RegisteredProductSap;
import com.sydalia.shared.exception.PssInternalException;

public class PackagesSpecifierSapForBa extends PackagesSpecifier
{
	@Override
	public TransferredFiles getFilesForInstallationComponent(SetupProcess setupProcess, DbServer registryDbServer) throws PssInternalException
	{
		// In an edition without all packages, the method returns null rather than an empty
		// TransferredFiles.
		if (!FactoryEdition.getEdition().isAllPackages())
		{
			return null;
		}

		TransferredFiles files = new TransferredFiles();
		files.addFile(new TransferredFileZipForAll(registryDbServer, RegisteredProductSap.PRODUCT_CODE, "ba"));

		return files;
	}
}
