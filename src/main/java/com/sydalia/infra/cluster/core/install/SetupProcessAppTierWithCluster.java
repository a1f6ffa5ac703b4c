/*
 * Adds cluster handling to an application-tier setup process, moving cluster data between the
 * process parameters and the database. loadSelfParameters fills "cluster-name" and "is-cluster"
 * from the instance's stored cluster. dbAddCluster does the reverse, creating or updating the
 * cluster row from those parameters. On uninstall, isLastInstance decides whether dbRemoveCluster
 * deletes the cluster and what the uninstall script is told.
 */
package com.sydalia.infra.cluster.core.install;

import com.sydalia.infra.cluster.core.instances.ClusterType;
import com.sydalia.infra.db.DbCluster;
import com.sydalia.infra.db.DbClusterServer;
import com.sydalia.infra.db.DbClusterServers;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTier;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.shared.exception.PssInternalException;

public class SetupProcessAppTierWithCluster
	{
	private SetupProcessAppTier m_process;

	public SetupProcessAppTierWithCluster(SetupProcess process)
		{
		// The cast throws ClassCastException for any process that is not a SetupProcessAppTier.
		m_process=(SetupProcessAppTier)process;
		}

	public void loadSelfParameters() throws PssInternalException
		{
		DbCluster dbCluster=m_process.getDbInstance().getCluster();
		SetupParameters parameters=m_process.getParameters();
		parameters.setParameter("cluster-name",dbCluster.getName());
		boolean isCluster;
		// Any type other than REAL, including null, is reported as not a cluster.
		if (ClusterType.REAL.equals(dbCluster.getType()))
			{
			isCluster=true;
			}
		else
			{
			isCluster=false;
			}
		parameters.setParameter("is-cluster",isCluster);
		}

	public DbCluster dbAddCluster() throws PssInternalException
		{
		DbProxy dbProxy=m_process.getProxy();
		String clusterName=m_process.getParameters().getParameterValue("cluster-name",true);
		DbCluster dbCluster=DbCluster.loadByProxyTechnologyAndName(dbProxy,m_process.getInstanceTechnology(),clusterName,false);
		// With no cluster of this proxy, technology and name a new row is made; otherwise the
		// existing row is overwritten, including physical id and name reset to empty.
		if (dbCluster==null)
			{
			dbCluster=new DbCluster();
			}
		dbCluster.setTechnology(m_process.getInstanceTechnology());
		dbCluster.setProxy(dbProxy);
		dbCluster.setName(clusterName);
		dbCluster.setType(getClusterType().getCode());
		dbCluster.setPhysicalId("");
		dbCluster.setPhysicalName("");
		dbCluster.addOrUpdate();
		return dbCluster;
		}
	
	private ClusterType getClusterType() throws PssInternalException
		{
		if (m_process.getParameters().getParameterValueAsBoolean("is-cluster",true))
			{
			return ClusterType.REAL;
			}
		else
			{
			return ClusterType.STANDALONE;
			}
		}
	
	/**
	 * returns true if the instance of the process is the last
	 * @throws PssInternalException 
	 */

	public boolean isLastInstance() throws PssInternalException 
		{
		DbInstance dbInstance=m_process.getDbInstance();
		DbCluster dbCluster=dbInstance.getCluster();
		// An instance with no cluster is never the last, and more than one instance in the cluster
		// means others remain.
		if (dbCluster==null)
			{
			return false;
			}
		if (dbCluster.getInstances(true).size()>1)
			{
			return false;
			}
		return true;
		}

	/**
	 * removes the DB cluster only if its our instance which is the last one
	 * @throws PssInternalException 
	 */
	
	public void dbRemoveCluster() throws PssInternalException
		{
		if (isLastInstance()==false)
			{
			return;
			}
		DbInstance dbInstance=m_process.getDbInstance();
		DbCluster dbCluster=dbInstance.getCluster();
		// The recovered-ids file goes first, then the instance's link to the cluster, then each
		// cluster-server row, and the cluster row last, after the rows loaded here that point to
		// it are gone.
		new ClusterRecoveredIdsPool(dbCluster,m_process.getProxy()).delete();
		dbInstance.setCluster(null);
		dbInstance.update();
		for (DbClusterServer dbClusterServer : DbClusterServers.loadByCluster(dbCluster))
			{
			dbClusterServer.delete();
			}
		dbCluster.delete();
		}

	public void removeNonUserParameters()
		{
		m_process.getParameters().removeParameter("cluster-name");
		}

	/**
	 * adds cluster lines to the uninstall script input
	 * @param input
	 * @throws PssInternalException
	 */
	
	public void addUninstallScriptInput(ScriptInput input) throws PssInternalException 
		{
		input.addLine("is-last-instance",isLastInstance());
		// Defaults to false when the parameter is absent; TemplateUninstall sets it to true.
		boolean autoUninstall=
			m_process.getParameters().getParameterValueAsBooleanWithDefault(
				"cluster-auto-uninstall",false);
		input.addLine("cluster-auto-uninstall",autoUninstall);
		}

	public static boolean isFirstClusterInstance(SetupParameters parameters,TechnologyCode technologyCode)
		throws PssInternalException 
		{
		String clusterName=parameters.getParameterValue("cluster-name",true);
		DbProxy dbProxy=DbProxy.loadById(parameters.getParameterValueAsInteger("detected-proxy-id",true),true);
		DbCluster dbCluster=DbCluster.loadByProxyTechnologyAndName(dbProxy,technologyCode,clusterName,false);
		// The instance counts as first when no cluster row exists yet or the cluster has no
		// instances.
		if (dbCluster==null)
			{
			return true;
			}
		if (dbCluster.getInstances(false).size()==0)
			{
			return true;
			}
		return false;
		}
	}
