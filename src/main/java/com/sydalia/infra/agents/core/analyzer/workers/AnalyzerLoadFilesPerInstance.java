/*
 * Extends the folder scan so the folder setting can hold "%server%" and "%instance%" placeholders.
 * Without a "%" it scans once, like the base class. Otherwise it loads the agent's installation
 * from the database. For an installation type that is not per instance, every instance of the
 * installation gets its own scan and messages. For a per-instance type, only the agent's first
 * related instance is scanned. The main-thread flag is forced on during this work and restored
 * afterwards.
 */
package com.sydalia.infra.agents.core.analyzer.workers;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.StringUtil;

//---------------------------------------------------------------------------
public class AnalyzerLoadFilesPerInstance extends AnalyzerLoadFiles
{
	//---------------------------------------------------------------------------
	private String m_baseFolder;

	//---------------------------------------------------------------------------
	@Override
	protected void doWork() throws PssInternalException
	{
		// Read again from the settings so that each instance substitutes into the original
		// template rather than into a folder already set by setFolder.
		m_baseFolder = getSettings().getSetting("folder",true);

		if (!m_baseFolder.contains("%"))
		{
			super.doWork();
			return;
		}
		
	    boolean isMainThread = MainThread.isMainThread();
	    try
	    {
	        MainThread.setMainThread(true);
	        doWorkMainThread();
	    }
	    finally
	    {
	        // Restores the previous flag even if a scan throws.
	        MainThread.setMainThread(isMainThread);
	    }
	}
	
	//---------------------------------------------------------------------------
	private void doWorkMainThread() throws PssInternalException
	{
		DbInstallation dbInstallation = DbInstallation.loadById(getAgent().getInstallationId(), true);
		if (!dbInstallation.getType().getPerInstance())
		{
			DbInstances dbInstances = dbInstallation.getInstallationInstances(false).getInstances();
			for (DbInstance dbInstance : dbInstances)
			{
				handleInstance(dbInstance);
			}
			return;
		}
		
		// Uses only the first related instance id; the agent must have at least one, otherwise
		// next() throws NoSuchElementException.
		int instanceId = getAgent().getRelatedInstances().iterator().next();
		DbInstance dbInstance = DbInstance.loadById(instanceId, true);
		
		handleInstance(dbInstance);
	}

	//---------------------------------------------------------------------------
	private void handleInstance(DbInstance dbInstance) throws PssInternalException
	{
		String folder = m_baseFolder;
		String instanceName = dbInstance.getName();

        // Backslashes in the instance name become "$" before substitution; for example,
        // "HOST\INST" becomes "HOST$INST".
        instanceName = new EnhancedString(instanceName).replaceAll("\\", "$");

		folder = StringUtil.findAndReplace(folder, "%server%", dbInstance.getServer().getName());
		folder = StringUtil.findAndReplace(folder, "%instance%", instanceName);
		setFolder(folder);
		// The base doWork resets its flags and counter, so each instance is checked and reported
		// on its own.
		super.doWork();
	}
}
