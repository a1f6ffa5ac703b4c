/*
 * Checks, in GUI mode only, that data can reach a server fast enough. The check can first run a
 * server-up test, then shows a progress message. It then runs a TransferRateCheckWorker on its own
 * thread and waits for it to finish or time out. A timeout becomes a user-facing "server is slow"
 * error that carries the required transfer rate.
 */
package com.sydalia.infra.files.core;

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
	private boolean m_checkServer;
	private DbServer m_server;

	public TransferRateCheck(GuiApi guiApi, DbServer server)
		{
		super(guiApi, SetupLogger.getLogger());
		m_server = server;
		
		m_checkServer = true;
		}

	protected void doUnsafeProcess() throws PssInternalException
		{
		if (!GuiApi.isGuiMode(getGuiApi()))
			return;

		// The server-up test runs with include-ignore turned off, and include-ignore is turned
		// back on once it returns normally.
		if (m_checkServer == true)
			{
			setIncludeIgnore(false);
			CheckServerUp checker = new CheckServerUp(getGuiApi(), m_server);
			checker.invoke();
			setIncludeIgnore(true);
			}
		
		UiMessage message = new UiMessage(17555);
		message.setParameter("server", m_server.getName());
		GuiApiProgress.updateProgressMessage(getGuiApi(), message);
		
		TransferRateCheckWorker rateCheck = new TransferRateCheckWorker(m_server);
		
		// The worker thread is named after the server, e.g. "rate_host1".
		rateCheck.start("rate_" + m_server.getName());
		
		try
			{
			rateCheck.waitUntilCompleteOrTimeout();
			}
		catch (PssInternalException e)
			{
			// Only a timeout is translated; any other failure from the worker is rethrown as is.
			if (e.getInternalData(ThreadTimedCommand.TIMEOUT_ERROR) == null)
				throw e;
			
			// Required rate comes from the worker's size and timeout settings, formatted for
			// display.
			String required = UiByteSize.getText(rateCheck.getRequiredSpeedPerSecond());
			
			InfraException detailedError = new InfraException(e, "server is slow");
			detailedError.setErrorNumber(17556);
			detailedError.setParameter("server", m_server.getName());
			detailedError.setParameter("required", required);
			throw detailedError;
			}
		}

	/**
	 * Left empty, so a skip or ignore choice triggers no extra handling here.
	 */
	protected void handleSkipIgnore(PssInternalException e) throws PssInternalException
		{
		// no action
		}

	/**
	 * Passing false skips the server-up test before the transfer; it is on by default.
	 */
	public void setCheckServer(boolean implied)
		{
		m_checkServer = implied;
		}
	}
