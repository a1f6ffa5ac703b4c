/*
 * Builds a list of Oracle-technology instances from DbInstances.loadByTechnology and prints it as
 * a parameter listing in answer to a request. It keeps only instances whose cluster record matches
 * the given physical database name and id. Standalone instances pass once name and id match, while
 * others must also be listed by the passed cluster.
 */
package com.sydalia.infra.cluster.core.instances;

import com.sydalia.infra.db.DbCluster;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.parameters.list.ObjectWithParametersList;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.exception.PssInternalException;

import java.io.PrintStream;
import java.util.LinkedList;

import org.jdom.Element;

/** Describes cluster instances. */
public class Instances
	extends LinkedList<Instance>
{
	/**
	 * Constructor.
	 * 
	 * @param dbProxy
	 * @param databaseId 
	 * @throws PssInternalException
	 */
	public Instances(DbProxy dbProxy, String databaseId, String databaseName,
		Cluster cluster)
		throws PssInternalException
	{
		for (DbInstance dbInstance : DbInstances.loadByTechnology(dbProxy,
			RegisteredProductOracle.TECHNOLOGY_ORACLE, true))
		{
			if (!needToShow(databaseId, databaseName, cluster, dbInstance))
			{
				continue;
			}
			
			add(new Instance(dbInstance, cluster));
		}
	}

	private boolean needToShow(String databaseId, String databaseName,
		Cluster cluster, DbInstance dbInstance)
		throws PssInternalException
	{
		DbCluster dbCluster;
		
		dbCluster = dbInstance.getCluster();
		// Both name and id must match, and a mismatch on either excludes the instance before its
		// cluster type is looked at.
		if (!dbCluster.getPhysicalName().equals(databaseName))
		{
			return false;
		}
		if (!dbCluster.getPhysicalId().equals(databaseId))
		{
			return false;
		}
		if (ClusterType.STANDALONE.equals(dbCluster.getType()))
		{
			return true;
		}
		// For a non-standalone instance, a null cluster gives nothing to check membership against,
		// so the instance is hidden.
		if (cluster == null)
		{
			return false;
		}
		if (cluster.getInstances().contains(dbInstance))
		{
			return true;
		}
		return false;
	}

	/**
	 * Print list.
	 */
	public void print(Element request, PrintStream output)
		throws PssInternalException
	{
		ObjectWithParametersList<Instance> list;
		
		list = new ObjectWithParametersList<Instance>(this);
		list.handleListOrFilterRequest(request, output, null, null, null,
			null);
	}
}
