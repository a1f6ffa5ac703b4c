package com.sydalia.autodiscovery.shared;

/**
 * Thrown by a file injector that cannot be created or cannot copy a file.
 */
public class CopyFileException extends ITLException
{
	static final long serialVersionUID = 46L;

	public CopyFileException(String s, int exceptionStatus)
	{
		super(s, exceptionStatus);
	}

	public CopyFileException(String s, int exceptionStatus, Throwable cause)
	{
		super(s, exceptionStatus, cause);
	}

	public CopyFileException(String resourceID, Object[] resourceArgs, int exceptionStatus)
	{
		super(resourceID, resourceArgs, exceptionStatus);
	}

	public CopyFileException(String resourceID, Object[] resourceArgs, int exceptionStatus, Throwable cause)
	{
		super(resourceID, resourceArgs, exceptionStatus, cause);
	}
}
