/*
 * Loads the manual schema settings XML from the product folder and writes it into the registry
 * under the infrastructure setup path. It writes either through the installed main database
 * server's proxy or through the calls that take no proxy, as chosen by the constructor flag. The
 * MainThread flag is set to match the chosen side while the work runs.
 */
package com.sydalia.infra.upgrade.v87Tov90.tasks.implementors;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.upgrade.v87Tov90.tasks.UpgradeTask;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.xml.XmlBuilder;

import org.jdom.Element;

public class UpdateRegistrySpecific extends UpgradeTask{

	/**
	 * Set once in the constructor; true sends doWork to handleProxy, false to handleMain.
	 */
	private boolean m_isProxyUpgrade;
	
	public UpdateRegistrySpecific(boolean isProxyUpgrade){
		
		m_isProxyUpgrade = isProxyUpgrade;
		
	}
	
	@Override
	protected void doWork() throws PssInternalException {
		// Saved so the finally block can restore the caller's flag even when a branch throws,
		// since both branches overwrite it.
		boolean isMain = MainThread.isMainThread();
		try{
			if(m_isProxyUpgrade){
				handleProxy();
				
			}else{
				handleMain();
			}
		}finally{
			MainThread.setMainThread(isMain);
		}
	}

	private void handleMain() throws PssInternalException {
		MainThread.setMainThread(true);
		DbProxy main = RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbServer().getProxy();
		Element manualSchemaRoot = getManualSchemaSettings();
		// The directory is created first, then setTree writes the parsed root under the setup
		// path.
		QuickRegistry.createDir("/registry/products/infrastructure/setup/manual-schema-settings/",main);
		QuickRegistry.setTree("/registry/products/infrastructure/setup", manualSchemaRoot,main);
	}

	private Element getManualSchemaSettings() throws PssInternalException {
		XmlBuilder registrySettings = new XmlBuilder("./products/i3fp/" + "registry/products/infrastructure/setup/manual-schema-settings.xml");
		return registrySettings.getRoot();
	}

	private void handleProxy() throws PssInternalException {
		MainThread.setMainThread(false);
		Element manualSchemaRoot = getManualSchemaSettings();
		QuickRegistry.createDir("/registry/products/infrastructure/setup/manual-schema-settings/");
		QuickRegistry.setTree("/registry/products/infrastructure/setup", manualSchemaRoot);
	}
}
