package com.sydalia.autodiscovery.shared;

/**
 * Thrown when a command or a copy does not end within its timeout. The status is always
 * TIMEOUT_PROBLEM.
 */
public class TimeoutException extends ITLException
{
	static final long serialVersionUID = 45L;

	public TimeoutException(String s)
	{
		super(s, TIMEOUT_PROBLEM);
	}

	public TimeoutException(String s, Throwable cause)
	{
		super(s, TIMEOUT_PROBLEM, cause);
	}

	public TimeoutException(String resourceID, Object[] resourceArgs)
	{
		super(resourceID, resourceArgs, TIMEOUT_PROBLEM);
	}

	public TimeoutException(String resourceID, Object[] resourceArgs, Throwable cause)
	{
		super(resourceID, resourceArgs, TIMEOUT_PROBLEM, cause);
	}
}
