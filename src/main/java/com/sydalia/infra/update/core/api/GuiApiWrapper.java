package com.sydalia.infra.update.core.api;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.update.UpdateLogger;
import com.sydalia.infra.update.core.install.UpdatesApplyParameters;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApiProgressSubComponent;
import com.sydalia.shared.util.requests.progress.Progress;
import com.sydalia.shared.util.ui.UiMessage;

/**
 * The user interface an update class works through on one server. User actions, aborts and the
 * session are those of the apply request (the parameters' GuiApi); the progress messages of the
 * update are also shown on the server's row of the apply progress.
 */
public class GuiApiWrapper extends GuiApiProgressSubComponent
{
	private UpdatesApplyParameters m_parameters;
	private DbServer m_server;

	public GuiApiWrapper(UpdatesApplyParameters parameters, DbServer server) throws PssInternalException
	{
		// No weight: the servers' rows, not this component, move the apply progress.
		super(parameters.getGuiApi(), 0, "update on " + server.getName());
		m_parameters = parameters;
		m_server = server;
		setProgress(new ServerProgress());
	}

	private class ServerProgress extends Progress
	{
		ServerProgress() throws PssInternalException
		{
			super(100, "update on " + m_server.getName());
		}

		@Override
		public void setUiMessage(UiMessage uiMessage)
		{
			super.setUiMessage(uiMessage);
			try
			{
				m_parameters.getProgress().updateServerMessage(m_server, uiMessage);
			}
			catch (PssInternalException e)
			{
				UpdateLogger.fine("server progress message not shown", e);
			}
		}
	}
}
