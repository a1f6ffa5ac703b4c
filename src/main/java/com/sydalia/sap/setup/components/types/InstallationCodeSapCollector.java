/*
 * Fixes the SAP collector's installation code in the constructor and overrides two queries of
 * InstallationCode with constant answers.
 */
package com.sydalia.sap.setup.components.types;

import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.sap.setup.components.RegisteredProductSap;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Installation code "SPCOL" of the SAP collector, always tied to its instance.
 */
public class InstallationCodeSapCollector extends InstallationCode
{
	public InstallationCodeSapCollector()
	{
		super("SPCOL");
	}

	@Override
	public TechnologyCode getTechnologyCode() throws PssInternalException
	{
		// The SAP technology constant comes from the same registry, RegisteredProductSap, that
		// supplies the focal type used by the SAP installer.
		return RegisteredProductSap.TECHNOLOGY_SAP;
	}

	@Override
	public boolean isAlwaysConnectedToInstance()
	{
		return true;
	}
}
