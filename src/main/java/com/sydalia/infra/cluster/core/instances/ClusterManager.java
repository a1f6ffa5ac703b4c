/*
 * Manages one database cluster record and the instance records that belong to it: building an
 * Oracle RAC cluster from a list of instance ids, changing or renumbering its members, deleting
 * it, rendering it as XML, checking cluster names during setup and uninstalling its instances.
 * Attaching moves each instance into this cluster and stores its 1-based position as cluster data.
 * Detaching never leaves an instance without a cluster; it gets a freshly created standalone
 * cluster instead. add and delete refresh the cached tree once the records are written.
 */
package com.sydalia.infra.cluster.core.instances;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.communication.services.CacheUpdate;
import com.sydalia.infra.db.DbCluster;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryInstanceNameValidate;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.requests.progress.GuiApiProgressSubComponent;
import com.sydalia.shared.util.ui.UiLanguage;

import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;

public class ClusterManager
{
	public static final String CLUSTER_ID = "cluster-id";
	public static final String CLUSTER_NAME = "cluster-name";

    /**
     * The cluster record every instance method works on; it is set once by the constructor and
     * never replaced.
     */
    private DbCluster m_dbCluster;
    
    public ClusterManager(int id) throws PssInternalException
    {
    	this(DbCluster.loadById(id, true));
    }
    
    public ClusterManager(DbCluster dbCluster) throws PssInternalException
    {
    	m_dbCluster = dbCluster;
	}

	/**
	 * Loads the records in list order, and attachInstances numbers members from this order. A
	 * repeated id yields the same instance twice.
	 */
	private static DbInstances getDbInstances(List<Integer> instances) throws PssInternalException
	{
		DbInstances dbInstances = new DbInstances();
        for (Integer id : instances)
        {
            DbInstance dbInstance = DbInstance.loadById(id, true);
            dbInstances.add(dbInstance);
        }
		return dbInstances;
	}

	/**
	 * The first instance in the list supplies the proxy for the new cluster, and its current
	 * cluster supplies the physical id and name. The cache is refreshed only after all instances
	 * are attached, so the tree shows the final membership.
	 */
	public static void add(String name, List<Integer> instances) throws PssInternalException
    {
        DbInstances dbInstances = getDbInstances(instances);
        DbInstance first = dbInstances.getFirst();
        DbCluster dbCluster = addCluster(name, first.getCluster(), first.getProxy());
        ClusterManager cluster = new ClusterManager(dbCluster);
        cluster.attachInstances(dbInstances);
        new CacheUpdate().updateTree();
    }

    private void attachInstances(DbInstances dbInstances) throws PssInternalException
    {
        // Positions start at 1, so three instances get cluster data "1", "2" and "3" in list
        // order.
        int idInCluster = 1;
        for (DbInstance dbInstance : dbInstances)
        {
        	attachInstance(dbInstance, idInCluster);
	        idInCluster++;
        }
    }

	private void attachInstance(DbInstance dbInstance, int idInCluster) throws PssInternalException
	{
		DbCluster existing = dbInstance.getCluster();
		
		// The instance is moved and saved before its old cluster is counted, so it is no longer
		// counted there. An old cluster left empty is deleted, so no empty standalone wrappers
		// remain.
		if (!existing.equals(m_dbCluster))
		{
			dbInstance.setCluster(m_dbCluster);
			dbInstance.update();
			
			if (existing.getInstances(true).size() == 0)
				existing.delete();
		}
		// This runs even when the instance already belongs here, which lets update and
		// updateInstancesInfo renumber existing members.
		dbInstance.setClusterData(Integer.toString(idInCluster));
		dbInstance.update();
	}
    
    public static void validateClusterName(String name) throws PssInternalException
    {
    	EntryInstanceNameValidate.validateClusterName(name);
    }
    
