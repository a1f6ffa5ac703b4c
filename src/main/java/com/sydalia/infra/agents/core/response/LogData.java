/*
 * Holds one row of the agent log listing: a translated title, the file path, the server holding
 * the file and, when available, its size and modification time. The constructor resolves the
 * server and asks the shared ServersFiles for file info. toXml then renders a row, or returns null
 * when the file is not known to exist, so AgentResponseLog leaves that entry out.
 */
package com.sydalia.infra.agents.core.response;

import com.sydalia.infra.agents.AgentsLogger;
import com.sydalia.infra.agents.core.agent.AgentBase;
import com.sydalia.infra.db.DbServer;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.PsDateFormat;
import com.sydalia.shared.util.files.FileInfo;
import com.sydalia.shared.util.ui.UiMessage;

import org.jdom.Element;

public class LogData
{
	private static final String LOG_ID = "ID"; // translated to message
	public static final String LOG_FILE = "FILE"; // the file itself
	public static final String LOG_SIZE = "SIZE"; // empty if no file info was received
	private static final String LOG_MODIFIED = "TIME";
	private static final String LOG_IS_IVP = "IVP";
	
	public static final String LOG_SERVER_ID = "SERVER_ID";
	public static final String LOG_SERVER_NAME = "SERVER";
	
	private String m_id;
	private String m_file;
	private long m_size;
	private long m_modifiedTime;
	private boolean m_exists;
	private boolean m_gotInfo;
	private boolean m_isIvp;
	private DbServer m_server;
	
	public LogData(ServersFiles serversFiles, AgentBase agent, String logId, 
						String logFile, boolean isIvp, String serverName) throws PssInternalException
	{
		// A remote log is looked up by name among the servers behind the same proxy as the agent's
		// server.
		DbServer agentServer = DbServer.loadById(agent.getServerId(), true);
		if(serverName == null)
		{
			m_server = agentServer; // log is on same server as agent
		}
		else
		{
			m_server = DbServer.loadByProxyAndName(agentServer.getProxy(), serverName, false, true); // log is on different server
		}
		
		try
		{
			// Non-numeric ids fall back to the fixed title Log File instead of failing the whole
			// listing.
			int id = Integer.parseInt(logId); // the log id is a resource number
			m_id = new UiMessage(id).getText(agent.getAgents().getLanguage(), false);
		}
		catch (Exception e)
		{
			AgentsLogger.getLogger().config("1001605", "cannot translate - ignoring", null, e);
			m_id = "Log File";
		}
		m_file = logFile;

		m_gotInfo = false; // set only when the file info was received
		m_isIvp = isIvp;
		// The IVP entry has no file to query: it is always shown, with TIME and SIZE left empty
		// because m_gotInfo stays false.
		if (m_isIvp)
		{
			m_exists = true;
			m_size = 0;
			m_modifiedTime = 0;
		}
		else
		{
    		FileInfo info;
    		try
    		{
    			info = serversFiles.getFileInfo(m_server, m_file);
    		}
    		catch (InfraException e)
    		{
    			AgentsLogger.getLogger().fine("error getting file (" + m_file + ") info from server (" + m_server.getName() + ")", e);
    			m_gotInfo = false;
    			// Returning here leaves m_exists false, so toXml returns null and this log is left
    			// out of the rowset.
    			return;
    		}	
    		
    		m_gotInfo = true;
    		
    		if (info == null || !info.exists())
    		{
    			m_exists = false;
    		}
    		else
    		{
    			m_exists = true;
    			m_size = info.getSize();
    			m_modifiedTime = info.getModifiedTime();
    		}
		}
	}

	public Element toXml() throws PssInternalException
	{
		if (!m_exists)
		{
			return null;
		}
		
		Element log = new Element("row");
		log.addContent(new Element(LOG_ID).setText(m_id));
		log.addContent(new Element(LOG_FILE).setText(m_file));
		String modified = "";
		String size = "";
		// Without file info, TIME and SIZE are written as empty strings rather than an epoch date
		// and zero.
		if(m_gotInfo)
		{
			modified = PsDateFormat.formatGMT(m_modifiedTime);
			size = Long.toString(m_size);
		}
		log.addContent(new Element(LOG_MODIFIED).setText(modified));
		log.addContent(new Element(LOG_SERVER_ID).setText(Integer.toString(m_server.getId())));
		log.addContent(new Element(LOG_SERVER_NAME).setText(m_server.getName()));
		log.addContent(new Element(LOG_SIZE).setText(size));
		log.addContent(new Element(LOG_IS_IVP).setText(Boolean.toString(m_isIvp)));
		return log;
	}
}
