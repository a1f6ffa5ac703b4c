/*
 * Gathers support files from a set of servers into one zip archive. The constructor settles the
 * mode, support type and output paths, and checks that the type's registry folder exists. It then
 * widens the caller's server collection with the focal servers of every proxy and the main
 * installation's server, and builds a handler for each. doWork runs rounds of pooled first-stage
 * work, a serial cross-server pass and pooled second-stage work, retrying on failure until the
 * user stops. Handlers report back through the synchronized progress methods.
 */
package com.sydalia.infra.supportfiles.core;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstallations;
import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbServers;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.supportfiles.SupportLogger;
import com.sydalia.shared.communication.CommunicationConnectException;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.requests.progress.user.notify.NotifyRequest;
import com.sydalia.shared.util.requests.progress.user.notify.NotifyRequestMessageNotification;
import com.sydalia.shared.util.taskpools.TaskPool;
import com.sydalia.shared.util.taskpools.TaskPoolSettings;
import com.sydalia.shared.util.time.EnhancedTime;
import com.sydalia.shared.util.ui.ButtonType;
import com.sydalia.shared.util.ui.UiButtons;
import com.sydalia.shared.util.ui.UiMessage;

import java.util.TreeSet;

/**
 * This class collects support files from servers.
 * A ServerHandler is created for each given server and for the focal servers of their proxies.
 * It works by the following steps:
 * 1) update gui that we are starting
 * 2) run all servers handlers (first stage, cross servers handling, second stage)
 * 3) if one or more handlers failed, ask user retry (retry-> go to step 1, else go to step 4)
 * 4) create zip and update gui
 */
public class SupportManager {
	public static final String SUPPORT_ZIP_FILE_NAME_ELEMENT = "zip-file-name";
	
	/**
	 * Set to the handler count in makeSupport; the completed count is reset only once there,
	 * before the retry loop.
	 */
	private int m_totalServersAmount;
	private int m_completedServersAmount;
	private GuiApi m_guiApi;
	private Mode m_mode;
	private SupportType m_type;
	/**
	 * A TreeSet with no comparator orders handlers by their natural ordering, so two handlers that
	 * compare equal keep only the first.
	 */
	private TreeSet<ServerHandler> m_serversHandlers = new TreeSet<ServerHandler>();
	private String m_outputFilePath;
	private String m_outputFolder;
	
	public SupportManager(GuiApi guiApi, String mode, String type, DbServers servers, String outputFileName) throws PssInternalException {
		m_guiApi = guiApi;
		m_mode = Mode.produce(mode);
		
		m_type = SupportType.getSupportType(type);
		// Must run before the handler loop, since each handler is given m_outputFolder.
		getSupportFolder(outputFileName);
		checkSupportType();
		
		// Calls addIfNotExists on the caller's own servers object, so the loop below iterates over
		// the widened collection.
		addFocalsServers(servers);
		
		for (DbServer dbServer: servers) {
			ServerHandler handler = new ServerHandler(dbServer, m_outputFolder, m_mode, this, m_type);
			m_serversHandlers.add(handler);
		}
	}
	
	private void checkSupportType() throws PssInternalException {
		// For example, the regular type gives
		// "/registry/products/infrastructure/support/products", and type "x" gives
		// ".../support/custom_support/x".
		String customPath = "/registry/products/infrastructure/support/" + m_type.getCustomFolderPrefix();
		try {
			QuickRegistry.getTree(customPath);
		}
		catch (PssInternalException e) {
			// Connection failures are rethrown unchanged so they are not reported as a missing
			// custom path.
			if (CommunicationConnectException.isConnectError(e)) {
				throw e;
			}
			
			InfraException supportException = new InfraException(e, "custom path (" + customPath + ") does not exist.");
			supportException.setErrorNumber(12112);
			supportException.setParameter("custom-path", customPath);
			throw supportException;
		}
		
		return;
	}
	
	private void getSupportFolder(String outputFileName) throws PssInternalException {
		// Handlers write under baseFolder/servers, and the default zip sits beside baseFolder.
		// makeZipAndDeleteSource cuts m_outputFolder at its last slash, so the whole baseFolder is
		// deleted after zipping.
		String baseFolder = "./support/support_" + m_mode.toString() + "_" + new EnhancedTime().getTimeForFileName();
		m_outputFolder = baseFolder + "/servers";
		if (outputFileName == null) {
			m_outputFilePath = baseFolder + ".zip";
		}
		else {
			m_outputFilePath = outputFileName;
		}
		
		// Creates the output file empty up front, before the registry check runs.
		new EnhancedFile(m_outputFilePath).createWithData("");
	}
	
	/**
	 * Do support
	 * @return return generated zip file path
	 * @throws PssInternalException in case of error
	 */
	public String doWork() throws PssInternalException {
		makeSupport();
		
		GuiApiProgress.updateProgressMessage(m_guiApi, new UiMessage(12104));
		GuiApiProgress.updateProgressCompleted(m_guiApi);
		
		return m_outputFilePath;
	}
	
	private void setStartupProgress() throws PssInternalException {
		// The total is one step per handler stage plus one, so 3 handlers give 3 × STAGES_AMOUNT +
		// 1.
		GuiApiProgress.updateProgress(m_guiApi, 0, m_serversHandlers.size() * ServerHandler.STAGES_AMOUNT + 1, "init support");
		GuiApiProgress.updateProgressMessage(m_guiApi, new UiMessage(12103));
	}
	
