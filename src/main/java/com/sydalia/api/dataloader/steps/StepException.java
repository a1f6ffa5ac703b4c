/*
 * Error thrown by a step's doStep or handleMaintenanceRecord; it is built from either a message or
 * a wrapped cause.
 */
package com.sydalia.api.dataloader.steps;

import com.sydalia.api.sharedutil.utilities.ApiException;

/**
 * A step failed on a record.
 */
public class StepException extends ApiException
{
	private static final long serialVersionUID = 1L;

	public StepException(String message)
	{
		super(message);
	}

	public StepException(Throwable cause)
	{
		super(cause);
	}
}
