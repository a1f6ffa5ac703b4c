/*
 * Declares a line source with readLine and rollbackLine, each able to throw PssInternalException.
 */
package com.sydalia.shared.util.streams.resource;

import com.sydalia.shared.exception.PssInternalException;

public interface ResourceStreamReaderInterface
{
	public void rollbackLine() throws PssInternalException;
	public String readLine() throws PssInternalException;
}
