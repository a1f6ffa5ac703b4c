package com.sydalia.shared.util.thin;

/**
 * The thin client's logger. Logging never throws.
 */
public interface InterfaceThinLogger
{
	public void log(ThinLogLevel level, Throwable e, String message);

	public void fine(String message);

	public void info(String message);

	public void warn(Throwable e, String message);

	public void severe(Throwable e, String message);
}
