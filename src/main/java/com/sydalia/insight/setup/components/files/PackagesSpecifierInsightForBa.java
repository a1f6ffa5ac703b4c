/*
 * Builds the files for the BA variant of insight. It has two overloads. The two-argument one
 * always returns the shared ba archive and adds the per-platform ba archive on every OS type
 * except S390. The overload taking a subtype answers only the JRE subtype, with the sdk_shared and
 * resources archives instead of the generic JreFiles. Any other subtype yields null.
 */
package com.sydalia.insight.setup.components.files;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.files.JreFiles;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.core.files.TransferredFiles;
import com.sydalia.infra.setup.core.files.transferred.TransferredFileZipForAll;
import com.sydalia.infra.setup.core.files.transferred.TransferredFileZipPerPlatform;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.os.types.OsTypeS390;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.shared.exception.PssInternalException;

public class PackagesSpecifierInsightForBa extends PackagesSpecifier
{

	@Override
	public TransferredFiles getFilesForInstallationComponent(SetupProcess setupProcess, DbServer dbServer)
			throws PssInternalException
	{
		TransferredFiles allFiles = new TransferredFiles();

		allFiles.addFile(new TransferredFileZipForAll(dbServer, RegisteredProductInsight.PRODUCT_CODE, "ba"));
		// The OS check uses equals against a fresh OsTypeS390 instance, so it depends on how the
		// OS type compares by value, not by identity. On S390 the list holds one archive;
		// elsewhere it holds two.
		if (dbServer.getOsType().equals(new OsTypeS390()))
			return allFiles;
		allFiles.addFile(new TransferredFileZipPerPlatform(dbServer, RegisteredProductInsight.PRODUCT_CODE, "ba"));

		return allFiles;
	}

	@Override
	public TransferredFiles getFilesForInstallationComponent(SetupProcess setupProcess, DbServer dbServer, String subType)
			throws PssInternalException
	{
		// A null subType throws NullPointerException here, because equals is called on it.
		if (subType.equals(JreFiles.JRE))
			return addJreFiles(dbServer);

		// Callers get null, not an empty list, for subtypes other than JRE.
		return null;
	}
	
	private TransferredFiles addJreFiles(DbServer dbServer) throws PssInternalException
	{
		TransferredFiles allFiles = new TransferredFiles();
		
		allFiles.addFile(new TransferredFileZipForAll(dbServer, RegisteredProductInsight.PRODUCT_CODE, "sdk_shared"));
		allFiles.addFile(new TransferredFileZipForAll(dbServer, RegisteredProductInsight.PRODUCT_CODE, "resources"));
		
		return allFiles;
	}

}
