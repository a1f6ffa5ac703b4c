/*
 * Holds the support data for one server as scripts, files, logs and filters, loaded from JDOM
 * configuration elements by the initFrom methods or merged in from other Data objects.
 * buildSupportFolder writes it all under a folder per proxy alias and server name: scripts run
 * first, then files and logs are collected with the shared filters, and progress goes to the
 * handler's manager between steps.
 */
package com.sydalia.infra.supportfiles.core;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.supportfiles.SupportLogger;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;

import java.util.Collection;

import org.jdom.Element;

public class Data
{
	private DataScripts m_scripts = new DataScripts();
	private DataFiles m_files = new DataFiles();
	private DataLogs m_logs = new DataLogs();
	private DataFilters m_filters = new DataFilters();

	public static final String SUPPORT_PREFIX = "SupportFiles_";

	private Server m_server = null;

	private String m_instanceName = null;

	/**
	 * Every initFrom call resets m_server. Scripts get both modes, while files get only the
	 * configuration mode. JDOM's getChild returns null when the child element is absent.
	 */
	public void initFromConfigProduct(Element config, Mode configurationMode, Mode realMode, Server server, String instanceName) throws PssInternalException
	{	m_server = server;
		m_instanceName = instanceName;

		Element	scripts = config.getChild("scripts");

		m_scripts.append(scripts, configurationMode, realMode, m_server, m_instanceName);

		Element	files = config.getChild("files");

		m_files.append(files, configurationMode, m_server, m_instanceName);
	}

	public void initFromConfigLogs(Element config, Mode mode, Server server) throws PssInternalException
	{	m_server = server;

		m_logs.append(config, mode, m_server);		
	}
	
	public void initFromConfigFilters(Element config, Mode mode, Server server) throws PssInternalException
	{	m_server = server;

		m_filters.append(config, mode, m_server);		
	}

	public void append(DataFile data)
	{	m_files.append(data);
	}

	/**
	 * Merges each of the four parts of another Data into this one; a null argument is ignored.
	 */
	public void append(Data data)
	{	if (data == null)
		{	return;
		}

		m_scripts.append(data.m_scripts);
		m_files.append(data.m_files);
		m_logs.append(data.m_logs);
		m_filters.append(data.m_filters);
	}

	public void handleCrossServers(Collection<ServerHandler> allServers, DbServer myServer)
		throws PssInternalException
	{	
		m_files.handleCrossServers(allServers, myServer);
	}	
	
	public void buildSupportFolder(Server server, String supportFolder, ServerHandler handler) throws PssInternalException
	{
		// A support folder of /tmp/s, proxy alias px and server db1 give /tmp/s/px/db1.
		String mainFolder = supportFolder + "/" + server.getDbServer().getProxy().getAlias() + "/" + server.getDbServer().getName();
		SupportUtil.recurseMakeDir(mainFolder);
		
		//start scripts
		long scriptStartTime = System.currentTimeMillis();

		SupportLogger.fine("collecting scripts on " + server.getDbServer().getName());
		// One message object is reused; later steps change only its code and keep the server
		// parameter.
		UiMessage message = new UiMessage(12107);
		message.setParameter("server", server.getDbServer().getName());
		handler.getManager().updateProgress(message, 1);
		
		String scriptsFolder = mainFolder + "/scripts";
		SupportUtil.recurseMakeDir(scriptsFolder);
		m_scripts.invoke(scriptsFolder, handler);

		SupportLogger.fine("finish collecting scripts from " + server.getDbServer().getName() + " in " + (System.currentTimeMillis() - scriptStartTime));
		
		// end scripts
		
		// start files
		SupportLogger.fine("collecting files on " + server.getDbServer().getName());
		message.setCode(12109);
		handler.getManager().updateProgress(message, 1);
		String filesFolder = mainFolder + "/files";
		SupportUtil.recurseMakeDir(filesFolder);
		// Filters are handed over before collect so that collecting files, and later logs, can see
		// them.
		m_files.setFilters(m_filters);
		m_files.collect(filesFolder, server);
		// end files
		
		scriptStartTime = System.currentTimeMillis();

		SupportLogger.fine("collecting logs on " + server.getDbServer().getName());
		message.setCode(12110);
		handler.getManager().updateProgress(message, 1);
		// Logs go inside the files folder created above; the first argument to collect is the
		// relative path ./logs.
		String	logsFolder = mainFolder + "/files/logs";
		m_logs.setFilters(m_filters);
		m_logs.collect("./logs", logsFolder, server);

		SupportLogger.fine("finish collecting logs from " + server.getDbServer().getName() + " in " + (System.currentTimeMillis() - scriptStartTime));
		
		// This is reached only if every step above returns without throwing.
		handler.getManager().updateServerCompletion();
	}
}
