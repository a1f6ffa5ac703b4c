package com.sydalia.api.dataloader.infra.transaction;

import com.sydalia.api.sharedutil.utilities.ApiException;

/**
 * A transaction user's committed state could not be read back.
 */
public class TransLoadException extends ApiException
{
	private static final long serialVersionUID = 1L;

	public TransLoadException(String message)
	{
		super(message);
	}

	public TransLoadException(Throwable cause)
	{
		super(cause);
	}
}
