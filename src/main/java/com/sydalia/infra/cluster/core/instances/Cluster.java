/*
 * Manages cluster records and their attached instances, wrapping one DbCluster per object.
 * Creating a cluster builds a new Oracle RAC record under the first instance's proxy. It then
 * moves the listed instances in, numbers them by list position in their cluster data, and deletes
 * any old cluster left empty. Detaching gives an instance its own new standalone cluster; update
 * and delete are built from attaching and detaching. Static checks used by the install entries
 * decide whether a cluster name may be reused, and uninstall runs one uninstall setup process per
 * instance.
 */
package com.sydalia.infra.cluster.core.instances;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.communication.services.CacheUpdate;
import com.sydalia.infra.db.DbCluster;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryInstanceNameValidate;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTier;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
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

public class Cluster {
	public static final  String CLUSTER_ID="cluster-id";
	public static final  String CLUSTER_NAME="cluster-name";
	private DbCluster m_dbCluster;

	public Cluster(int clusterId) throws PssInternalException {
		m_dbCluster=DbCluster.loadById(clusterId, true);
	}

	public Cluster(DbCluster dbCluster) throws PssInternalException {
		m_dbCluster=dbCluster;
	}

	/**
	 * Loads instances in the order of the id list; that order later fixes each instance's number
	 * inside the cluster.
	 */
	private static DbInstances getDbInstances(List<Integer> instancesIds) throws PssInternalException{
		DbInstances dbInstances = new DbInstances();
		for (Integer id : instancesIds) {
			DbInstance dbInstance=DbInstance.loadById(id, true);
			dbInstances.add(dbInstance);
		}
		return dbInstances;
	}

	/**
	 * The first listed instance supplies both the proxy for the new record and the template whose
	 * physical id and name are copied. The tree cache is refreshed after all instances are
	 * attached.
	 */
	public static void add(String clusterName, List<Integer> instancesIds) throws PssInternalException{
		DbInstances dbInstances=getDbInstances(instancesIds);
		DbInstance dbFirstInstance = dbInstances.getFirst();
		DbCluster dbCluster=addCluster(clusterName, dbFirstInstance.getCluster(), dbFirstInstance.getServer().getProxy());
		Cluster cluster=new Cluster(dbCluster);
		cluster.attachInstances(dbInstances);

		CacheUpdate cacheUpdate = new CacheUpdate();
		cacheUpdate.updateTree();

	}

	/**
	 * Numbers run from 1 in iteration order: ids [7, 3, 9] give cluster data "1", "2" and "3" to
	 * instances 7, 3 and 9.
	 */
	private void attachInstances(DbInstances dbInstances) throws PssInternalException{
		int idInCluster=1;
		for (DbInstance dbInstance : dbInstances) {
			attachInstance(dbInstance,idInCluster);
			idInCluster++;
		}
	}


	/**
	 * The instance is saved under its new cluster before the old cluster's instances are counted.
	 * The moved instance is therefore no longer among them, and an old cluster it leaves empty is
	 * deleted. An instance already in this cluster only has its number rewritten.
	 */
	private  void attachInstance(DbInstance dbInstance,int idInCluster) throws PssInternalException{
		DbCluster oldDbCluster=dbInstance.getCluster();
		if (!oldDbCluster.equals(m_dbCluster)){
			dbInstance.setCluster(m_dbCluster);
			dbInstance.update();
			DbInstances oldClusterInstances=oldDbCluster.getInstances(true);
			if (oldClusterInstances.size()==0){
				oldDbCluster.delete();
			}
		}
		dbInstance.setClusterData(Integer.toString(idInCluster));
		dbInstance.update();
	}

	public static void validateClusterName(String clusterName) throws PssInternalException {
		EntryInstanceNameValidate.validateClusterName(clusterName);
	}

