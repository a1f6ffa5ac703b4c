/*
 * Checks, in GUI mode only, that files can be sent to a database server fast enough.
 * doUnsafeProcess can first confirm the server is up, then posts a progress message naming the
 * server, runs a TransferRateCheckWorker on its own thread and waits for it. A timeout becomes a
 * "server is slow" error that carries the required rate, while any other failure is re-thrown
 * unchanged. setCheckServer must be called before the process runs if the server-up check should
 * be skipped.
 */
package com.sydalia.infra.setup.core.files;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.core.server.actions.CheckServerUp;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.locking.ThreadTimedCommand;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.requests.progress.process.GuiInteractiveWrapperStandardLog;
import com.sydalia.shared.util.ui.UiByteSize;
import com.sydalia.shared.util.ui.UiMessage;

public class TransferRateCheck extends GuiInteractiveWrapperStandardLog
{
	private DbServer m_server;
	/**
	 * True by default, so the server-up check runs before measuring unless setCheckServer turns it
	 * off.
	 */
	private boolean m_checkServer;

	public TransferRateCheck(GuiApi p_guiApi, DbServer p_server)
	{
		super(p_guiApi, SetupLogger.getLogger());
		m_server = p_server;
		m_checkServer = true;
	}
	
	@Override
	protected void doUnsafeProcess() throws PssInternalException
	{
		// Outside GUI mode the check is skipped entirely and nothing is measured.
		if (!GuiApi.isGuiMode(getGuiApi()))
		{
			return;
		}
		
		if (m_checkServer)
		{
			// Ignore is disabled only while the server-up check runs and is enabled again before
			// the rate is measured.
			setIncludeIgnore(false);
			new CheckServerUp(getGuiApi(), m_server).invoke();
			setIncludeIgnore(true);
		}
		
		UiMessage message = new UiMessage(17555);
		message.setParameter("server", m_server.getName());
		GuiApiProgress.updateProgressMessage(getGuiApi(), message);
		
		TransferRateCheckWorker worker = new TransferRateCheckWorker(m_server);
		// The thread name is "rate_" plus the server name, so each server's check can be told
		// apart.
		worker.start("rate_" + m_server.getName());
		try
		{
			worker.waitUntilCompleteOrTimeout();
		}
		catch (PssInternalException ex)
		{
			// in case of preparation errors - re-throw
			if (ex.getInternalData(ThreadTimedCommand.TIMEOUT_ERROR) == null)
			{
				throw ex;
			}
			
			// encountered a timeout error - throw server is slow
			String required = UiByteSize.getText(worker.getRequiredSpeedPerSecond());
			// The required rate comes from the worker's size and timeout settings, formatted as a
			// byte size, and travels with the server name as message parameters of error 17556.
			InfraException exception = new InfraException(ex, "server is slow");
			exception.setErrorNumber(17556);
			exception.setParameter("server", m_server.getName());
			exception.setParameter("required", required);
			throw exception;
		}
	}

	/**
	 * Empty, so choosing skip or ignore adds no handling of its own here.
	 */
	@Override
	protected void handleSkipIgnore(PssInternalException p_ex) throws PssInternalException
	{
		
	}

	public void setCheckServer(boolean p_checkServer)
	{
		m_checkServer = p_checkServer;
	}
}
