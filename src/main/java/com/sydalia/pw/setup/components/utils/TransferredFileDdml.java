/*
 * Describes the DDML archive shared by all flavors for a product, named "ddmls" or
 * "<infix>_ddmls", and binds it to the PW server. Both constructors pass a null server to the
 * parent and then set one. They use the server named by the "pw-server-machine-name" parameter
 * when the process has it, and otherwise the server of the PW focal installation loaded through
 * the process proxy.
 */
package com.sydalia.pw.setup.components.utils;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.files.transferred.TransferredFileZipForAll;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.server.Server;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.shared.exception.PssInternalException;

/**
 * DDML PUL file for PW
 */
public class TransferredFileDdml extends TransferredFileZipForAll {

	public TransferredFileDdml(SetupProcess process, ProductCode productCode) throws PssInternalException {
		super(null, productCode,"ddmls");

		updateServer(process);
	}
	public TransferredFileDdml(SetupProcess process, ProductCode productCode, String infix) throws PssInternalException {
		super(null, productCode, infix+"_ddmls");

		updateServer(process);
	}
	private void updateServer(SetupProcess process) throws PssInternalException {
		Server pwServer=process.getServers().getServerByParameter("pw-server-machine-name",false);
		DbServer pwDbServer;
		
		if (pwServer!=null){
			pwDbServer=pwServer.getDbServer();
		}else{
			// take active pw
			DbInstallation pwFocal=DbInstallation.loadByProductAndType(process.getProxy(), RegisteredProductPw.PRODUCT_CODE, InstallationCode.FOCAL, false, true); 
			pwDbServer=pwFocal.getServer();
		}
		
		setServer(pwDbServer);
	}
	

}