	/**
	 * Refuses a name already used by an Oracle cluster under the same proxy, raising an
	 * InfraException with the name in its cluster-name parameter.
	 */
	private static DbCluster addCluster(String clusterName,DbCluster templateDbCluster,DbProxy dbProxy) throws PssInternalException{
		validateClusterName(clusterName);
		DbCluster dbCluster=DbCluster.loadByProxyTechnologyAndName(dbProxy, RegisteredProductOracle.TECHNOLOGY_ORACLE , clusterName, false);
		if (dbCluster!=null){
			InfraException e=new InfraException(17908, "already exists");
			e.setParameter(CLUSTER_NAME, clusterName);
			throw e;
		}
		dbCluster=new DbCluster();
		dbCluster.setName(clusterName);
		dbCluster.setProxy(dbProxy);
		dbCluster.setPhysicalId(templateDbCluster.getPhysicalId());
		dbCluster.setPhysicalName(templateDbCluster.getPhysicalName());
		dbCluster.setTechnology(RegisteredProductOracle.TECHNOLOGY_ORACLE);
		dbCluster.setType(ClusterType.RAC.toString());
		dbCluster.add();
		return dbCluster;
	}

	public Element toXml(UiLanguage language) throws PssInternalException{
		Element root=new Element("root");
		root.addContent(new Element(CLUSTER_NAME).setText(m_dbCluster.getName()));
		root.addContent(new Databases(m_dbCluster).toXml(language));
		return root;
	}

	/**
	 * With no attached instances there is no server to read a proxy from, so the first proxy
	 * record is used.
	 */
	public DbProxy getProxy() throws PssInternalException{
		DbInstances dbInstances=getInstances();
		if (dbInstances.size()==0){
			return DbProxy.loadFirst();
		}
		return dbInstances.getFirst().getServer().getProxy();
	}

	/**
	 * Instances in the old set but not in the new list are detached first. Every listed instance
	 * is then attached and renumbered in list order, whether or not it was already a member.
	 */
	public void update(LinkedList<Integer> instancesIds) throws PssInternalException{
		DbInstances dbInstances=getDbInstances(instancesIds);
		DbInstances oldDbInstances=getInstances();
		DbInstances disconnectionInstances=new DbInstances();
		disconnectionInstances.addAll(oldDbInstances);
		disconnectionInstances.removeAll(dbInstances);
		disconnectInstances(disconnectionInstances);
		attachInstances(dbInstances);
	}

	/**
	 * All instances already belong here, so this only rewrites their numbers to 1..n in the
	 * current order.
	 */
	public void updateInstancesInfo() throws PssInternalException {
		attachInstances(getInstances());
	}

	private void disconnectInstances(DbInstances dbInstances) throws PssInternalException{
		for (DbInstance dbInstance : dbInstances) {
			disconnectInstance(dbInstance);
		}
	}

	/**
	 * The new standalone record copies proxy, physical id, physical name and technology from the
	 * old one. The old record itself is not removed here.
	 */
	private void disconnectInstance(DbInstance dbInstance) throws PssInternalException{
		DbCluster oldCluster=dbInstance.getCluster();
		DbCluster cluster=new DbCluster();
		cluster.setProxy(oldCluster.getProxy());
		cluster.setName(getClusterName(dbInstance));
		cluster.setPhysicalId(oldCluster.getPhysicalId());
		cluster.setPhysicalName(oldCluster.getPhysicalName());
		cluster.setTechnology(oldCluster.getTechnology());
		cluster.setType(ClusterType.STANDALONE.toString());
		cluster.add();
		dbInstance.setCluster(cluster);
		dbInstance.update();
	}

	/**
	 * Starts from the instance's nice string and adds _1, _2 and so on: if "db1" and "db1_1" are
	 * taken, "db1_2" is returned.
	 */
	private String getClusterName(DbInstance dbInstance) throws PssInternalException{
		int i=0;
		String normalizeName=dbInstance.getNiceString();
		String clusterName=normalizeName;
		DbProxy dbProxy=dbInstance.getServer().getProxy();
		// append a counter until no cluster with this name exists
		while(DbCluster.loadByProxyTechnologyAndName(dbProxy, RegisteredProductOracle.TECHNOLOGY_ORACLE, clusterName, false)!=null){
			i++;
			clusterName=normalizeName+"_"+i;
		}
		return clusterName;
	}

	public DbInstances getInstances() throws PssInternalException{
		return m_dbCluster.getInstances(true);
	}

	/**
	 * Detaching first moves each instance to its own standalone cluster, so none still refers to
	 * this record when it is deleted.
	 */
	public void delete() throws PssInternalException {
		disconnectInstances(getInstances());
		m_dbCluster.delete();

		CacheUpdate cacheUpdate = new CacheUpdate();
		cacheUpdate.updateTree();
	}

