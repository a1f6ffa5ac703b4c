/*
 * Abstract check that fails setup when two boolean parameters, whose names subclasses pass in, are
 * both true, so that at most one interpoint is configured.
 */
package com.sydalia.infra.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

/**
 * verify only 1 interpoint configured.
 */
public abstract class EntryTierDoubleInterpointBlock extends CollectionEntryNoResponse {
	/**
	 * Parameter names, not values; both are also added as scopes.
	 */
	private String m_peoplesoftIndication;
	private String m_sapIndication;

	public EntryTierDoubleInterpointBlock(SetupProcess setupProcess, String peoplesoftIndication,
										  String sapIndication) throws PssInternalException {
		super(setupProcess);
		m_peoplesoftIndication = peoplesoftIndication;
		m_sapIndication = sapIndication;
		addScope(m_peoplesoftIndication);
		addScope(m_sapIndication);
	}

	@Override
	protected void execute() throws PssInternalException {
		// Returns as soon as either flag reads false, so error 17548 is raised only when both read
		// true.
		if (!getParameters().getParameterValueAsBoolean(m_peoplesoftIndication, true))
			return;
		if (!getParameters().getParameterValueAsBoolean(m_sapIndication, true))
			return;
		InfraException exp = new InfraException(null, "only one interpoint allowed");
		exp.setErrorNumber(17548);
		throw exp;
	}
}
