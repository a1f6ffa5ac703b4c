/*
 * Lists the servers that may be picked as collector server: each server hosting at least one
 * Oracle instance for which an OA interpoint is allowed. The chosen name fills
 * collector-server-machine-name, which the instance, validation and RAC entries in this package
 * read.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oa;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectList;
import com.sydalia.infra.setup.core.instance.InterPointInstance;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.exception.PssInternalException;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

/**
 * Collection Entry: OA Oracle instance server.
 */
public class EntryOaOracleInstanceServer extends CollectionEntryDetectList
{
	/**
 	 * Constructor.
 	 * @param process	Setup Process.
	 * @throws PssInternalException 
 	 */
	public EntryOaOracleInstanceServer(
			SetupProcess process)
	throws PssInternalException
	{
		super(process);
	}
	
	/**
	 * @see com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetect#getRequiredField()
	 */
	@Override
	protected String getRequiredField()
	throws PssInternalException
	{
		return "collector-server-machine-name";
	}
	
	/**
	 * @see com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectList#getList()
	 */
	@Override
	protected List<String> getList()
	throws PssInternalException
	{
		List<String> list = new LinkedList<String>();
		
		// A set collapses a server hosting several qualifying instances into one name; e.g. two
		// allowed instances on one server give a single entry.
		HashSet<String> servers = new HashSet<String>();
		for (DbInstance dbInstance : DbInstances.loadByTechnology(getSetupProcess().getProxy(), RegisteredProductOracle.TECHNOLOGY_ORACLE, false))
		{
			if (InterPointInstance.isInterpointAllowed(dbInstance, RegisteredProductOracle.TECHNOLOGY_OA))
			{ 
				servers.add(dbInstance.getServer().getName());
			}
		}
		// Copied into a list and sorted because a HashSet has no defined order; the user sees the
		// names alphabetically.
		list.addAll(servers);
		Collections.sort(list);
			
		return list;
	}
}
