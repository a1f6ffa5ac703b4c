/*
 * Uninstalls a cluster's template instance, the one named after the cluster with a "_TEMPLATE"
 * suffix, on a background thread. uninstall starts the thread only when such an instance exists.
 * The thread locks the cluster's monitor, looks the instance up again, then locks its server's
 * monitor, and runs an uninstall setup process as the admin user. Failures are logged as warnings
 * and never reach the caller.
 */
package com.sydalia.infra.cluster.core.install;

import com.sydalia.infra.db.DbCluster;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTier;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.util.roles.core.Users;
import com.sydalia.shared.util.ui.UiMessage;

public class TemplateUninstall implements Runnable
	{
	private DbCluster m_cluster;
	
	public TemplateUninstall(DbCluster dbCluster)
		{
		m_cluster=dbCluster;
		}

	public void uninstall() throws PssInternalException
		{
		if (isTemplateInstalled()==false)
			{
			return;
			}
		// The setup runs on a new thread, so uninstall returns before it finishes.
		new Thread(this).start();
		}
	
	@Override
	public void run()
		{
		try
			{
			doWork();
			}
		catch (Exception e)
			{
			SetupLogger.getLogger().log(Level.WARNING,"1002208","template uninstall failed",null,e);
			}
		}

	private void doWork() throws PssInternalException
		{
		MainThread.setMainThread(true);
		Object lockerCluster=ClusterInstance.getLockerCluster(m_cluster);
		synchronized (lockerCluster)
			{
			doWorkLockedCluster();
			}
		}
	
	private void doWorkLockedCluster() throws PssInternalException
		{
		// Looked up again under the cluster lock because the instance may have been removed after
		// uninstall checked for it.
		DbInstance instance=getTemplateInstance();
		if (instance==null)
			{
			return;
			}
		Object lockerServer=ClusterInstance.getLockerServer(instance.getServer());
		synchronized (lockerServer)
			{
			doWorkLockedServer(instance);
			}
		}

	private void doWorkLockedServer(DbInstance instance) throws PssInternalException
		{
		String adminUserId=Users.loadUserByName("admin",true).getKey();
		SetupProcess process=SetupProcessAppTier.produce(instance,adminUserId);
		SetupParameters parameters=process.getParameters();
		parameters.setParameter("setup-mode",FactorySetupMode.UNINSTALL);
		parameters.setParameter("show-historical-data",false);
		// Passed on to the uninstall script as cluster-auto-uninstall through
		// addUninstallScriptInput.
		parameters.setParameter("cluster-auto-uninstall",true);
		setAutomaticClientMachine(parameters);
		SetupProcess.produceAndRun(parameters,null,adminUserId,false);
		}
	
	private boolean isTemplateInstalled() throws PssInternalException
		{
		if (getTemplateInstance()==null)
			{
			return false;
			}
		return true;
		}

	private DbInstance getTemplateInstance() throws PssInternalException 
		{
		// Example: cluster C1 gives C1_TEMPLATE, matched exactly and case-sensitively.
		String templateName=m_cluster.getName()+"_TEMPLATE";
		for (DbInstance dbInstance : m_cluster.getInstances(false))
			{
			if (dbInstance.getName().equals(templateName))
				{
				return dbInstance;
				}
			}
		return null;
		}
	
	public static void setAutomaticClientMachine(SetupParameters parameters) throws PssInternalException
		{
		// The client machine is set to a UI message text rather than a host name, marking the run
		// as automatic.
		String client=new UiMessage(17576,"automatic cluster installer").getTextSafe();
		parameters.setParameter("setup-client-machine",client);
		}
	}
