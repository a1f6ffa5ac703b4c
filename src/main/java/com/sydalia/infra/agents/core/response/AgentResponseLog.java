/*
 * Turns an agent's log-listing reply into a rowset of log files. The status parent reads the reply
 * first, then each remaining line becomes a LogData, and an IVP entry is added when the agent has
 * IVP errors. All entries share one ServersFiles, so each server's logs directory is listed at
 * most once.
 */
package com.sydalia.infra.agents.core.response;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.xml.XMLUtility;

import java.util.LinkedList;

import org.jdom.Element;

public class AgentResponseLog extends AgentResponseStatus
{
	private LinkedList<LogData> m_logs = new LinkedList<LogData>();
	
	private static final String LOG = "LOG"; // line starts with LOG represents general log.
	private static final String REMOTE_LOG = "REMOTE_LOG"; // line starts with REMOTE_LOG represents a log file from another server in PS.
	
	@Override
	public void addResultXml(Element response) throws PssInternalException
	{
		super.addResultXml(response);
		Element main = new Element("rowset");
		for (LogData logData : m_logs)
		{
			Element logXml = logData.toXml();
			if (logXml != null)
			{
				main.addContent(logXml);
			}
		}
		
		// Without an original request the rows keep reading order; SIZE is marked numeric so it
		// sorts by value rather than as text.
		if(getOriginalRequest() != null)
		{
    		LinkedList<String> numeric = new LinkedList<String>();
    		numeric.add(LogData.LOG_SIZE);
    		XMLUtility xmlUtility = new XMLUtility();
    		xmlUtility.setNumericFields(numeric);
    		xmlUtility.handleSortAndFilter(main, getOriginalRequest(), true);
		}
		
		response.addContent(main);

	}

	@Override
	protected void analyzeResponse() throws PssInternalException
	{
    	// Must run first: it consumes the SUCCESS/FAIL and status lines and throws on FAIL, so no
    	// log lines are read then.
    	super.analyzeResponse(); 
    	ServersFiles serversFiles = new ServersFiles();
    	
    	readLogs(serversFiles);
    	addIvpLog(serversFiles);
	}
	
	private void addIvpLog(ServersFiles serversFiles) throws PssInternalException
	{
		if (getAgent().getIvpErrors().length() > 0)
		{
			LogData ivpLog = new LogData(serversFiles, getAgent(), "11500", "", true, null); // 11500- Errors from the last check environment operation
			m_logs.add(ivpLog);
		}
	}

	private void readLogs(ServersFiles serversFiles) throws PssInternalException
	{
		while(true)
		{
			String line = readLine();
			if(line == null)
			{
				return;
			}
			
			// REMOTE_LOG does not start with LOG, so the order of these checks is harmless; lines
			// with neither prefix, or with no colon, are skipped.
			if(line.startsWith(LOG))
			{
				addLogData(serversFiles, line, null);
				continue;
			}
			
			if(line.startsWith(REMOTE_LOG))
			{
				// Example: REMOTE_LOG srv1: LOG 12: logs/a.log gives server srv1 and passes LOG
				// 12: logs/a.log on, which addLogData splits into id 12 and file logs/a.log.
				int colonPosition = line.indexOf(":");
				if(colonPosition != -1)
				{
					String server = line.substring(0, colonPosition);
					server = server.substring(REMOTE_LOG.length()).trim();
					String otherDetails = line.substring(colonPosition+1).trim();
					addLogData(serversFiles, otherDetails, server);
				}
			}
		}
	}
	
	private void addLogData(ServersFiles serversFiles, String line, String server) throws PssInternalException
	{
		int colonPosition = line.indexOf(":");
		if(colonPosition != -1) 
		{
			String logId = line.substring(0, colonPosition);
			logId = logId.substring(LOG.length()).trim();
			String logFile = line.substring(colonPosition+1).trim();
			LogData log = new LogData(serversFiles, getAgent(), logId, logFile, false, server);
			m_logs.add(log);
		}
	}
}
