/*
 * Queues one UploadServer task per database server on a shared task pool unless DirectoryUpdater
 * reports the database down. The first constructor call creates and starts the static pool, and
 * later instances reuse it. loadAll tries every server, collects the names of those whose task
 * could not be created or queued, and reports them together in one InfraException.
 */
package com.sydalia.infra.eventviewer;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbServers;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.util.taskpools.TaskPool;
import com.sydalia.shared.util.taskpools.TaskPoolSettings;

/**
 * Manager for upload files servers.
 * 
 */
public class UploadManager
{
    private static volatile TaskPool m_pool = null;
	
	public UploadManager ()
    throws PssInternalException
	{
	  // Only the first instance creates and starts the pool.
	  if (m_pool==null)
	  {
		m_pool = new TaskPool(new TaskPoolSettings("Event viewer",
				                1, 3, 0));
		m_pool.start();
	  }
	}	
	 
	/**
	 * iterate over all the servers. create new UploadServer to parse
	 * and load the files under the current server
	 */
	public synchronized void loadAll()
	    throws PssInternalException
	{
		//if DB is up continue.
		if (!DirectoryUpdater.m_dbDown)
		{
			String serversFailed = null;
			
			for (DbServer dbServer : DbServers.loadAll(true, false))
			{	
				try {
					UploadServer us = new UploadServer(dbServer);
					m_pool.addTask(us);
				} 
				catch (Exception ex) 
				{
					// Failed names are joined with commas, for example "srv1,srv2".
					if (serversFailed==null)
						serversFailed=dbServer.getName();
					else
						serversFailed += "," + dbServer.getName();
				} 
			}
			
			if (serversFailed!=null)
			{
			    EventsLogger.getLogger().log(Level.WARNING,"1000600",new Object[]{serversFailed});
			    throw new InfraException(null ,EventsLogger.getLogger().getMSGTranslation("1000600",null, new Object[]{serversFailed}));
			}
  		}
		// This is checked again after the loop, so the method also throws when the flag was
		// already set on entry.
		if (DirectoryUpdater.m_dbDown)
		{
			throw new InfraException(null ,EventsLogger.getLogger().getMSGTranslation("1000601",
					  				 null, new Object[]{"All servers (DB down)"})); 
		}		    
	}
}
