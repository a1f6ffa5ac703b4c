/*
 * Off the main thread, asks the main component for every server's version and status and keeps
 * them keyed by server id. The reply is a rowset whose rows hold id, version and status-code.
 * loadVersions fills two maps from it, and the getters look up the focal server or a given server
 * there. The cache-path constructor also saves each successful reply to a file and reads that file
 * back when the request fails.
 */
package com.sydalia.infra.update.core.version;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.update.UpdateLogger;
import com.sydalia.infra.update.core.server.ServerStatus;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.xml.XMLUtility;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.File;
import java.util.HashMap;

import org.jdom.Element;

public class ServersVersionsFromProxy {

	/**
	 * Versions are kept as raw strings and are parsed into UpdateVersion only when asked for, so a
	 * malformed version fails at lookup time.
	 */
	private HashMap<Integer,String> m_serversVersions;
	private HashMap<Integer,ServerStatus> m_serversStatus;
	
	public ServersVersionsFromProxy() throws PssInternalException{
		MainThread.verifyNotMainThread();
		
		m_serversVersions = new HashMap<Integer,String>();
		m_serversStatus = new HashMap<Integer,ServerStatus>();
		loadVersions(requestVersions());
	}
	
	/**
	 * Keeps each answer of the main in the cache file, and reads the last one kept when the main
	 * does not answer.
	 */
	public ServersVersionsFromProxy(String cachePath) throws PssInternalException{
		MainThread.verifyNotMainThread();
		
		m_serversVersions = new HashMap<Integer,String>();
		m_serversStatus = new HashMap<Integer,ServerStatus>();
		Element response;
		try {
			response = requestVersions();
		} catch (PssInternalException e) {
			// Without a cache file the request failure propagates. With one, the last saved reply
			// is loaded instead and the failure is only logged.
			if (!new File(cachePath).exists()) throw e;
			UpdateLogger.fine("versions read from " + cachePath, e);
			loadVersions(new XmlBuilder(cachePath).getRoot());
			return;
		}
		// The reply is saved before it is loaded, so the file holds the latest reply received.
		new XmlPrinter(response).print(cachePath);
		loadVersions(response);
	}
	
	private Element requestVersions() throws PssInternalException {
		// A single get-servers-versions request is sent, and only the first response is used.
		Requestor requestor = new Requestor("in-update-simple","/main");
		requestor.addRequest("get-servers-versions");
		requestor.sendRequests();
		
		Element response = requestor.getFirstResponse();
		UpdateLogger.fine("proxy versions response " + new XmlPrinter(response));
		return response;
	}
	
	private void loadVersions(Element response) throws PssInternalException {

		// Each row's id, version and status-code are read with the mandatory getters. A repeated
		// id keeps the values of the last row.
		for (Element row : XMLUtility.getChildren(response.getChild("rowset"), "row")) {
			int id = XMLUtility.getChildTextMandatoryAsInt(row, "id");
			String version = XMLUtility.getChildTextMandatory(row, "version");
			String status = XMLUtility.getChildTextMandatory(row, "status-code");
			m_serversVersions.put(id,version);
			m_serversStatus.put(id,ServerStatus.produce(status));
		}
	}
	
	public String getFocalVersion() throws PssInternalException {
		DbServer focalServer = RegisteredProductInfrastructure.TYPE_FOCAL.getInstalledDbInstallationAnywhereInDb().getServer();
		// Null when the reply had no row for the focal server.
		return m_serversVersions.get(focalServer.getId());
	}

	public boolean isActionRequired() {
		// Any server not up to date means action is required. An empty reply means none is.
		for(ServerStatus status:m_serversStatus.values()){
			if(status.isUpToDate() == false) return true;
		}
		return false;
	}

	public UpdateVersion getServerVersion(DbServer i_server) throws PssInternalException {
		String version = m_serversVersions.get(i_server.getId());
		if(version == null){
			throw new InfraException(null,"missing version for " + i_server.getNiceDescription());
		}
		return new UpdateVersion(version);
	}
}
