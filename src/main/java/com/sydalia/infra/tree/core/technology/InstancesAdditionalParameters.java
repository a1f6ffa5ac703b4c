package com.sydalia.infra.tree.core.technology;

import com.sydalia.infra.main.core.dispatch.ClientRequestorParameters;
import com.sydalia.infra.main.core.dispatch.ProxyRequestMessage;
import com.sydalia.infra.main.core.dispatch.RequestDispatcher;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.tree.TreeLogger;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.I3DbResultSetQuery;

import java.util.HashMap;

import org.jdom.Document;
import org.jdom.Element;

/**
 * This is a supplement class of {@link com.sydalia.infra.tree.core TreeObject} and this class contains the additional parameters for instances
 * <p> When an instance tree is requested to be loaded, a single call to this class is used, this allows all the required additional parameters for
 * all the instances to be saved and later obtained, without making extra calls to the data base.
 * <p> All the parameters are saved in one hash map, each saved in a different parameter instance, each Parameter instance has a base key that 
 * links each value list to an instance id
 * 
 */
public final class InstancesAdditionalParameters
{
	// ------------------- Fields -------------------
	/**
	 * This static field holds an instance of the class, if already been constructed once.
	 */
	private static volatile InstancesAdditionalParameters m_instanceMain = null;
	
	/**
	 * an instance for the proxy
	 */
	private static volatile InstancesAdditionalParameters m_instanceProxy = null;
	
	/**
	 * The additional parameters that are links to the instance, each instance has more than one parameter
	 */
	private HashMap<Integer,Parameters> m_additionalParameters = new HashMap<Integer,Parameters>();
	
	// ------------------- Methods -------------------
	
	/**
	 * Generates the first case singleton object (for main thread or proxy)
	 * 
	 * @return the single instance of this java class
	 * @throws PssInternalException 
	 */
	public static synchronized InstancesAdditionalParameters getInstance() throws PssInternalException
	{
		// Main thread and proxy each keep their own cache. Both are built lazily under the class
		// lock, so concurrent first calls run the query once.
		if(MainThread.isMainThread())
		{
			if(m_instanceMain == null)
				m_instanceMain = new InstancesAdditionalParameters();
			
			return m_instanceMain;
		}
		else
		{
			if(m_instanceProxy == null)
				m_instanceProxy = new InstancesAdditionalParameters();
			
			return m_instanceProxy;
		}
	}
	
	/**
	 * Clear the HashMap and the list, done by clearing the already existing parameter of the class
	 * 
	 * @throws PssInternalException 
	 */
	public static void clearCache() throws PssInternalException
	{
		// Dropping the reference makes the next getInstance rebuild from the database. Callers
		// already holding the old map keep using it.
		if(MainThread.isMainThread()){
			if(m_instanceMain != null)
			{
				synchronized(InstancesAdditionalParameters.class)
				{
					m_instanceMain = null;
					TreeLogger.getLogger().finest("-1", "Instances additional parameters cache was cleared", null);
				}
			}
			
			// Only the main JVM forwards the clear to the proxies, so a proxy clearing itself does
			// not send it on.
			if(MainThread.isMainJvm())
				clearCacheInProxies();
		}else{
			if(m_instanceProxy != null)
			{
				// Same as the main branch, for the proxy cache.
				synchronized(InstancesAdditionalParameters.class)
				{
					m_instanceProxy = null;
					TreeLogger.getLogger().finest("-1", "Instances additional parameters cache was cleared", null);
				}
			}
		}	
	}

	/**
	 * Clear this class cached list in the proxies by generating the class again at the proxy side.
	 * @throws PssInternalException
	 */
	private static void clearCacheInProxies() throws PssInternalException
	{
        ClientRequestorParameters requestorParameters = new ClientRequestorParameters("in-tree","clear-cache",RegisteredProductInfrastructure.PRODUCT_CODE,InstallationCode.FOCAL,60*1000); 
        ProxyRequestMessage requestMessage = new ProxyRequestMessage(requestorParameters, new Document(new Element("data")));
        // Waits for the proxy's reply before clearCache returns.
        RequestDispatcher.sendAndReceive(requestMessage, true);
	}
	
	/**
	 * Loads a list of instances (from the DB), to their related parameters
	 * 
	 * @throws PssInternalException
	 */
	private InstancesAdditionalParameters() throws PssInternalException
	{
		// Construction runs the full installations query, so the first getInstance call blocks on
		// the database.
		handleAdditionalParameters();
	}
	
	// ------------------- Helper Methods -------------------
	/**
	 * Stores instance parameters, such as type version cluster etc'. 
	 * 
	 * @throws PssInternalException
	 */
	private void handleAdditionalParameters() throws PssInternalException
	{
		//Gets the list of all the installations that are registered to instances
		I3DbResultSetQuery query = new I3DbResultSetQuery("GetInstanceInstallations", "in_tree.xml");
		
		try
		{
			HashMap<String,String> columns;
			while((columns = query.getNext()) != null)
			{
				// A null or non-numeric INSTANCE_ID throws NumberFormatException and stops the
				// load; the finally still frees the query.
				Integer instanceId = Integer.parseInt(columns.get("INSTANCE_ID"));
				String technologyCode = columns.get("TECHNOLOGY_CODE");
				// A fresh handler per row; every row for an instance writes into the same shared
				// map entry.
				GeneralAdditionalParameters additionalParameters = new FactoryGeneralAdditionalParameters().produce(technologyCode);
				if(additionalParameters != null)
					additionalParameters.handleParameters(instanceId, columns, m_additionalParameters);
			}
		}
		finally
		{	query.free(); }
	}
	
	// -----------------Getters------------------
	/**
	 * Return all the saved parameters
	 * @return the additionalParameters
	 */
	public HashMap<Integer,Parameters> getAdditionalParameters()
	{	return m_additionalParameters;	}
}
