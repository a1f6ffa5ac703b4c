package com.sydalia.infra.eventviewer;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.harvester.core.HarvesterManager;
import com.sydalia.shared.communication.ClientData;
import com.sydalia.shared.communication.ClientRequestor;
import com.sydalia.shared.communication.CommunicationRootFolder;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.util.controller.Controller;
import com.sydalia.shared.util.controller.verify.TaskParameters;
import com.sydalia.shared.util.streams.EnhancedInputStream;
import com.sydalia.shared.util.xml.XmlBuilderTraced;

import java.io.File;

import org.jdom.Document;
import org.jdom.Element;

/**
 * <p/>
 * This class performs a data upload routine from a single server to the HUB Server
 * <p/>
 * Upload routine tasks:
 * 1) Run the eventviewer script on the server
 * 2) Raw data download
 * 3) Update the local events directory of the server
 */
public class UploadServer implements Runnable {
	/**
	 * The dbServer used to perform the upload routine
	 */
	private DbServer m_server;

	private static final String UPLOAD_FOLDER = "logs/events/upload";

	private static final String CACHE_PREFIX = "EventViewer_";

	/**
	 * @param server server from which the data is uploaded
	 * @throws PssInternalException
	 */
	public UploadServer(DbServer server) throws PssInternalException {
		m_server = server;
	}

	/**
	 * the method performs upload of eventviewer information from the server in
	 * <code>m_server</code> and updates the local events directory.
	 * 
	 * @throws PssInternalException
	 */
	public void perform() throws PssInternalException {
		// Nothing is contacted unless the controller allows the "EventsViewer" task for this
		// server.
		if (!canRun()) return;
		EventsLogger.getLogger().fine("runing script on server " + m_server.getName());
		// The script runs before harvesting so the harvest collects the .evt files it just wrote.
		// Its failures are only logged, so the harvest still runs.
		runScript();
		EventsLogger.getLogger().fine("runing harvester on server " + m_server.getName());
		harvest();
		// This runs even when the script or harvest failed, because both only log their errors.
		new DirectoryUpdater().update(CommunicationRootFolder.getRootFolder() + DirectoryUpdater.EVT_DATA_FILES_RELATIVE_PATH + File.separatorChar + m_server.getId());
	}

	private boolean canRun() throws PssInternalException {
		// Without PW installed the controller is never asked.
		if (!EventsRefresh.isPWInstalled()) {
			return false;
		}
		TaskParameters taskParameters = new TaskParameters();
		taskParameters.addServer(m_server.getName());
		taskParameters.addProduct("PW/FP");
		return Controller.getInstance().canRun("EventsViewer", taskParameters);
	}

	/**
	 * harvest events files from the server in <code>m_server</code>
	 * 
	 * @throws PssInternalException
	 */
	private void harvest() throws PssInternalException {
		// A relative path, so it resolves against the process working directory. The harvest
		// writes its .evt files here.
		File f = new File(DirectoryUpdater.EVT_DATA_FILES_RELATIVE_PATH + File.separatorChar + m_server.getId());
		// A folder that cannot be created is only logged; the harvest is still attempted.
		if (!f.isDirectory() && !f.mkdirs()) {
			EventsLogger.getLogger().warning("1000606", "cannot create folder", new Object[] { f.getAbsolutePath() });
		}

		// The cache name is per server, e.g. server id 7 gives "EventViewer_7".
		HarvesterManager harvester = new HarvesterManager(CACHE_PREFIX + m_server.getId(), m_server);

		try {
			harvester.addFolderTransfer(UPLOAD_FOLDER, ".evt", DirectoryUpdater.EVT_DATA_FILES_RELATIVE_PATH + File.separatorChar + m_server.getId());
			harvester.harvest();
		} catch (Exception ex) {
			// Harvest failures are logged and swallowed so the directory update still runs.
			EventsLogger.getLogger().warning("1000602", "harvest failed", new Object[] { m_server.getName() }, ex);
		}
	}

	/**
	 * Hook that takes care of harvesting data from and to the server.
	 */
	@Override
	public void run() {
		try {
			perform();
		} catch (PssInternalException ex) {
			String serverName;
			try {
				// Getting the name can itself throw, so the log falls back to the numeric id.
				serverName = m_server.getName();
			} catch (Exception ex1) {
				serverName = Integer.toString(m_server.getId());
			}
			EventsLogger.getLogger().log(Level.WARNING, "1000605", null, new Object[] { serverName, ex }, ex);
		}
	}

	/**
	 * runs the eventviewer script on the server
	 * 
	 * @throws PssInternalException
	 */
	private void runScript() throws PssInternalException {
		ClientRequestor requestor = new ClientRequestor("in-eventviewer", "/server_id/" + m_server.getId());
		// Set before sending, because the script on the remote server may run for a long time.
		requestor.setTimeout(100000);
		try {
			Document doc = new Document(new Element("eventviewer"));
			ClientData data = new ClientData(doc);
			data = requestor.sendAndReceive(data);
			String strTmp;
			EnhancedInputStream is = new EnhancedInputStream(data.getReturnedInputStream());
			strTmp = is.loadToString();
			try {
				// The response is parsed only to check it; a parse failure is logged at fine level
				// and ignored.
				XmlBuilderTraced.loadString(strTmp).getRoot();
			} catch (Exception ex) {
				EventsLogger.getLogger().fine("parse response failed:" + strTmp, ex);
			}
		} catch (Exception ex) {
			EventsLogger.getLogger().log(Level.FINE, "-1", "run screept failed.", null, ex);
		}
	}
}
