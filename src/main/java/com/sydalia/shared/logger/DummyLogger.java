package com.sydalia.shared.logger;

/**
 * A logger that writes nothing and is not registered, for the test and no-logger modes of
 * LogService. Messages are still translated for callers that ask for them.
 */
public class DummyLogger extends PssLogger
{
    public DummyLogger(String name)
    {
        super(name);
        setLevel(Level.OFF);
    }

    @Override
    public boolean isLoggerLevelEnabled(Level level)
    {
        return false;
    }

    @Override
    public void log(PssLogRecord record)
    {
    }

    @Override
    public void log(com.belderex.util.logging.LogRecord record)
    {
    }
}
