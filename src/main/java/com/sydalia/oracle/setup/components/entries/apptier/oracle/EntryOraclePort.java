/*
 * Offers the ports of the chosen Oracle instance as a selectable list for oracle-port. The ports
 * come from the EntryOracleInstance entry in the same entry set, and the first port becomes the
 * default.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectList;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

import java.util.LinkedList;
import java.util.List;

public class EntryOraclePort extends CollectionEntryDetectList
{
	
	public EntryOraclePort(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
		addScope("instance-name");
	}

	/**
	 * The list of ports.
	 * 
	 * @return the ports.
	 * @throws PssInternalException in an internal problem
	 */
	private LinkedList<String> getPorts() throws PssInternalException 
	{
		// Relies on an EntryOracleInstance being registered among the entries; the first one found
		// supplies the ports.
		EntryOracleInstance entryOracleInstance = this.getEntries().getFirstEntryByClass(EntryOracleInstance.class);
		return entryOracleInstance.getPorts(getParameters().getParameterValue("instance-name", true));
	}
	
    /**
     * {@inheritDoc}
     */
	@Override
	protected void handleDefaults() throws PssInternalException 
	{
   		LinkedList<String> ports = getPorts();

   		// With a null or empty list, no default is set.
   		if (ports == null || ports.size() == 0)
   		{
   			return;
   		}

   		// Take the first port
		getDefaults().setDefaultValue(getRequiredField(), ports.getFirst());
	}

	@Override
	protected List<String> getList() throws PssInternalException 
	{
		// This is the same list that handleDefaults uses, so when ports exist the default is the
		// list's first entry.
		return getPorts();
	}
	
	@Override
	protected String getRequiredField() throws PssInternalException
	{
		return "oracle-port";
	}
	
	@Override
	protected boolean isAllowEditChange() throws PssInternalException
	{
		return true;
	}
}
