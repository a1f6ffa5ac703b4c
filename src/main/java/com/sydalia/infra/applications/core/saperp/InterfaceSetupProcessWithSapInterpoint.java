package com.sydalia.infra.applications.core.saperp;

import com.sydalia.shared.exception.PssInternalException;

/**
 * A database tier setup that can install a SAP InterPoint names here the parameters that hold the
 * SAP connection of the InterPoint.
 */
public interface InterfaceSetupProcessWithSapInterpoint
{
	public String getParameterNameClientId() throws PssInternalException;

	public String getParameterNameApplicationServer() throws PssInternalException;

	public String getParameterNameSystemNumber() throws PssInternalException;

	public String getParameterNameSystemName() throws PssInternalException;

	public String getParameterNameSapUser() throws PssInternalException;

	public String getParameterNameSapEncryptedPassword() throws PssInternalException;

	public String getParameterNameAddonInstalled() throws PssInternalException;
}
