/*
 * Lists the packages the installer transfers for the Ui product on the infrastructure focal
 * installation type. Each call builds a new TransferredFiles holding twenty zips common to all
 * flavors, each tied to the Ui product code. It adds one extra per-flavor zip when the target
 * server runs a Windows flavor. The Ui setup handler returns this specifier from getFilesHandler.
 */
package com.sydalia.ui.setup.components.files;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.core.files.TransferredFiles;
import com.sydalia.infra.setup.core.files.transferred.TransferredFileZipForAll;
import com.sydalia.infra.setup.core.files.transferred.TransferredFileZipPerFlavor;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavorWindows;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.ui.setup.components.RegisteredProductUi;

/**
 * Specifies which files installer uses, using Ui packages.
 * 
 *
 */
public class PackagesSpecifierUiForI3fp extends PackagesSpecifier
{
	@Override
	public TransferredFiles getFilesForInstallationComponent(SetupProcess ctx, DbServer server) throws PssInternalException 
	{
		// A fresh collection is built on every call, so results from different servers or calls
		// are separate objects.
		TransferredFiles files = new TransferredFiles();
				
		// Each entry is a flavor-independent zip identified by the shared Ui product code and a
		// package name, from admin through asd_deploy_webapps.
		files.addFile(new TransferredFileZipForAll(server, RegisteredProductUi.PRODUCT_CODE, "admin"));
		files.addFile(new TransferredFileZipForAll(server, RegisteredProductUi.PRODUCT_CODE, "alerts"));
		files.addFile(new TransferredFileZipForAll(server, RegisteredProductUi.PRODUCT_CODE, "db2"));
		files.addFile(new TransferredFileZipForAll(server, RegisteredProductUi.PRODUCT_CODE, "dotnet"));
		files.addFile(new TransferredFileZipForAll(server, RegisteredProductUi.PRODUCT_CODE, "foresight"));
		files.addFile(new TransferredFileZipForAll(server, RegisteredProductUi.PRODUCT_CODE, "help"));
		files.addFile(new TransferredFileZipForAll(server, RegisteredProductUi.PRODUCT_CODE, "insight"));
		files.addFile(new TransferredFileZipForAll(server, RegisteredProductUi.PRODUCT_CODE, "j2ee"));
		files.addFile(new TransferredFileZipForAll(server, RegisteredProductUi.PRODUCT_CODE, "oracle"));
		files.addFile(new TransferredFileZipForAll(server, RegisteredProductUi.PRODUCT_CODE, "sap"));
		files.addFile(new TransferredFileZipForAll(server, RegisteredProductUi.PRODUCT_CODE, "shared"));
		files.addFile(new TransferredFileZipForAll(server, RegisteredProductUi.PRODUCT_CODE, "sqlserver"));
		files.addFile(new TransferredFileZipForAll(server, RegisteredProductUi.PRODUCT_CODE, "sybase"));
		files.addFile(new TransferredFileZipForAll(server, RegisteredProductUi.PRODUCT_CODE, "tac"));
		files.addFile(new TransferredFileZipForAll(server, RegisteredProductUi.PRODUCT_CODE, "web"));
		files.addFile(new TransferredFileZipForAll(server, RegisteredProductUi.PRODUCT_CODE, "tomcat_deploy"));
		files.addFile(new TransferredFileZipForAll(server, RegisteredProductUi.PRODUCT_CODE, "nuf"));
		files.addFile(new TransferredFileZipForAll(server, RegisteredProductUi.PRODUCT_CODE, "java_deploy"));
		files.addFile(new TransferredFileZipForAll(server, RegisteredProductUi.PRODUCT_CODE, "asd_deploy_liferay"));
		files.addFile(new TransferredFileZipForAll(server, RegisteredProductUi.PRODUCT_CODE, "asd_deploy_webapps"));		
		
		// add tomcat module for windows
		if (server.getOsFlavor() instanceof OsFlavorWindows){	
			// Windows servers get tomcat_deploy twice: once as the all-flavor zip added above and
			// once as this flavor-specific one, while other flavors get only the former. server is
			// dereferenced for its OS flavor here, so it must not be null.
			files.addFile(new TransferredFileZipPerFlavor(server, RegisteredProductUi.PRODUCT_CODE, "tomcat_deploy"));
		}
				
		// For a Windows server the result holds 21 entries, otherwise 20.
		return files;    
	}

}
