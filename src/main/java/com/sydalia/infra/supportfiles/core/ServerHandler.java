/*
 * Drives the support build for one server through a first and a second stage. The manager sets the
 * stage with setFirstStage and then calls makeSupport. makeSupport catches failures and stores
 * them for getError instead of throwing. A first-stage error makes the later second stage a no-op,
 * and a finished handler only reports progress. Ordering and hashing both go by the DbServer.
 */
package com.sydalia.infra.supportfiles.core;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.supportfiles.SupportLogger;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;

import java.util.Collection;

public class ServerHandler implements Comparable<ServerHandler>
{
	/**
	 * Progress value reported when the second stage is reached for a handler that is already done.
	 * Starting work reports 0.
	 */
	public static final int STAGES_AMOUNT = 3;
	private DbServer		m_dbServer;
	private String			m_folder;
	private Mode			m_mode;
	private SupportType		m_supportType;
	private SupportManager	m_manager;
	private boolean			m_firstStage;
	private boolean			m_done		= false;
	private Exception		m_error;
	private Server			m_server;

	public ServerHandler(DbServer dbServer, String folder, Mode mode, SupportManager manager, SupportType supportType)
	{
		m_dbServer = dbServer;
		m_folder = folder;
		m_mode = mode;
		m_manager = manager;
		m_supportType = supportType;
	}

	public DbServer getDbServer()
	{
		return m_dbServer;
	}

	public void setFirstStage(boolean first)
	{
		m_firstStage = first;
	}

	/**
	 * A first stage clears any earlier error before retrying. m_done is set only after a second
	 * stage succeeds.
	 */
	public void makeSupport()
	{
		if (m_firstStage)
		{
			m_error = null;
		}
		else if (m_error != null)
		{
			return;
		}

		try
		{
			makeSupportWorker();

			if (!m_firstStage)
			{
				m_done = true;
			}
		}
		catch (Exception e)
		{
			m_error = e;

			String serverName;
			// Reading the name may itself fail, so the numeric id is used in the log message
			// instead.
			try
			{
				serverName = m_dbServer.getName();
			}
			catch (Exception e2)
			{
				serverName = Integer.toString(m_dbServer.getId());
			}
			SupportLogger.warning(e, "failed creating support for server (" + serverName + ")");
		}
	}

	public void makeSupportWorker() throws PssInternalException
	{
		UiMessage message = new UiMessage(12106);
		message.setParameter("server", m_dbServer.getName());

		// A finished handler does not rebuild. In the second stage it reports STAGES_AMOUNT as
		// progress, and in the first stage it reports nothing.
		if (m_done)
		{
			if (!m_firstStage)
			{
				m_manager.updateProgress(message, STAGES_AMOUNT);
			}
			return;
		}

		m_manager.updateProgress(message, 0);

		// Each first stage that gets here creates a fresh Server. The second stage reuses it, so
		// it needs a first stage to have run.
		if(m_firstStage)
		{
			m_server = new Server(m_dbServer, this, m_supportType);
		}

		m_server.buildSupportFolder(m_folder, m_mode, m_firstStage);
	}

	public void handleCrossServers(Collection<ServerHandler> allServers) throws PssInternalException
	{
		if (m_server == null)
		{
			// The first stage failed before the Server object was created; its error is already
			// kept, so there is nothing to handle here, nor to add in addCrossServerData.
			return;
		}
		m_server.handleCrossServers(allServers);
	}

	public void addCrossServerData(Data data) throws PssInternalException
	{
		if (m_server == null)
		{
			return;
		}
		m_server.addCrossServerData(data);	
	}

	public SupportManager getManager()
	{
		return m_manager;
	}

	@Override
	public int compareTo(ServerHandler o)
	{
		return m_dbServer.compareTo(o.m_dbServer);
	}
	
	@Override
	public int hashCode()
	{
		// Hash is the DbServer id.
		return m_dbServer.getId();
	}

	public Exception getError()
	{
		return m_error;
	}
}