    private static DbCluster addCluster(String name, DbCluster clone, DbProxy dbProxy) throws PssInternalException
    {
    	validateClusterName(name);
        
        // Names must be unique per proxy and Oracle technology; a clash raises error 17908
        // carrying the name.
        DbCluster dbCluster = DbCluster.loadByProxyTechnologyAndName(dbProxy, RegisteredProductOracle.TECHNOLOGY_ORACLE, name, false);
        if (dbCluster != null)
        {
            InfraException e = new InfraException(17908, "already exists");
            e.setParameter(CLUSTER_NAME, name);
            throw e;
        }
        
        dbCluster = new DbCluster();
        dbCluster.setName(name);
        dbCluster.setProxy(dbProxy);
        dbCluster.setPhysicalId(clone.getPhysicalId());
        dbCluster.setPhysicalName(clone.getPhysicalName());
        dbCluster.setTechnologyCode(RegisteredProductOracle.TECHNOLOGY_ORACLE);
        // New clusters made here are always typed RAC, unlike the standalone clusters that
        // disconnectInstance creates.
        dbCluster.setType(ClusterType.RAC.toString());
        dbCluster.add();
        return dbCluster;
    }

	public Element toXml(UiLanguage language) throws PssInternalException
    {
        Element root = new Element("root");
        
        root.addContent(new Element(CLUSTER_NAME).setText(m_dbCluster.getName()));
        root.addContent(new Databases(m_dbCluster).toXml(language));
        
        return root;
    }

	public DbProxy getProxy() throws PssInternalException
	{
		DbInstances instances = getInstances();
		// With no members there is no instance to ask, so the first proxy on record is used.
		if (instances.size() == 0)
			return DbProxy.loadFirst();
		
		return instances.getFirst().getProxy();
	}

	/**
	 * Members missing from the new list are detached first, and then the list is attached and
	 * renumbered in its own order. For example, existing {A, B, C} updated to [C, A] gives B a
	 * standalone cluster, C position 1 and A position 2. removeAll depends on how DbInstance
	 * defines equality.
	 */
	public void update(LinkedList<Integer> instances) throws PssInternalException
	{
		DbInstances updated = getDbInstances(instances);
		DbInstances existing = getInstances();
		
		DbInstances toDisconnect = new DbInstances();
        toDisconnect.addAll(existing);
        toDisconnect.removeAll(updated);
        
        disconnectInstances(toDisconnect);
		
		attachInstances(updated);
	}

	public void updateInstancesInfo() throws PssInternalException
	{
		attachInstances(getInstances());
	}
	
	private void disconnectInstances(DbInstances instances) throws PssInternalException
    {
        for (DbInstance dbInstance : instances)
            disconnectInstance(dbInstance);
    }
	    
    /**
     * The replacement cluster copies the proxy, physical id, physical name and technology of the
     * old cluster but is typed STANDALONE. The old cluster itself is left in place here.
     */
    private void disconnectInstance(DbInstance dbInstance) throws PssInternalException
    {
        DbCluster oldCluster = dbInstance.getCluster();
        
        DbCluster newCluster = new DbCluster();
        newCluster.setProxy(oldCluster.getProxy());
        newCluster.setName(getClusterName(dbInstance));
        newCluster.setPhysicalId(oldCluster.getPhysicalId());
        newCluster.setPhysicalName(oldCluster.getPhysicalName());
        newCluster.setTechnologyCode(oldCluster.getTechnologyCode());
        newCluster.setType(ClusterType.STANDALONE.toString());
        newCluster.add();
        
        dbInstance.setCluster(newCluster);
        dbInstance.update();
    }

    /**
     * Adds "_1", "_2" and so on until no Oracle cluster on the instance's proxy has the name. If
     * "db1" and "db1_1" are taken, the result is "db1_2".
     */
    private String getClusterName(DbInstance dbInstance) throws PssInternalException
    {
        String base = dbInstance.getNiceString(); 
        DbProxy dbProxy = dbInstance.getProxy();
        
        String name = base;
        
    	int index = 0;
    	while (DbCluster.loadByProxyTechnologyAndName(dbProxy, RegisteredProductOracle.TECHNOLOGY_ORACLE, name, false) != null)
    	{
    		index++;
    		name = base + "_" + index;
    	}
    	
    	return name;
    }
    
    public DbInstances getInstances() throws PssInternalException
    {
        return m_dbCluster.getInstances(true);
    }
    
    public void delete() throws PssInternalException
    {
        // Members are detached first so each ends up in its own standalone cluster before this
        // record is removed.
        disconnectInstances(getInstances());
        
        m_dbCluster.delete();
        new CacheUpdate().updateTree();
    }

