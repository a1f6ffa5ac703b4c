/*
 * Builds the complex parameter oa-rac-instances, holding one name and server pair for each other
 * instance in the same RAC cluster as the chosen Oracle instance on the collector server. The
 * value is both returned and stored as the default. The verify entry calls getComplexParameter
 * again to get the list it compares the user's value against. The process must be a
 * SetupProcessAppTierOa, because the collector server is taken from that process.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oa;

import com.sydalia.infra.cluster.core.instances.ClusterType;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectComplex;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.oracle.setup.components.processes.SetupProcessAppTierOa;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Collection Entry: OA Oracle rac instances.
 */
public class EntryOaRacInstances extends CollectionEntryDetectComplex
{
	/**
	 * Constructor.
	 * @param process	Setup Process.
	 * @throws PssInternalException
	 */
	public EntryOaRacInstances(
			SetupProcess process)
	throws PssInternalException
	{
		super(process);
		addScope("detected-proxy-id");
		addScope("oracle-instance-name");
		addScope("collector-server-machine-name");
		
	}
	
	/**
	 * @see com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectComplex#isAllowEditChange()
	 */
	@Override
	protected boolean isAllowEditChange()
	throws PssInternalException
	{
		return true;
	}
	
	@Override
	protected String getRequiredField()
	throws PssInternalException
	{
		return "oa-rac-instances";
	}
	
	@Override
	protected String[] getComplexParameterFieldsNames()
	throws PssInternalException
	{
		return new String[] {"name", "server"};
	}
	
	@Override
	public ComplexParameter getComplexParameter()
	throws PssInternalException
	{
		SetupProcessAppTierOa process = (SetupProcessAppTierOa) getSetupProcess();
		String oracleInstanceName = getParameters().getParameterValue("oracle-instance-name", true);
		DbInstance oracleInstance = DbInstance.loadByServerTechnologyAndName(process.getCollectorDbServer(), 
										RegisteredProductOracle.TECHNOLOGY_ORACLE, 
										oracleInstanceName, 
										false, 
										true);
		// Starts empty, so a non-RAC instance yields an empty parameter rather than null.
		ComplexParameter rac = new ComplexParameter(getRequiredField(), "");
		if (ClusterType.RAC.toString().equals(oracleInstance.getCluster().getType()))
		{
			// Field names come from the same method the entry reports, so each sub-parameter is
			// filled in name, server order.
			String[]     names    = getComplexParameterFieldsNames();				
			// Cluster instances are fetched with argument true and the chosen instance is skipped.
			// Example: with cluster nodes A, B and C and B chosen, rows are added for A and C.
			for (DbInstance racInstance : oracleInstance.getCluster().getInstances(true))
			{
				if (racInstance.equals(oracleInstance))
				{
					continue;
				}
				rac.addSubParameter(names, racInstance.getName(), racInstance.getServer().getName());
			}
		}
		
		// Set as the default each time it is built, so a rebuild replaces any earlier default.
		getDefaults().setDefaultValue(rac);
		return rac;
	}
}
