package com.sydalia.shared.ddml;

/**
 * Prints the messages of the DDML reading and validation (errors, information) on the standard
 * output, where the schema tools collect them.
 */
public class DdmlLogger
{
	public static synchronized void println(String message)
	{
		System.out.println(message);
	}
}
