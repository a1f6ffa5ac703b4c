package com.sydalia.shared.connectionpool;

import com.sydalia.shared.exception.PssInternalException;

/**
 * A pool that is not defined, cannot be built, or cannot give a connection.
 */
public class ConnectionPoolException extends PssInternalException
{
	public ConnectionPoolException(String msg)
	{
		super(msg);
	}

	public ConnectionPoolException(String msg, Throwable cause)
	{
		super(cause, msg);
	}
}
