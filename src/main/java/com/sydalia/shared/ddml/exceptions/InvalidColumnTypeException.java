package com.sydalia.shared.ddml.exceptions;

/**
 * Thrown when a column definition names no data type or one the DDML does not know.
 */
public class InvalidColumnTypeException extends Exception
{
	private static final long serialVersionUID = 1L;

	public InvalidColumnTypeException(String message)
	{
		super(message);
	}
}
