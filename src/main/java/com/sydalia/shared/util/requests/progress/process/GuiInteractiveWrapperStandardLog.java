package com.sydalia.shared.util.requests.progress.process;

import com.sydalia.shared.exception.ExceptionHandler;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.logger.Logger;
import com.sydalia.shared.util.requests.progress.GuiApi;

/**
 * When errors are generated in a progress task, the user must be able to retry/ignore/skip etc.
 * this class wraps a generic process, and offer the user a choice in case an error is generated.
 * Errors are logged through the standard logger.
 *
 */
public abstract class GuiInteractiveWrapperStandardLog extends GuiInteractiveWrapper {

	private Logger m_logger;
	private Level m_level;

	public GuiInteractiveWrapperStandardLog(GuiApi guiApi, Logger logger) {
		super(guiApi);
		m_logger = logger;
		// Warning is the default level. invoke logs at whatever level is set when the error
		// occurs, so setLogLevel can be called at any time.
		m_level = Level.WARNING;
	}

	public void setLogLevel(Level level) {
		m_level = level;
	}

	@Override
	protected void logException(PssInternalException e) {
		// This override declares no checked exception, so logging here cannot end invoke with a
		// PssInternalException.
		ExceptionHandler.logAndReturnXmlError(e, m_logger, m_level);
	}
}
