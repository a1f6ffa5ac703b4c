/*
 * Assembles the files for installing the Sybase focal component on a server. The set is a Java
 * runtime, a ddml file, the common resources zip, the per-platform shared zip, and an fp zip
 * picked by the server's OS flavor.
 */
package com.sydalia.sybase.setup.components.files;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.files.JreFiles;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.core.files.TransferredFiles;
import com.sydalia.infra.setup.core.files.transferred.TransferredFileZipForAll;
import com.sydalia.infra.setup.core.files.transferred.TransferredFileZipPerFlavor;
import com.sydalia.infra.setup.core.files.transferred.TransferredFileZipPerPlatform;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.pw.setup.components.utils.TransferredFileDdml;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.sybase.setup.components.RegisteredProductSybase;

public class PackagesSpecifierSybaseFocal extends PackagesSpecifier
{
	@Override
	public TransferredFiles getFilesForInstallationComponent(SetupProcess setupProcess, DbServer focalServer) throws PssInternalException
	{
		TransferredFiles ret = new TransferredFiles();
		
		// The runtime files are added as a group through addFiles, unlike the single files added
		// below.
		ret.addFiles(new JreFiles(setupProcess, focalServer));
		ret.addFile(new TransferredFileDdml(setupProcess, RegisteredProductSybase.PRODUCT_CODE));
		ret.addFile(new TransferredFileZipForAll(focalServer, RegisteredProductSybase.PRODUCT_CODE, "resources"));
		ret.addFile(new TransferredFileZipPerPlatform(focalServer, RegisteredProductSybase.PRODUCT_CODE, "shared"));
		// Only the fp package is chosen per flavor. Resources and shared follow the collector
		// list's choice of all-platform and per-platform zips.
		ret.addFile(new TransferredFileZipPerFlavor(focalServer, RegisteredProductSybase.PRODUCT_CODE, "fp"));
	
		return ret;
	}
}
