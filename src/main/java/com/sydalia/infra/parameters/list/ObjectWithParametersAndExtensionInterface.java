/*
 * Adds, on top of the parameters contract, a hook that writes extra output for an object to a
 * stream using caller-supplied internal data.
 */
package com.sydalia.infra.parameters.list;

import com.sydalia.shared.exception.PssInternalException;

import java.io.PrintStream;

public interface ObjectWithParametersAndExtensionInterface extends InterfaceObjectWithParameters
{   public void  printExtension(PrintStream out, Object internalData) throws PssInternalException;   
}
