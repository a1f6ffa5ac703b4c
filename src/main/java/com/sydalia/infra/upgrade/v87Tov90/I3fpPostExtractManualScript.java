/*
 * Runs the whole post-extraction upgrade as one ordered sequence of UpgradeTask steps; the first
 * failure stops the sequence and exits with -1, otherwise the process exits with 0. The first
 * command-line argument selects a proxy upgrade, and without it the flag stays false. A non-proxy
 * run writes a success marker file near the end, and the failure handler of a non-proxy run tries
 * to delete it. Proxy runs skip UpdateProxyDistribution, the marker and PerformedActionItems, and
 * pass the flag on to the registry, infra DB, sync and registry-specific tasks.
 */
package com.sydalia.infra.upgrade.v87Tov90;

import com.sydalia.infra.roles.core.CacheManager;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.upgrade.UpgradeLogger;
import com.sydalia.infra.upgrade.v87Tov90.tasks.implementors.BackupOldVersion;
import com.sydalia.infra.upgrade.v87Tov90.tasks.implementors.DeleteOldFiles;
import com.sydalia.infra.upgrade.v87Tov90.tasks.implementors.HandleJars;
import com.sydalia.infra.upgrade.v87Tov90.tasks.implementors.HandleSync;
import com.sydalia.infra.upgrade.v87Tov90.tasks.implementors.HandleUI;
import com.sydalia.infra.upgrade.v87Tov90.tasks.implementors.I3RegistryUpdate;
import com.sydalia.infra.upgrade.v87Tov90.tasks.implementors.I3fpAgentInstallAndStart;
import com.sydalia.infra.upgrade.v87Tov90.tasks.implementors.I3fpAgentStop;
import com.sydalia.infra.upgrade.v87Tov90.tasks.implementors.LocalJvmStartListener;
import com.sydalia.infra.upgrade.v87Tov90.tasks.implementors.LocalJvmStopListener;
import com.sydalia.infra.upgrade.v87Tov90.tasks.implementors.PWOsAuthentication;
import com.sydalia.infra.upgrade.v87Tov90.tasks.implementors.PerformedActionItems;
import com.sydalia.infra.upgrade.v87Tov90.tasks.implementors.PwDbUpdate;
import com.sydalia.infra.upgrade.v87Tov90.tasks.implementors.UpdateProxyDistribution;
import com.sydalia.infra.upgrade.v87Tov90.tasks.implementors.UpdateRegistrySpecific;
import com.sydalia.infra.upgrade.v87Tov90.tasks.implementors.infradb.HandleInfraDb;
import com.sydalia.shared.exception.ExceptionHandler;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.LogThreadGroupExtension;
import com.sydalia.shared.util.files.LocalFilesUtility;

import java.io.File;

public class I3fpPostExtractManualScript implements Runnable
{
	private static boolean m_isProxyUpgrade = false;
	
	public static void main(String[] args)
	{
		if (args.length > 0)
		{
			// Auto-unboxed into the primitive field; only "true" in any letter case selects a
			// proxy upgrade.
			m_isProxyUpgrade = Boolean.valueOf(args[0]);
		}
		
		ThreadGroup pssThreadGroup =
			new LogThreadGroupExtension(
				/*_logFileName*/ "infra.upgrade",
				/*_productCode*/ RegisteredProductInfrastructure.PRODUCT_CODE.getCode(),
				/*_installationCode*/ InstallationCode.FOCAL.getCode(),
				null,
				null);
		new Thread(pssThreadGroup, new I3fpPostExtractManualScript()).start();
	}

	@Override
	public void run()
	{
      try
      {
    	 doWork();
    	 System.out.println("java upgrade script done");
		 System.exit(0);
      }
      catch (Throwable e)
      {
    	// The marker is removed before logging, and a failed delete is only printed, so the exit
    	// status is still -1.
    	if (!m_isProxyUpgrade)
    	{
	    	try
	    	{
	    		// Relative path, so it resolves against the process working directory, like the
	    		// path written in doWork.
	    		new LocalFilesUtility().deleteFileRecursive("infra/patch-scripts/infra.upgrade_to_9.0_success.out");
			}
	    	catch (PssInternalException e1)
			{
				e1.printStackTrace();
			}
    	}
        ExceptionHandler.logAndReturnXmlError(e, UpgradeLogger.getLogger());
        System.out.println("java upgrade script failed: " + PssInternalException.getError(e).getTextSafe());
        System.exit(-1);
      }
	}

    private void doWork() throws PssInternalException
	{
    	// The I3FP agent is stopped first and started again only near the end, so every file,
    	// registry and DB step below runs between the stop and the restart.
    	new I3fpAgentStop().invoke();
    	new I3RegistryUpdate(m_isProxyUpgrade).invoke();
    	new HandleJars().invoke();
    	new DeleteOldFiles().invoke();
    	// LocalJvmStartListener here and LocalJvmStopListener below bracket the backup, DB, sync,
    	// cache, UI, registry and authentication steps.
    	new LocalJvmStartListener().invoke();
    	new BackupOldVersion().invoke();
		new HandleInfraDb(m_isProxyUpgrade).invoke();
		new PwDbUpdate().invoke();
		new HandleSync(m_isProxyUpgrade).invoke();
		// Clears all cache entries, not the cache DB, after the DB and sync changes and before
		// HandleUI.
		CacheManager.clearCache(/*isCacheDb*/false, /*isClearAll*/true, /*cacheDbCon*/null);
		new HandleUI().invoke();
		if (!m_isProxyUpgrade)
		{
			new UpdateProxyDistribution().invoke();
		}
		new UpdateRegistrySpecific(m_isProxyUpgrade).invoke();
		new PWOsAuthentication().invoke();
		new LocalJvmStopListener().invoke();		
		if (!m_isProxyUpgrade)
		{
			// Written after the local listener stops but before the agent restarts; if the agent
			// step or PerformedActionItems then fails, the catch in run tries to remove it.
			new LocalFilesUtility().createFileWithData(new File("infra/patch-scripts/infra.upgrade_to_9.0_success.out"), "");
		}
		new I3fpAgentInstallAndStart().invoke();
		if (!m_isProxyUpgrade)
		{			
			new PerformedActionItems().invoke();
		}
	}
	
	
}
