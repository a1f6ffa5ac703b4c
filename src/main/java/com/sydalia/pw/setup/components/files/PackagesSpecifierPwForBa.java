/*
 * Describes the files the PW "ba" component needs on a server. The two-argument method returns the
 * "ba" archives, one shared by all flavors and one per flavor. The subtype overload answers only
 * the JRE and server CLI subtypes. For those it builds the "shared_db" archives plus, on Windows,
 * one native platform archive chosen by bit width and hardware model, and it returns null for any
 * other subtype.
 */
package com.sydalia.pw.setup.components.files;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.files.JreFiles;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.core.files.ServerCliFiles;
import com.sydalia.infra.setup.core.files.TransferredFiles;
import com.sydalia.infra.setup.core.files.transferred.TransferredFileZipForAll;
import com.sydalia.infra.setup.core.files.transferred.TransferredFileZipPerFlavor;
import com.sydalia.infra.setup.core.files.transferred.TransferredFileZipPerPlatform;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.os.types.FactoryOsType;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.shared.exception.PssInternalException;

public class PackagesSpecifierPwForBa extends PackagesSpecifier{

	@Override
	public TransferredFiles getFilesForInstallationComponent(SetupProcess process, DbServer server) throws PssInternalException {
		TransferredFiles files=new TransferredFiles();
		
		files.addFile(new TransferredFileZipForAll(server,RegisteredProductPw.PRODUCT_CODE,"ba"));
		files.addFile(new TransferredFileZipPerFlavor(server,RegisteredProductPw.PRODUCT_CODE,"ba"));
		
		return files;

	}
	
	@Override
	public TransferredFiles getFilesForInstallationComponent(SetupProcess process, DbServer server, String subType) throws PssInternalException {
		// subType must be non-null because equals is called on it; the JRE and server CLI subtypes
		// receive the identical file set.
		if ((subType.equals(JreFiles.JRE))||(subType.equals(ServerCliFiles.SERVER_CLI)))
			return addJreFiles(server);

		return null;
	
	}

	/**
	 * Builds a fresh list with the "shared_db" archives (for-all and per-flavor) and, on Windows
	 * servers only, adds exactly one DLL archive. 32-bit servers get "pspw_dll_32". Any server
	 * whose bit count is not 32 gets "pspw_dll_AMD64" when its hardware model is "AMD64" and
	 * "pspw_dll_IA64" otherwise.
	 */
	private TransferredFiles addJreFiles(DbServer server) throws PssInternalException {

		TransferredFiles files=new TransferredFiles();

		files.addFile(new TransferredFileZipForAll(server,RegisteredProductPw.PRODUCT_CODE,"shared_db"));
		files.addFile(new TransferredFileZipPerFlavor(server,RegisteredProductPw.PRODUCT_CODE,"shared_db"));

		if (server.getOsType().equals(FactoryOsType.WIN)) {
			if (server.getBits()==32) {
				// Platform archives pass null as the product code, unlike the product archives
				// above.
				files.addFile(new TransferredFileZipPerPlatform(server,null,"pspw_dll_32"));
			} else {
				// for 64 bits we need to differentiate between an OS running in EM64T mode or IA64 mode
				if (server.getOsHardwareModel().equals("AMD64")) {
					files.addFile(new TransferredFileZipPerPlatform(server,null,"pspw_dll_AMD64"));
				} else{ // IA64
					files.addFile(new TransferredFileZipPerPlatform(server,null,"pspw_dll_IA64"));
				}
			}
		}

		return files;

	}
	
}