	/**
	 * An unknown or empty cluster name is always acceptable. Otherwise the outcome depends on the
	 * "is-cluster" parameter, which defaults to true. When throwException is set, a rejection
	 * throws an InfraException instead of returning false.
	 */
	public static boolean isClusterTypeOk(TechnologyCode technologyCode, SetupProcess process, String clusterName, boolean throwException) throws PssInternalException
	{
    	DbCluster dbCluster = DbCluster.loadByProxyTechnologyAndName(process.getProxy(), technologyCode, clusterName, false);
    	if (dbCluster == null)
    		return true;
    	
    	if (dbCluster.getInstances(true).size() == 0)
    		return true;

    	boolean isCluster = process.getParameters().getParameterValueAsBoolean("is-cluster", true);
    	if (isCluster)
    		return isClusterTypeOkForRealCluster(dbCluster, throwException, clusterName, process);
		
		return isClusterTypeOkForStandaloneCluster(dbCluster, throwException, clusterName);
	}

	/**
	 * Reached only when the named cluster already has instances. A standalone setup may not reuse
	 * it, so this returns false or throws error 17572.
	 */
	private static boolean isClusterTypeOkForStandaloneCluster(DbCluster dbCluster, boolean throwException, String clusterName) throws PssInternalException
	{
		if (!throwException)
			return false;

		//this is the internal cluster, we cannot configure a standalone instance like that
		InfraException e = new InfraException(null, "interal cluster in use");
		e.setErrorNumber(17572);
		e.setParameter(CLUSTER_NAME, clusterName);
		throw e;
	}

	private static boolean isClusterTypeOkForRealCluster(DbCluster dbCluster, boolean throwException, String clusterName, SetupProcess process) throws PssInternalException
	{
		// A real cluster cannot reuse a standalone instance's cluster name (error 17570). It also
		// cannot join an existing cluster unless "cluster-another-instance" is true, which
		// defaults to false (error 17738).
		if (ClusterType.STANDALONE.equals(dbCluster.getType()))
		{
			if (!throwException)
				return false;

			//if a cluster name of a standalone instance, we cannot use it for cluster
			InfraException e = new InfraException(null, "cluster is defined as standalone");
			e.setErrorNumber(17570);
			e.setParameter(CLUSTER_NAME, clusterName);
			throw e;
		}
		
		
		if (!process.getParameters().getParameterValueAsBooleanWithDefault("cluster-another-instance", false))
		{
			if (!throwException)
				return false;

			InfraException e = new InfraException(null, "cluster in use");
			e.setErrorNumber(17738);
			e.setParameter(CLUSTER_NAME, clusterName);
			throw e;
		}

		return true;
	}

	public ActionItems uninstall(boolean showHistoricalData, int userId, GuiApi guiApi) throws PssInternalException
	{
		// When historical data is shown, the instance list is loaded with false instead of true.
		boolean includeUnmonitored = !showHistoricalData;
		ActionItems items = new ActionItems();
		
		DbInstances instances = m_dbCluster.getInstances(includeUnmonitored);
		
		int instanceProgress = 1000;
		// Each instance gets 1000 progress units, plus 1 overall. Three instances give 3001, and
		// an empty cluster still gives a total of 1.
		int totalProgress = instanceProgress * instances.size() + 1;

		GuiApiProgress.updateProgress(guiApi, 0, totalProgress, "all instances");
		
		for (DbInstance instance : instances)
		{
			GuiApiProgressSubComponent sub = new GuiApiProgressSubComponent(guiApi, instanceProgress, "instance uninstall");
			uninstall(instance, showHistoricalData, items, userId, sub);
		}
		
		return items;
	}

	private void uninstall(DbInstance instance, boolean showHistoricalData, ActionItems items, int userId, GuiApi guiApi) throws PssInternalException
	{
		// Uninstall parameters come from a process built for the instance's tier.
		// show-historical-data is then set on them, and a second process is built and run with
		// them. That process's action items are collected into the shared list.
		SetupProcess processLoad = SetupProcessTier.produce(instance, userId, FactorySetupMode.UNINSTALL);
        SetupParameters parameters = processLoad.getParameters();
		parameters.setParameter("show-historical-data", showHistoricalData);
        SetupProcess processRun = SetupProcess.produceAndRun(parameters, guiApi, String.valueOf(userId), false);
		items.add(processRun.getActionItems());
	}
}
