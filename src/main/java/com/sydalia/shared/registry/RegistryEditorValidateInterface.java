/*
 * Lets a registry editor ask whether a path is valid given the current tree.
 */
package com.sydalia.shared.registry;

import com.sydalia.shared.exception.PssInternalException;

import org.jdom.Element;

public interface RegistryEditorValidateInterface {
	public abstract boolean isValid(String path, Element currentTree) throws PssInternalException; 
	
}
