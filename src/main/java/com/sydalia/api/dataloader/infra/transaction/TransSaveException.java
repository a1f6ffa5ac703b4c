package com.sydalia.api.dataloader.infra.transaction;

import com.sydalia.api.sharedutil.utilities.ApiException;

/**
 * A transaction user's state could not be prepared or committed.
 */
public class TransSaveException extends ApiException
{
	private static final long serialVersionUID = 1L;

	public TransSaveException(String message)
	{
		super(message);
	}

	public TransSaveException(Throwable cause)
	{
		super(cause);
	}
}
