/*
 * Runs the post-server steps of the upgrade for the current server. install removes the old focal
 * installations and repoints collector installations to the TPM focal, then removes any web client
 * collector installation. It then handles sync files for the server's proxy, calls
 * UpgradeBa.deleteSts, restarts all agents on the server, and finally sends an UPGRADE_SERVER_DONE
 * informer request. The other update hooks are empty, report zero disk space and ignore their
 * initialization data, so install is the only method here that does work.
 */
package com.sydalia.infra.upgrade.v90tov95.updates;

import com.sydalia.dotnet.setup.components.RegisteredProductDotNet;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstallations;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.entities.EntityInstallation;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.informer.InformerParameters;
import com.sydalia.shared.util.informer.InformerRequestor;
import com.sydalia.shared.sync.core.SyncWrapper;
import com.sydalia.shared.util.update.InterfaceUpdateClass;
import com.sydalia.shared.util.update.InterfaceUpdateClassUtilities;
import com.sydalia.tpm.setup.components.RegisteredProductTpm;
import com.sydalia.web.setup.components.RegisteredProductWeb;
import com.sydalia.web.setup.components.types.InstallationCodeWebClientCollector;

import org.jdom.Element;

public class PostServerUpgrade implements InterfaceUpdateClass{

	/* (non-Javadoc)
	 * @see com.sydalia.shared.util.update.InterfaceUpdateClass#createPreActionItems(com.sydalia.shared.util.update.InterfaceUpdateClassUtilities)
	 */
	@Override
	public void createPreActionItems(InterfaceUpdateClassUtilities utilities)
			throws PssInternalException {}

	/* (non-Javadoc)
	 * @see com.sydalia.shared.util.update.InterfaceUpdateClass#getDiskSpaceRequirements(com.sydalia.shared.util.update.InterfaceUpdateClassUtilities)
	 */
	@Override
	public long getDiskSpaceRequirements(InterfaceUpdateClassUtilities utilities)
			throws PssInternalException {
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.sydalia.shared.util.update.InterfaceUpdateClass#install(com.sydalia.shared.util.update.InterfaceUpdateClassUtilities)
	 */
	@Override
	public void install(InterfaceUpdateClassUtilities utilities)
			throws PssInternalException {
	    // The server is loaded by the id the update framework reports as current, and every later
	    // step works on this one record and its proxy.
	    DbServer dbServer = DbServer.loadById(utilities.getCurrentServerId(), true);
	    // Old focal and web client collector installations are removed before sync files are
	    // handled and agents started, so the agents start with the reduced set of installations.
	    removeOldFocal(dbServer);
	    removeWebClientCollector(dbServer);
	    
	    SyncWrapper.handleSyncFiles(dbServer.getProxy());
	    UpgradeBa.deleteSts(utilities);
	    
	    // Agents start only after the cleanup and sync steps above, and the informer message is
	    // sent once this call returns.
	    utilities.agentsStartAllOnCurrentServer(true,true);
	    inform(dbServer);
	}
	
	/**
	 * Removes the web product's client collector installation on this server if there is one; a
	 * null lookup means nothing is installed and the method returns without changes.
	 */
	private void removeWebClientCollector(DbServer dbServer) throws PssInternalException{
	    InstallationCodeWebClientCollector installationCodeWebClientCollector = new InstallationCodeWebClientCollector();
	    DbInstallation installation = DbInstallation.loadByServerProductAndType(dbServer, RegisteredProductWeb.PRODUCT_CODE, installationCodeWebClientCollector, false, false);
	    if(installation == null){
            return;
        }
	    EntityInstallation entityInstallation = new EntityInstallation(installation);
	    entityInstallation.remove(true);
	}
	
	/**
	 * Queues one informer request for the infrastructure product's BA installation, keyed by this
	 * server's proxy id with the message code UPGRADE_SERVER_DONE, and sends it at once.
	 */
	private void inform(DbServer dbServer) throws PssInternalException{
		InformerParameters parameters = new InformerParameters(RegisteredProductInfrastructure.PRODUCT_CODE.getCode(),
				   RegisteredProductInfrastructure.INSTALLATION_BA.getCode(),
				   null, 
				   dbServer.getProxy().getId(),
				   "UPGRADE_SERVER_DONE");
    	InformerRequestor requestor = new InformerRequestor();
    	requestor.addRequest(parameters);
    	requestor.send();
	}
	
	/**
	 * Applies the focal cleanup to the J2EE and .NET products, each paired with its own collector
	 * installation type.
	 */
	private void removeOldFocal(DbServer dbServer) throws PssInternalException{
		removeOldFocal(dbServer, RegisteredProductJ2ee.PRODUCT_CODE, RegisteredProductJ2ee.INSTALLATION_COLLECTOR);
		removeOldFocal(dbServer, RegisteredProductDotNet.PRODUCT_CODE, RegisteredProductDotNet.INSTALLATION_COLLECTOR);
	}
	
	/**
	 * Deletes the product's FOCAL installation on this server if present, then points every
	 * installation of the given collector type under the server's proxy at the TPM focal
	 * installation. The repointing runs even when no old focal existed.
	 */
	private void removeOldFocal(DbServer dbServer, ProductCode productCode, InstallationCode installationCollector) throws PssInternalException{
		DbInstallation installation = DbInstallation.loadByServerProductAndType(dbServer, productCode, InstallationCode.FOCAL, false, false);
		if (installation != null){
			EntityInstallation entityInstallation = new EntityInstallation(installation);
			entityInstallation.remove(true);
		}
		DbProxy dbProxy = dbServer.getProxy();
		DbInstallation newFocal = RegisteredProductTpm.TYPE_FOCAL.getInstalledDbInstallation(dbProxy);
		DbInstallations installationsIDC = DbInstallations.loadByProxyAndType(dbProxy, installationCollector, true);
		// Each collector installation is saved on its own right after its focal is changed.
		for (DbInstallation installationIDC : installationsIDC){
			installationIDC.setFocal(newFocal);
			installationIDC.update();
		}
	}

	/* (non-Javadoc)
	 * @see com.sydalia.shared.util.update.InterfaceUpdateClass#rollback(java.lang.Throwable, com.sydalia.shared.util.update.InterfaceUpdateClassUtilities)
	 */
	@Override
	public void rollback(Throwable throwable, InterfaceUpdateClassUtilities utilities)
			throws PssInternalException {}

	/* (non-Javadoc)
	 * @see com.sydalia.shared.util.update.InterfaceUpdateClass#initialize(org.jdom.Element)
	 */
	@Override
	public void initialize(Element initData) throws PssInternalException {}

}
