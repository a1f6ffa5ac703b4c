package com.sydalia.api.dataloader.utilities;

import com.sydalia.api.sharedutil.utilities.ApiRTException;

/**
 * Unchecked failure of the data loader, mostly wrapping a checked one where the caller cannot
 * declare it.
 */
public class DataLoaderRTException extends ApiRTException
{
	private static final long serialVersionUID = 1L;

	public DataLoaderRTException(String message)
	{
		super(message);
	}

	public DataLoaderRTException(Throwable cause)
	{
		super(cause);
	}

	public DataLoaderRTException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
