package com.sydalia.infra.setup.components.entries.server;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.components.installers.server.ListenerStartupWait;
import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.infra.setup.core.server.ServerCheckMainAndProxy;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.process.GuiInteractiveWrapperStandardLog;

/**
 * waits for the server listener to start up and verifies the server is ok for installation;
 * on failure the user gets the options of retry, abort and, if enabled in the settings, ignore.
 */
public class ServerAutomaticWaitForStartupLoop extends GuiInteractiveWrapperStandardLog {

	private String m_serverFullName;
	private int m_serverPort;
	private DbProxy m_dbProxy;
	
	public ServerAutomaticWaitForStartupLoop(String serverFullName, int serverPort, GuiApi api, DbProxy dbProxy) throws PssInternalException {
		super(api, SetupLogger.getLogger());
		setIncludeRetry(true);
		setIncludeAbort(true);
		// The ignore option is offered only when the general ignore setting is enabled.
		setIncludeIgnore(SetupRegistrySettings.getInstance().getSettingGeneralIgnore());
		
		m_serverFullName = serverFullName;
		m_serverPort = serverPort;
		m_dbProxy = dbProxy;
	}
	
	@Override
	protected void doUnsafeProcess() throws PssInternalException {
		// Order matters: wait for the listener to start, then verify the server for installation,
		// using the same name and port.
		new ListenerStartupWait(m_serverFullName, m_serverPort, true, getGuiApi(), false).waitForStartup();
		
		ServerCheckMainAndProxy checkMainAndProxy = 
				new ServerCheckMainAndProxy(m_dbProxy, m_serverFullName, m_serverPort);

		checkMainAndProxy.verifyOkForInstallation(false);
	}

	/**
	 * An ignored failure is dropped here, not rethrown, so setup continues past it.
	 */
	@Override
	protected void handleSkipIgnore(PssInternalException pssInternalException) throws PssInternalException {
		// do nothing
	}

}
