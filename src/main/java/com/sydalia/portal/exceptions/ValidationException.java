package com.sydalia.portal.exceptions;

/**
 * Thrown when the data handed to a portal object does not match its definition.
 */
@SuppressWarnings("serial")
public class ValidationException extends Exception
{
	public ValidationException(String message)
	{
		super(message);
	}
}
