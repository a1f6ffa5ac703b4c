/*
 * Contract for reading a named complex parameter from a registry path, and for writing one back
 * with a flag that controls whether existing data is replaced.
 */
package com.sydalia.infra.setup.core.registry.formatters;

import com.sydalia.shared.exception.PssInternalException;

public interface ComplexParameterFormatter
{
	public String getFromRegistry(String name, String path)
			throws PssInternalException;

	public void setToRegistry(String name, String parameterValue, String Path, boolean update)
			throws PssInternalException;

}
