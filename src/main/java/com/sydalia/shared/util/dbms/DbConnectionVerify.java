package com.sydalia.shared.util.dbms;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Logger;
import com.sydalia.shared.retriever.RetrieverException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.requests.progress.process.GuiInteractiveWrapperStandardLog;
import com.sydalia.shared.util.ui.UiMessage;

/**
 * Verifies that a connection to the DBMS can be opened by running a check query.
 */
public abstract class DbConnectionVerify extends GuiInteractiveWrapperStandardLog

{

	/**
	 * constructor - passes the gui api and logger on and disables the "ignore" option.
	 * 
	 * @param guiApi
	 * @param log
	 */
	public DbConnectionVerify(final GuiApi guiApi, final Logger log)

	{
		super(guiApi, log);
		// Ignore is switched off for this check, and handleSkipIgnore below is left empty.
		setIncludeIgnore(false);
	}

	@Override
	protected void doUnsafeProcess() throws PssInternalException

	{
		// The progress message names the connection before the check query runs, so the user can
		// see which DBMS is being tried while the query is pending.
		final UiMessage msg = new UiMessage(17621);
		msg.setParameter("name", getConnectionDescription());
		GuiApiProgress.updateProgressMessage(getGuiApi(), msg);

		try
		{
			runCheckQuery();
		} catch (PssInternalException e)
		{
			// Any failure of the check is rethrown with error number 17620. The connection name
			// and the underlying message are set as parameters, and the original exception is kept
			// as the cause.
			final RetrieverException rexep = new RetrieverException("open connection for DBMS " + getConnectionDescription() + " failed", e);
			rexep.setErrorNumber(17620);
			rexep.setParameter("name", getConnectionDescription());
			rexep.setParameter("internal", e.getMessage());
			throw rexep;
		}
	}

	@Override
	protected void handleSkipIgnore(PssInternalException e) throws PssInternalException
	{
	}

	/**
	 * Throwing from here means the connection check failed.
	 */
	protected abstract void runCheckQuery() throws PssInternalException;

	protected abstract String getConnectionDescription();
}
