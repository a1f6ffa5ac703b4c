package com.sydalia.shared.util.setup;

import com.sydalia.infra.cluster.ClusterLogger;
import com.sydalia.infra.cluster.core.install.ClusterServerInstancesPool;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.communication.CommunicationConnectException;
import com.sydalia.shared.communication.CommunicationRootFolder;
import com.sydalia.shared.communication.SiteConfigParms;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.time.EnhancedTime;

import java.io.File;

import org.jdom.Element;

/**
 * This class is used by install scripts/services to install cluster instances
 */
public class Cluster 
{
	/**
	 * When false, install does not wait for the dormant installation, and the request gets a 30
	 * second timeout.
	 */
	private boolean m_waitingAllowed = true;
	private String m_technologyCode;
	private String m_clusterName;
	private Parameters m_parameters = new Parameters();
	
	public Cluster(String technologyCode, String clusterName) throws PssInternalException
	{
		m_clusterName = clusterName;
		m_technologyCode = technologyCode;
	}
	
	/**
	 * in case there is an issue with the dormant installation, can allow it to not be allowed.
	 * note the the parameter should be taken from the calling install scripts
	 * @param allowed
	 * @throws PssInternalException
	 */
	public void setWaitingAllowed(boolean allowed) throws PssInternalException
	{
		// default is true
		m_waitingAllowed = allowed;
	}
	
	/**
	 * override the parameter values for the instance being installed
	 * @param name
	 * @param value
	 * @throws PssInternalException
	 */
	public void setOverrideInstallParameter(String name, String value) throws PssInternalException
	{
		m_parameters.setParameter(name, value);
	}
	
	public Integer installInstance(String uniqueIdWithinCluster) throws PssInternalException
	{
		return installInstance(uniqueIdWithinCluster,null);
	}

	public Integer installInstance(long pid) throws PssInternalException
	{
		return installInstance(null,Long.valueOf(pid));
	}

	public Integer installInstance() throws PssInternalException
	{
		return installInstance((String)null,(Long)null);
	}

	/**
	 * does full install of cluster instance, and returns instance id
	 * @param uniqueIdWithinCluster unique id within cluster, or null to take a name from the pool
	 * @param pid process id used when allocating a name from the pool
	 * @return instance id
	 * @throws PssInternalException
	 */
	private Integer installInstance(String uniqueIdWithinCluster, Long pid) throws PssInternalException
	{
		// Every failure, Errors included, is logged and rethrown wrapped as "install failed".
		ClusterLogger.getSharedLogger().config("1002209","starting",new Object[]{m_technologyCode,m_clusterName});
		InfraException infraException = null;
		try
		{
			Integer result = installInstanceWorker(uniqueIdWithinCluster,pid);
			ClusterLogger.getSharedLogger().config("1002210","complete",new Object[]{m_technologyCode,m_clusterName});
			return result;
		}
		catch(Throwable e)
		{
			ClusterLogger.getSharedLogger().config("1002211","failed",new Object[]{m_technologyCode,m_clusterName},e);
			infraException = new InfraException(e,"install failed");
			throw infraException;
		}
	}

	/**
	 * does full install of cluster instance, and returns instance id
	 * @param uniqueIdWithinCluster unique id within cluster, or null to take a name from the pool
	 * @param pid process id used when allocating a name from the pool
	 * @return instance id
	 * @throws PssInternalException
	 */
	private Integer installInstanceWorker(String uniqueIdWithinCluster, Long pid) throws PssInternalException
	{
		// Returns null when the dormant installation is still running and waiting is not allowed;
		// no instance name is taken then.
		if(waitForDormant()==false)
			return null;
		
		boolean gotInstanceNameFromPool = false;
		Integer instanceId = null;
		
		// get the name either by suggestion, otherwise by pool
		ClusterServerInstancesPool pool = new ClusterServerInstancesPool(m_technologyCode,m_clusterName);
		String instanceName = null;
		if(uniqueIdWithinCluster!=null)
		{
			// name from the suggested unique id
			instanceName = m_clusterName+"_"+uniqueIdWithinCluster;
			pool.addUniqueInstanceName(instanceName);
		}
		else
		{
			// get name from pool
			instanceName = pool.allocateInstanceName(pid);
			gotInstanceNameFromPool = true;
		}
		
		try
		{
			instanceId = getInstanceId(pool,instanceName);
			return instanceId;
		}
		catch(Throwable e)
		{
			InfraException infraException = new InfraException(e,"install instance "+instanceName+" for cluster "+m_clusterName+" failed");
			throw infraException;
		}
		finally
		{
			// Only names allocated from the pool are released on failure; a suggested name stays
			// added to the pool.
			if(gotInstanceNameFromPool)
			{
				// instanceId is also null when the focal point replies without an instance-id, so
				// that case releases the name too.
				if(instanceId == null)
				{
					// we have failed - release the resource
					pool.releaseInstance(instanceName);
				}
			}
		}
	}
	
