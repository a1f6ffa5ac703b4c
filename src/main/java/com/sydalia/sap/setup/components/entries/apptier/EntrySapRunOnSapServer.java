/*
 * Base for entries that must run work on the server hosting the SAP focal component. execute
 * resolves that server, delegates to executeOnServer, and records whether the work actually ran.
 * setDone reports completion only when it did. The server is the installed focal server if there
 * is one. Otherwise a named or default server is used, and the focal packages are transferred to
 * it first. isScopeChange compares the configured focal server name with the server last used.
 */
package com.sydalia.sap.setup.components.entries.apptier;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.collection.entries.predefined.focal.EntryFocalDefaultServer;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.sap.setup.components.RegisteredProductSap;
import com.sydalia.sap.setup.components.files.PackagesSpecifierSapFocal;
import com.sydalia.sap.setup.components.types.ComponentInstallationTypeSapFocal;
import com.sydalia.shared.exception.PssInternalException;

@SuppressWarnings("serial")
public abstract class EntrySapRunOnSapServer extends CollectionEntryNoResponse {
	/**
	 * This is the server resolved by the last execute, or null if none was found or execute has
	 * not run.
	 */
	private DbServer m_focalPointServer;
	/**
	 * This is true only when executeOnServer ran without throwing, and setDone uses it to veto
	 * completion.
	 */
	private boolean m_done;
	
	public EntrySapRunOnSapServer(SetupProcess setupProcess) throws PssInternalException{
		super(setupProcess);
		addScope("detected-proxy-id");
	}

	protected void updateProgress(int weight, boolean end) throws PssInternalException{
	}

	@Override
	public int getExpectedTime(){
		return 60;
	}
	
	@Override
	protected final void execute() throws PssInternalException{
		m_focalPointServer = getServerToRunOn();
		if(m_focalPointServer != null){
			executeOnServer(m_focalPointServer);
			m_done = true;
		}else{
			m_done = false;
		}
	}
	
	@Override
	public void setDone(boolean done, boolean simulate){
		// Completion is reported as done only when the caller says done and the last execute found
		// a server. For example, setDone(true, false) with no server passes false.
		super.setDone(done && m_done, simulate);
	}
	
	protected abstract void executeOnServer(DbServer server) throws PssInternalException;

	protected DbServer getServerToRunOn() throws PssInternalException{
		DbServer server;
		String focalServer;
		DbProxy proxy;
		ComponentInstallationTypeSapFocal focalType;
		SetupProcess setupProcess;
		PackagesSpecifierSapFocal filesHandler;

		setupProcess = getSetupProcess();
		proxy = setupProcess.getProxy();
		focalType = new ComponentInstallationTypeSapFocal();
		// An installed focal component takes priority, and the configured machine name is not
		// consulted in that case.
		if(focalType.isInstalled(proxy)){
			return RegisteredProductSap.TYPE_FOCAL.getInstalledDbServer(proxy);
		}else{
			focalServer = getFromDefaultsOrParameters("focal-server-machine-name", false);
			if(focalServer == null || focalServer.equals("")){
				// A null or empty configured name falls back to the default focal server name for
				// the proxy.
				focalServer = EntryFocalDefaultServer.getDefaultServerName(proxy, RegisteredProductSap.TYPE_FOCAL);
			}
			// With no name from either source, null is returned and execute marks the entry not
			// done.
			if(focalServer == null || focalServer.equals("")){
				return null;
			}
			server = DbServer.loadByProxyAndName(proxy, focalServer, false, true);
			filesHandler = new PackagesSpecifierSapFocal();
			// The focal packages are prepared and transferred to the server before it is returned,
			// with getExpectedTime, 60, passed as the time value.
			filesHandler.getFilesForInstallationComponent(setupProcess, server).prepareAndTransfer(setupProcess, getExpectedTime(), server);
			return server;
		}
	}

	@Override
	public boolean isScopeChange() throws PssInternalException{
		String focalServer;
		
		if(super.isScopeChange()){
			return true;
		}
		// With no configured focal name, only the base scope check counts.
		focalServer = getFromDefaultsOrParameters("focal-server-machine-name", false);
		if(focalServer == null){
			return false;
		}
		// When a name is configured but no server has been resolved yet, the scope counts as
		// changed.
		if(m_focalPointServer == null){
			return true;
		}
		// The scope is unchanged only when the names match exactly. For example, a last server
		// named A and a configured name of B make this return true.
		if(m_focalPointServer.getName().equals(focalServer)){
			return false;
		}
		return true;
	}

}
