package com.sydalia.autodiscovery.shared;

/**
 * Thrown by sessions and injectors when a host operation fails. The status is one of the
 * ITLException constants.
 */
public class SessionException extends ITLException
{
	static final long serialVersionUID = 44L;

	public SessionException(String s, int exceptionStatus)
	{
		super(s, exceptionStatus);
	}

	public SessionException(String s, int exceptionStatus, Throwable cause)
	{
		super(s, exceptionStatus, cause);
	}

	public SessionException(String resourceID, Object[] resourceArgs, int exceptionStatus)
	{
		super(resourceID, resourceArgs, exceptionStatus);
	}

	public SessionException(String resourceID, Object[] resourceArgs, int exceptionStatus, Throwable cause)
	{
		super(resourceID, resourceArgs, exceptionStatus, cause);
	}
}
