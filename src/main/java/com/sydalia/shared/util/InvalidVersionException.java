package com.sydalia.shared.util;

import java.io.IOException;

/**
 * An exception that is thrown when an invalid version number was passed to or received
 * by MultiLevelVersion (see constructor of MultiLevelVersion, and comparison with
 * another version).
 * 
 * @aliases invalidVersionEx
 * 
 * @deprecated - this class should not be used for any new development.
 */
@Deprecated
public class InvalidVersionException extends IOException
{
	/**
	 * Extends IOException, so callers that catch IOException also catch version parse failures.
	 */
	public InvalidVersionException()
	{
		super();
	}

	public InvalidVersionException(String string)
	{
		super(string);
	}
}
