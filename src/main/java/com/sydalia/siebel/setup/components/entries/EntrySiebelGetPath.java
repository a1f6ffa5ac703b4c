/*
 * Detects the single editable Siebel path field, but only in one kind of environment.
 * runOnlyOnOracle true limits it to Oracle proxy configurations, and false limits it to all
 * others. invoke returns null in the other case, so two instances with opposite flags split the
 * work between the environments.
 */
package com.sydalia.siebel.setup.components.entries;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.configuration.ProxyConfiguration;
import com.sydalia.siebel.setup.components.processes.SetupProcessAppTierSiebel;

import org.jdom.Element;

public class EntrySiebelGetPath extends CollectionEntryDetectOneField
{
	/**
	 * Chooses which environment invoke accepts. true means Oracle only, false means non-Oracle
	 * only.
	 */
	private boolean m_runOnlyOnOracle;

	public EntrySiebelGetPath(SetupProcess setupProcess, boolean runOnlyOnOracle) throws
																																												PssInternalException
	{
		super(setupProcess);
		m_runOnlyOnOracle = runOnlyOnOracle;
		addScope("detected-proxy-id");
	}

	@Override
	public Element invoke() throws PssInternalException
	{
		ProxyConfiguration configuration =
			new ProxyConfiguration(getSetupProcess().getProxy());
		if (m_runOnlyOnOracle && !configuration.isOracleEnvironment())
		{
			return null;
		}
		if (!m_runOnlyOnOracle && configuration.isOracleEnvironment())
		{
			return null;
		}

		return super.invoke();
	}

	@Override
	protected String getRequiredField() throws PssInternalException
	{
		return SetupProcessAppTierSiebel.PARAMETER_SIEBEL_PATH;
	}

	@Override
	protected boolean isAllowEditChange() throws PssInternalException
	{
		return true;
	}
}
