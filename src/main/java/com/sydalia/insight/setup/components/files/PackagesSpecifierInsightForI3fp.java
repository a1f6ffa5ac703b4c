/*
 * I3fp variant of the BA package list. It takes the parent's two-argument result, with the ba
 * archives and the platform archive skipped on S390, and appends the i3fp and ini archives for all
 * platforms. The subtype overload is inherited unchanged, so JRE requests still return sdk_shared
 * and resources.
 */
package com.sydalia.insight.setup.components.files;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.files.TransferredFiles;
import com.sydalia.infra.setup.core.files.transferred.TransferredFileZipForAll;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.shared.exception.PssInternalException;

public class PackagesSpecifierInsightForI3fp extends PackagesSpecifierInsightForBa
{

	@Override
	public TransferredFiles getFilesForInstallationComponent(SetupProcess setupProcess, DbServer dbServer) throws PssInternalException
	{
		// The parent builds a new list on each call, so appending to it here leaves no shared
		// state behind.
		TransferredFiles allFiles = super.getFilesForInstallationComponent(setupProcess, dbServer);

		allFiles.addFile(new TransferredFileZipForAll(dbServer, RegisteredProductInsight.PRODUCT_CODE, "i3fp"));
		allFiles.addFile(new TransferredFileZipForAll(dbServer, RegisteredProductInsight.PRODUCT_CODE, "ini"));

		return allFiles;
	}
}
