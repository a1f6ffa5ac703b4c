/*
 * Detects the single "instance-name" field, which cannot be edited, but runs only in one kind of
 * environment. A runOnlyOnOracle of true limits it to Oracle proxy configurations, and false
 * limits it to all others.
 */
package com.sydalia.siebel.setup.components.entries;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.configuration.ProxyConfiguration;

import org.jdom.Element;

public class EntrySiebelGetInstanceName extends CollectionEntryDetectOneField
{
	/**
	 * Chooses which environment invoke accepts. The two values cover opposite cases, never both.
	 */
	private boolean m_runOnlyOnOracle;

	public EntrySiebelGetInstanceName(SetupProcess setupProcess, boolean runOnlyOnOracle) throws
																																															 PssInternalException
	{
		super(setupProcess);
		m_runOnlyOnOracle = runOnlyOnOracle;
		addScope("detected-proxy-id");
	}

	/**
	 * Reads the proxy configuration on every call. When the environment does not match
	 * m_runOnlyOnOracle, it returns null without running the base detection.
	 */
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
		return "instance-name";
	}

	@Override
	protected boolean isAllowEditChange() throws PssInternalException
	{
		return false;
	}
}
