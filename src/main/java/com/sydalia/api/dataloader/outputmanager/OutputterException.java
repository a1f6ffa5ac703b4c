package com.sydalia.api.dataloader.outputmanager;

import com.sydalia.api.sharedutil.utilities.ApiException;

/**
 * Output records could not be written, signed or removed.
 */
public class OutputterException extends ApiException
{
	private static final long serialVersionUID = 1L;

	public OutputterException(String message)
	{
		super(message);
	}

	public OutputterException(Throwable cause)
	{
		super(cause);
	}
}