	/**
	 * Updated when a single server support is finished. 
	 */
	public synchronized void updateServerCompletion() throws PssInternalException {
		m_completedServersAmount++;
		UiMessage message = new UiMessage(12111, "Finish creating support %current%/%out-of% servers.");
		message.setParameter("current", m_completedServersAmount);
		message.setParameter("out-of", m_totalServersAmount);
		GuiApiProgress.updateProgressMessage(m_guiApi, message);
	}

	/**
	 * The progress amount is added to the running progress, and the message text is reused as its
	 * label.
	 */
	public synchronized void updateProgress(UiMessage uiMessage, int addToProgress) throws PssInternalException {
		GuiApiProgress.updateProgressMessage(m_guiApi, uiMessage);
		GuiApiProgress.updateProgress(m_guiApi, addToProgress, uiMessage.getText());

	}

	private void makeSupport() throws PssInternalException {
		SupportLogger.fine("make support starting");
		
		m_completedServersAmount = 0;
		m_totalServersAmount = m_serversHandlers.size();
		// The loop ends on a round with no failures or when the user does not choose retry. In
		// non-GUI mode userRetryRequest throws instead, so no zip is made.
		while (true) {
			setStartupProgress();
			handleAllServers();
			
			String failedServers = getFailedServers();
			if (failedServers.length() == 0) {
				break;
			}
			
			if (!userRetryRequest(failedServers)) {
				break;
			}
		}
	
		SupportUtil.makeZipAndDeleteSource(m_outputFilePath, m_outputFolder);
		SupportLogger.fine("make support done");
	}
	
	private void addFocalsServers(DbServers servers) throws PssInternalException {
		DbProxies dbProxies = new DbProxies();
		for (DbServer dbServer: servers) {
			dbProxies.addIfNotExists(dbServer.getProxy());
		}
		
		for (DbProxy proxy: dbProxies) {
			for (DbInstallation focal: DbInstallations.loadByProxyAndType(proxy, InstallationCode.FOCAL,false)) {
				servers.addIfNotExists(focal.getServer());
			}
		}
		// The main infrastructure server is always included, even if no given server points to it.
		servers.addIfNotExists(RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbServer());
	}
	
	private void handleAllServers() throws PssInternalException {
		// Each call blocks until every handler finishes, so cross-server handling sees completed
		// first-stage results.
		runServersThreads(true);
		handleCrossServers();
		runServersThreads(false);
				
		getFailedServers();
	}
	
	private void handleCrossServers() throws PssInternalException {
		// Each handler receives the full set, itself included.
		for (ServerHandler handler: m_serversHandlers) {
			handler.handleCrossServers(m_serversHandlers);
		}
	}
	
	private void runServersThreads(boolean firstStage) throws PssInternalException {
		TaskPool serversPool = createTaskPool();
		try {
			for (ServerHandler handler: m_serversHandlers) {
				ServerHandlerThread thread = new ServerHandlerThread(handler);
				// The same handler objects serve both stages and every retry round; only this flag
				// changes between runs.
				handler.setFirstStage(firstStage);
				serversPool.addTask(thread);
			}
		}
		finally {
			// Placed in finally so that, if queuing a task throws, already queued handlers still
			// finish before the exception leaves.
			serversPool.waitUntilAllComplete(true); // blocking wait until all finished
		}
	}
	
	private TaskPool createTaskPool() throws PssInternalException {
		// A new pool, sized from this registry value, is created for each stage.
		int size = QuickRegistry.getValueInt("/registry/products/infrastructure/support/settings/servers-threads-pool-size");
		TaskPoolSettings settings = new TaskPoolSettings("servers-support",0,size,0);
		TaskPool pool = new TaskPool (settings);
		pool.start();
		
		return pool;
	}
	
	/**
	 * Joins the names of handlers with an error, for example "a, b". An empty string means no
	 * server failed.
	 */
	private String getFailedServers() throws PssInternalException {
		String failed = "";
		boolean first = true;
		for (ServerHandler handler: m_serversHandlers) {
			if (handler.getError() == null) continue;
			
			if (first) {
				first = false;
			}
			else {
				failed += ", ";
			}
			failed += handler.getDbServer().getName();
		}
		
		return failed;
	}
	
	private boolean userRetryRequest(String failedServers) throws PssInternalException {
		InfraException e = new InfraException(null, "servers failed");
		e.setErrorNumber(12105);
		e.setParameter("servers", failedServers);
		
		// Without a GUI, a failure is raised as error 12105, with the failed names in its
		// "servers" parameter.
		if (!GuiApi.isGuiMode(m_guiApi)) {
			throw e;
		}
		
		UiButtons buttons = new UiButtons();
		buttons.add(ButtonType.RETRY);
		buttons.add(ButtonType.IGNORE);
		
		NotifyRequest userRequest = new NotifyRequestMessageNotification(buttons, e.getUiMessage());
		
		// Any answer other than RETRY is treated as ignore.
		ButtonType resp = m_guiApi.signalUserAction(userRequest, e).getButton();
		if (resp.equals(ButtonType.RETRY)) {
			return true;
		}
		else {
			return false;
		}
	}
}
