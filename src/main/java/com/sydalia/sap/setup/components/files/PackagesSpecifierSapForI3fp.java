/*
 * Builds on the "ba" file list with two more SAP product zips, "i3fp" and "ini". An all-packages
 * edition therefore transfers three zips in the order ba, i3fp, ini, and any other edition gets
 * null.
 */
package com.sydalia.sap.setup.components.files;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.edition.FactoryEdition;
import com.sydalia.infra.setup.core.files.TransferredFiles;
import com.sydalia.infra.setup.core.files.transferred.TransferredFileZipForAll;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.sap.setup.components.RegisteredProductSap;
import com.sydalia.shared.exception.PssInternalException;

public class PackagesSpecifierSapForI3fp extends PackagesSpecifierSapForBa
{
	@Override
	public TransferredFiles getFilesForInstallationComponent(SetupProcess setupProcess, DbServer registryDbServer) throws PssInternalException
	{
		// This is the same edition check the parent makes. Once past it, the parent returns a
		// non-null list that can be extended.
		if (!FactoryEdition.getEdition().isAllPackages())
		{
			return null;
		}

		// The list from the parent already holds the "ba" zip, so the two additions below append
		// to it instead of starting a new list.
		TransferredFiles files = super.getFilesForInstallationComponent(setupProcess, registryDbServer);
		files.addFile(new TransferredFileZipForAll(registryDbServer, RegisteredProductSap.PRODUCT_CODE, "i3fp"));
		files.addFile(new TransferredFileZipForAll(registryDbServer, RegisteredProductSap.PRODUCT_CODE, "ini"));

		return files;
	}
}
