package com.sydalia.shared.retriever;

import com.sydalia.shared.exception.PssInternalException;

/**
 * Raised by the query engine: a query that cannot be built or run, or an error answer.
 */
public class RetrieverException extends PssInternalException
{
	public RetrieverException(String msg)
	{
		super(msg);
	}

	public RetrieverException(String msg, Throwable cause)
	{
		super(cause, msg);
	}
}
