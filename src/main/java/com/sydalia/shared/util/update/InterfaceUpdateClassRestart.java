/*
 * Extends the update contract with a restart step that takes the same utilities object.
 */
package com.sydalia.shared.util.update;

import com.sydalia.shared.exception.PssInternalException;

public interface InterfaceUpdateClassRestart extends InterfaceUpdateClass
{
	public void restart(InterfaceUpdateClassUtilities ministry) throws PssInternalException; 
}
