/*
 * Offers the Oracle instances on the chosen collector server as a two-column table of instance
 * name and RAC flag, limited to instances for which an OA interpoint is allowed. buildTable reads
 * collector-server-machine-name, which is why that name is a scope alongside the proxy id. When
 * both server and instance names are already known, handleDefaults looks the instance up and
 * presets the rac column from its cluster type. Both paths call isRac, so the table and the
 * default use the same rule for what counts as RAC.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oa;

import com.sydalia.infra.cluster.core.instances.ClusterType;
import com.sydalia.infra.db.DbCluster;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectTable;
import com.sydalia.infra.setup.core.instance.InterPointInstance;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Collection Entry: OA Oracle instance name.
 */
public class EntryOaOracleInstance extends CollectionEntryDetectTable
{
	/**
	 * Column name for the RAC flag, used both as a table column and as the default key.
	 */
	private static final String RAC = "rac"; 
	/**
	 * Constructor.
	 * @param process	Setup Process.
	 * @throws PssInternalException
	 */
	public EntryOaOracleInstance(
			SetupProcess process)
	throws PssInternalException
	{
		super(process);
		addScope("detected-proxy-id");
		addScope("collector-server-machine-name");
	}
	
	@Override
	protected String getRequiredField()
	throws PssInternalException
	{
		return "oracle-instance-name";
	}
	
	/**
	 * @see CollectionEntry#handleDefaults()
	 */
	@Override
	protected void handleDefaults()
	throws PssInternalException
	{
		String server = getParameters().getParameterValue("collector-server-machine-name", false);
		String instance = getParameters().getParameterValue("oracle-instance-name", false);
		// If either name is missing no instance can be looked up, so no rac default is set.
		if (server == null || instance == null)
		{
			return;
		}

		DbServer dbServer     = DbServer.loadByProxyAndName(getSetupProcess().getProxy(), server, false, false);
		DbInstance dbInstance = DbInstance.loadByServerTechnologyAndName(dbServer, RegisteredProductOracle.TECHNOLOGY_ORACLE, instance, false, false);
		// An instance that cannot be found leaves the rac default unset rather than set to false.
		if (dbInstance == null)
		{
			return;
		}
		getDefaults().setDefaultValue(RAC, isRac(dbInstance));
	}
	
	/**
	 * @see com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectTable#buildTable()
	 */
	@Override
	protected void buildTable()
	throws PssInternalException
	{
		String server = getParameters().getParameterValue("collector-server-machine-name", true);
		
		// Column order here must match the order of the values passed to addRow below.
		setNames("oracle-instance-name", RAC);
		
		DbProxy dbProxy   = getSetupProcess().getProxy();
		DbServer dbServer = DbServer.loadByProxyAndName(dbProxy, server, false, true);
		
		for (DbInstance dbInstance : dbServer
				.getInstances(false)
				.filterByTechnology(RegisteredProductOracle.TECHNOLOGY_ORACLE))
		{
			// Instances for which the OA interpoint is not allowed are left out, so they cannot be
			// chosen from the table.
			if (InterPointInstance.isInterpointAllowed(dbInstance, RegisteredProductOracle.TECHNOLOGY_OA))
			{
				// The flag is stored as text, e.g. "true" for an instance in a RAC cluster.
				addRow(dbInstance.getName(), Boolean.toString(isRac(dbInstance)));
			}
		}
		
	}
	
	/**
	 * Checks if the instance is RAC.
	 * @param dbInstance the instance 
	 * @return true if the instance is RAC.
	 * @throws PssInternalException
	 */
	private boolean isRac(DbInstance dbInstance) throws PssInternalException
	{
		DbCluster dbCluster = dbInstance.getCluster();
        if (dbCluster == null)
        {
        	// An instance with no cluster counts as not RAC.
        	return false;
        }
        
        // RAC only when the cluster's type string equals the RAC enum's toString; any other
        // cluster type gives false.
        return (ClusterType.RAC.toString()).equals(dbCluster.getType());
	}
}
