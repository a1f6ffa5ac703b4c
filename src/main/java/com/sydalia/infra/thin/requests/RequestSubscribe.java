/*
 * Serves the subscribe service by finding the first reachable SSL listener and then either
 * handling the request in this process or forwarding it to that listener. subscribe sets
 * m_sslServer first and m_isRouting from it, and serverClassFunction reads both afterwards. In
 * local handling, the request XML's user, clear password, full and check-only fields drive
 * ThinSubscribe, and the answer is a '0' status byte followed by the produced zip. On failure the
 * answer is a '1' byte followed by the error's stack trace text. When routing, the remote reply is
 * copied through unchanged.
 */
package com.sydalia.infra.thin.requests;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbServers;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.thin.ThinServerLogger;
import com.sydalia.infra.thin.core.server.add.ThinSubscribe;
import com.sydalia.shared.communication.ClientData;
import com.sydalia.shared.communication.ClientRequestor;
import com.sydalia.shared.util.communication.CommunicationVerifier;
import com.sydalia.shared.communication.ServerClassDataInterface;
import com.sydalia.shared.communication.ServerClassInterface;
import com.sydalia.shared.communication.SiteConfigParms;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.streams.EnhancedInputStream;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.File;
import java.io.InputStream;

import org.jdom.Element;

public class RequestSubscribe implements ServerClassInterface{
	public static final String SERVICE_ID = "in-thin-subscribe";
	public static final String FULL = "full";
	public static final String USER = "user";
	public static final String CHECK_ONLY = "check-only";
	public static final String CLEAR_PASSWORD = "clear-password"; 
	/**
	 * Open stream on the produced zip. Only handleLocally sets it, and only outside check-only
	 * mode; serverClassFunction closes it after copying.
	 */
	private InputStream m_fileInput;
	/**
	 * Zip path returned by ThinSubscribe.doSubscribe; the file is deleted once it has been
	 * streamed.
	 */
	private String m_zipFile;
	/**
	 * True when the reachable SSL listener is not the local database server; the routed reply is
	 * then already written, so serverClassFunction adds nothing.
	 */
	private boolean m_isRouting;
	private DbServer m_sslServer;
	@Override
	public void serverClassFunction(ServerClassDataInterface myData)  throws Exception{
		try{
			subscribe(myData);
		}catch (Exception e) {
		    // Returning here means no '0' byte follows the '1' and error text that handleError
		    // wrote.
		    handleError(e ,myData);
		    return;
		}
		if(!m_isRouting){
			myData.getOutputStream().write('0');
			if(m_fileInput != null){
				EnhancedInputStream util = new EnhancedInputStream(m_fileInput);
				// Keeps the caller's output stream open after the copy, so the framework still
				// owns it.
				util.setCloseOutputOnEnd(false);
				try{
					util.copyTo(myData.getOutputStream());
				}finally{
					// The zip is closed and deleted once streaming to the caller ends. In check-only mode
					// m_fileInput stays null, so no file is streamed or deleted.
					try{
						m_fileInput.close();
					}finally{
						new File(m_zipFile).delete();
					}
				}
			}
		}
	}
	/**
	 * Logs the failure, then writes '1' and the message stack trace as bytes. A failure while
	 * writing is swallowed, so the original error is never replaced.
	 */
	private void handleError(Exception e, ServerClassDataInterface myData) {
		try {
			ThinServerLogger.getLogger().warning("1000027", "subscribe failed", new Object[] { e.getMessage() }, e);
			myData.getOutputStream().write('1');
			String error = PssInternalException.getMessageStackTrace(e,false);
			byte[] buffer = EnhancedString.getBytes(error);
			myData.getOutputStream().write(buffer);
		} catch (Exception e1) {
			//do nothing
		}
	}

	private void subscribe(ServerClassDataInterface myData) throws PssInternalException {
		MainThread.setMainThread(true);
		// Order matters: getIsRouting compares the local server with m_sslServer, so m_sslServer
		// must be set first.
		getSslServer();
		getIsRouting();
		if (m_isRouting) {
			handleRouting(myData);
		}else{
			handleLocally(myData);
		}
	}

	private void getIsRouting() throws PssInternalException {
		DbServer local = new SiteConfigParms().getLocalDbServer();
		// If the chosen SSL listener runs on the local database server, the request is handled
		// here; any other server means forwarding.
		if (local.equals(m_sslServer)) {
			m_isRouting = false;
		}else{
			m_isRouting = true;
		}
	}

	private void getSslServer() throws PssInternalException {
		DbServers dbServers = DbServers.loadAll(true,true);
		dbServers = dbServers.filterBySsl(true);
		// With zero SSL servers, it fails with error 23044 before any listener is probed.
		if (dbServers.size() == 0) {
			throw new InfraException(23044, "must have one SSL listener");
		}
		Exception error = null;
		// Takes the first server whose listener verifies. For example, with A down and B up, A's
		// failure is recorded and B is chosen. If every server fails, the last failure is wrapped
		// as "SSL listener down".
		for(DbServer server: dbServers){
			try{
				new CommunicationVerifier().verifyListener(server);
				m_sslServer = server;
				return;
			}catch(Exception e){
				error = e;
			}
		}
		throw new InfraException(error,"SSL listener down");
	}

	private void handleLocally(ServerClassDataInterface myData) throws PssInternalException {
		Element request = myData.getXml().getRootElement();
		String user = XmlUtility.getChildTextMandatory(request, USER);
		String clearPassword = XmlUtility.getChildTextMandatory(request, CLEAR_PASSWORD);
		// full defaults to true when absent, while check-only must be present.
		boolean full = XmlUtility.getChildTextAsBooleanWithDefault(request, FULL,true);
		boolean checkOnly = XmlUtility.getChildTextMandatoryAsBoolean(request, CHECK_ONLY);
		m_zipFile = new ThinSubscribe(user,clearPassword,full).doSubscribe(checkOnly);
		// In check-only mode the path is kept but no stream is opened, so the caller receives only
		// the '0' byte.
		if (checkOnly) {
			return;
		}
		m_fileInput =new EnhancedFile(m_zipFile).getInputStream();
	}

	private void handleRouting(ServerClassDataInterface localData) throws PssInternalException {
		// Addresses the chosen listener's server by its id.
		String alias = "/server_id/" + m_sslServer.getId();
		ClientData routedData = new ClientData(localData.getXml());
		ClientRequestor requestor = new ClientRequestor(RequestSubscribe.SERVICE_ID, alias);
		// Sends the same request XML to the same service on that server; its returned stream is
		// then copied to the caller.
		routedData = requestor.sendAndReceive(routedData);
		EnhancedInputStream util = new EnhancedInputStream(routedData.getReturnedInputStream());
		util.setCloseOutputOnEnd(false);
		util.copyTo(localData.getOutputStream());
	}

}