	/**
	 * get instance id - if focalpoint is up, then from there else from cache.
	 * if it fails, throw error
	 * @param pool
	 * @param instanceName
	 * @return
	 * @throws PssInternalException
	 */
	private Integer getInstanceId(ClusterServerInstancesPool pool, String instanceName) throws PssInternalException
	{
		Integer instanceId = null;
		
		// request the instance id from focal point
		try
		{
			instanceId = sendInstallInstance(instanceName);
		}
		catch(Exception e)
		{
			// if service was not available, try to get from cache
			if(CommunicationConnectException.isConnectError(e)==false)
			{
				InfraException infraException = new InfraException(e,"error getting instance id from focalpoint");
				throw infraException;
			}
			
			// see if we have the cached answer
			instanceId = pool.getInstanceIdCached(instanceName);
			if(instanceId==null)
			{
				// no cached answer, cannot continue
				InfraException infraException = new InfraException(e,"error getting instance id from focalpoint or cache");
				throw infraException;
			}
		}
		// Both a fresh id and a cached id are written back to the pool.
		if(instanceId!=null)
			pool.updateInstanceId(instanceName,instanceId);
		
		return instanceId;
	}
			
	private Element getRequest(String instanceName) throws PssInternalException
	{
		Element root = new Element("root");
		root.addContent(new Element("cluster-name").setText(m_clusterName));
		root.addContent(new Element("instance-name").setText(instanceName));
		root.addContent(new Element("server-name").setText(new SiteConfigParms().getLocalName()));
		root.addContent(new Element("technology").setText(m_technologyCode));
		// Tells the focal point whether it may wait. This matches the timeout set in
		// sendInstallInstance.
		root.addContent(new Element("wait-allowed").setText(Boolean.toString(m_waitingAllowed)));
		
		root.addContent(m_parameters.toXml());
		return root;
	}
	
	private Integer sendInstallInstance(String instanceName) throws PssInternalException
	{
		Element root = getRequest(instanceName);
		Requestor requestor = new Requestor("in-cluster-simple");
		requestor.addRequest("cluster-instance-install",root);
		if(m_waitingAllowed == false)
			requestor.setTimeout(1000*30);	// 30 seconds timeout
			
		// we are running in install so we are not haveing "main thread"
		// but for the action this is the case.
		boolean isMain = MainThread.isMainThread();
		MainThread.setMainThread(false);
		try
		{
			requestor.sendRequests();
		}
		finally
		{
			MainThread.setMainThread(isMain);
		}
		
		// A reply without instance-id gives null; a non-numeric value throws
		// NumberFormatException.
		String instanceId = requestor.getFirstResponse().getChildText("instance-id");
		if(instanceId==null)
			return null;
		else
			return Integer.parseInt(instanceId);
	}
		
	private boolean waitForDormant() throws PssInternalException
	{
		// Gives false without waiting only when waiting is disallowed. Otherwise it polls every 5
		// seconds with no upper limit, until the install completes or the fail marker throws.
		if(isDormantComplete())
			return true;
		if(m_waitingAllowed==false)
			return false;
		
		// not complete, need to wait for it
		do
		{
			EnhancedTime.sleep(1000*5);
		} while(!isDormantComplete());
		
		return true;
	}
	
	private boolean isDormantComplete() throws PssInternalException
	{
		// With no exist.ind there is no dormant installation, so there is nothing to wait for.
		String exists = CommunicationRootFolder.getFullPath("./infra/dormant/exist.ind");
		if(!(new File(exists)).exists())
			return true;
	
		String complete = CommunicationRootFolder.getFullPath("./infra/dormant/complete.ind");
		if((new File(complete)).exists())
			return true;
	
		// complete.ind wins when both markers exist. fail.ind raises error 17566.
		String failed = CommunicationRootFolder.getFullPath("./infra/dormant/fail.ind");
		if((new File(failed)).exists())
		{
			// would entail to install instances of cluster fail
			InfraException e = new InfraException(null,"dormant installation failed, instance cannot be installed");
			e.setErrorNumber(17566);
			throw e;
		}
		return false;
	}
	
	public void releaseInstance(int instanceId) throws PssInternalException
	{
		ClusterServerInstancesPool pool = new ClusterServerInstancesPool(m_technologyCode,m_clusterName);
		pool.releaseInstance(instanceId);
	}
}
