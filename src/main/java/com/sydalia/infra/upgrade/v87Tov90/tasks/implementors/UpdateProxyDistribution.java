/*
 * Upgrade step that resets the setup distribution registry tree of every database proxy except the
 * main server's. Each tree is replaced by a distribution element holding one empty installer_v87
 * child. DbProxies.loadAll supplies the proxies, and each one that is not the main proxy goes
 * through updateProxyDistirbutionFile in turn.
 */
package com.sydalia.infra.upgrade.v87Tov90.tasks.implementors;

import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.upgrade.v87Tov90.tasks.UpgradeTask;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.xml.XMLUtility;

import org.jdom.Element;

public class UpdateProxyDistribution extends UpgradeTask {
	/**
	 * Element name written as the only child of each rewritten distribution tree.
	 */
	public static final String INSTALLER_V87 = "installer_v87";
	@Override
	protected void doWork() throws PssInternalException {
		DbProxies dbProxies = DbProxies.loadAll(true);
		int mainId = RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbServer().getProxy().getId(); 
		for(DbProxy dbProxy : dbProxies) {
			// the main server's proxy is left as is
			if( dbProxy.getId() == mainId ){
				continue;
			}
			updateProxyDistirbutionFile(dbProxy);
		}
	

	}
	
	private void updateProxyDistirbutionFile(DbProxy dbProxy) throws PssInternalException 
	{
		// The proxy's current tree and the new root go to XMLUtility.deleteAndAddContent. The root
		// is then stored for that proxy only, under the setup path one level above distribution.
		Element distribution = QuickRegistry.getTree("/registry/products/infrastructure/setup/distribution", dbProxy);
		Element root = new Element("distribution");
		root.addContent(new Element(INSTALLER_V87));
		XMLUtility.deleteAndAddContent(distribution, root);
		QuickRegistry.setTree("/registry/products/infrastructure/setup/", root, dbProxy);
	}
}
