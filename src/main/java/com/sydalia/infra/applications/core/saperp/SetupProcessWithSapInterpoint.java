package com.sydalia.infra.applications.core.saperp;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

/**
 * The part of a database tier setup that is the same for every technology with a SAP InterPoint.
 * The process must implement InterfaceSetupProcessWithSapInterpoint.
 */
public class SetupProcessWithSapInterpoint
{
	private SetupProcess m_process;

	public SetupProcessWithSapInterpoint(SetupProcess process)
	{
		m_process = process;
	}

	public void addEntries(CollectionEntries entries) throws PssInternalException
	{
		entries.addEntry(new EntrySapInterpointFromSapSystem(m_process));
	}
}
