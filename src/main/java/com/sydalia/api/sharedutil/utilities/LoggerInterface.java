package com.sydalia.api.sharedutil.utilities;

import com.sydalia.shared.logger.Level;

/**
 * A logger implementation that Logger and the reporters write through. Messages are traced under
 * a context name at a level; dumpable objects (exceptions, elements) follow the text.
 */
public interface LoggerInterface
{
	public boolean isLoggerLevelEnabled(String context, Level level);

	public void trace(String context, Level level, Throwable e, Object obj);

	public void trace(String context, Level level, String id, Object message, Object[] dumpableObjects);

	public void trace(String context, Level level, String id, Object message, Object[] params, Object[] dumpableObjects);
}