	/**
	 * A name matching no record, or a record with no instances, is accepted. Otherwise a
	 * standalone install is refused, and a cluster install follows isClusterTypeOkForRealCluster.
	 * With throwExcpetion false each refusal returns false; with it true each refusal throws, so a
	 * normal return is then true.
	 */
	public static boolean isClusterTypeOk(TechnologyCode technologyCode, SetupProcess process, String clusterName,boolean throwExcpetion) throws PssInternalException {
		DbCluster dbCluster=DbCluster.loadByProxyTechnologyAndName(process.getProxy(), technologyCode, clusterName, false);
		if (dbCluster==null){
			return true;
		}
		if (dbCluster.getInstances(true).size()==0){
			return true;
		}
		boolean isCluster=process.getParameters().getParameterValueAsBoolean("is-cluster", true);
		if (isCluster){
			return isClusterTypeOkForRealCluster(dbCluster, throwExcpetion, clusterName, process);
		} else {
			return isClusterTypeOkForStandaloneCluster(dbCluster, throwExcpetion, clusterName);
		}

	}

	private static boolean isClusterTypeOkForStandaloneCluster(DbCluster dbCluster, boolean throwExcpetion, String clusterName) throws PssInternalException {
		if (!throwExcpetion){
			return false;
		}
		InfraException infraException=new InfraException(null, "interal cluster in use");
		infraException.setErrorNumber(17572);
		infraException.setParameter(CLUSTER_NAME, clusterName);
		throw infraException;
	}

	/**
	 * Joining an existing cluster is allowed only when it is not of STANDALONE type and
	 * cluster-another-instance is true.
	 */
	private static boolean isClusterTypeOkForRealCluster(DbCluster dbCluster, boolean throwExcpetion, String clusterName, SetupProcess process) throws PssInternalException {
		if (ClusterType.STANDALONE.equals(dbCluster.getType())){
			if (!throwExcpetion){
				return false;
			}
			InfraException infraException=new InfraException(null, "cluster is defined as standalone");
			infraException.setErrorNumber(17570);
			infraException.setParameter(CLUSTER_NAME, clusterName);
			throw infraException;
		}
		boolean clusterAnotherInstance=process.getParameters().getParameterValueAsBooleanWithDefault("cluster-another-instance", false);
		if (!clusterAnotherInstance){
			if (!throwExcpetion){
				return false;
			}
			InfraException infraException=new InfraException(null, "cluster in use");
			infraException.setErrorNumber(17738);
			infraException.setParameter(CLUSTER_NAME, clusterName);
			throw infraException;
		}
		return true;
	}

	/**
	 * The progress total is 1000 units per instance plus one: three instances give 3001, and each
	 * instance reports through a 1000-unit sub-component. getInstances receives the negation of
	 * showHistoricalData.
	 */
	public ActionItems uninstall(boolean showHistoricalData, String user, GuiApi guiApi) throws PssInternalException{
		boolean includeUnmonitored=!showHistoricalData;
		ActionItems actionItems=new ActionItems();
		DbInstances dbInstances=m_dbCluster.getInstances(includeUnmonitored);
		int oneInstance = 1000 ;
		int percent=oneInstance*dbInstances.size()+1;
		GuiApiProgress.updateProgress(guiApi, 0, percent, "all instances");
		for (DbInstance dbInstance : dbInstances) {
			GuiApiProgressSubComponent guiApiProgressSubComponent = new GuiApiProgressSubComponent(guiApi, oneInstance, "instance uninstall");
			uninstall(dbInstance,showHistoricalData,actionItems,user,guiApiProgressSubComponent);
		}
		return actionItems;
	}

	/**
	 * Parameters are taken from a process built for this instance and switched to uninstall mode.
	 * A new process is then produced and run from them, and its action items join the shared list.
	 */
	private void uninstall(DbInstance dbInstance,boolean showHistoricalData,ActionItems actionItems,String user,GuiApi guiApi) throws PssInternalException{
		SetupProcess setupProcess=SetupProcessAppTier.produce(dbInstance, user);
		SetupParameters setupParameters=setupProcess.getParameters();
		setupParameters.setParameter("setup-mode", FactorySetupMode.UNINSTALL);
		setupParameters.setParameter("show-historical-data", showHistoricalData);
		SetupProcess setupProcessRun = SetupProcess.produceAndRun(setupParameters,guiApi,user,false);
		actionItems.add(setupProcessRun.getActionItems());
	}

}
