package com.sydalia.shared.util.harvester;

import EDU.oswego.cs.dl.util.concurrent.LinkedQueue;

import com.sydalia.infra.harvester.core.HarvesterLogger;
import com.sydalia.infra.harvester.executive.FolderCheckTask;
import com.sydalia.infra.harvester.executive.HarvesterConfig;
import com.sydalia.infra.harvester.executive.HarvesterTask;
import com.sydalia.infra.harvester.executive.ServerPropertiesHierarchic;
import com.sydalia.infra.harvester.executive.ServersListMgr;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.multiThreads.mts.MTSManager;

import java.util.List;

/**
 * Wrapper class to manage the file transfer process. This is the  
 * file transfer process's core class. It initializes the file transfer process 
 * and processes run-time requests to the file transfer process. 
 * 
 * A new instance of this class is created for every file 
 * transfer process. The file transfer process thread main flow is implemented in this class.
 */
public class Harvester extends Thread {
	
	// harvester's configuration obj
	private HarvesterConfig config;
	// interrupted events queue - sent when new servers list event triggered 
	private LinkedQueue linkedQueue;	
	// servers list manager - holds all servers list and maps them for future use.
	private ServersListMgr srvMgr;
	// abstarct interface
	private ServersProducerInterface m_srvListProducer;
	// handeles the harvester task ("workers" hirerarchy)
	private volatile MTSManager mts = null;
	// during running flag. Cleared when the harvester is stopped.
	private volatile boolean isRunning = true;
	
	/**
	 * Creates a new instance of Harvester and sets the harvester object members.
	 */
	public Harvester (ServersProducerInterface srvListProducer){
		// Failures here are only logged; the instance is still created, with the members set so
		// far.
		try {
			srvMgr = new ServersListMgr();
			m_srvListProducer = srvListProducer;
			linkedQueue = new LinkedQueue();
		} catch(Exception e) {
			HarvesterLogger.logSevere("1000920",null,e);
		}
	}
	
	/**
	 * Method start the harvester main loop.
	 * @throws InfraException 
	 * 
	 */
	public void startHarvest() throws PssInternalException{
		try{
			HarvesterLogger.logFine("Started initialization of file transfer process.");
			// Must run before start(): it builds config, names the thread and registers the
			// wake-up queue that run() depends on.
			initialize();
			HarvesterLogger.logFine("Completed initialization of file transfer process.");
			HarvesterLogger.logFine("Starting file transfer process...");
			// A second call makes Thread.start throw IllegalThreadStateException, which is
			// reported as InfraException.
			start();
		} catch(Exception e){
			HarvesterLogger.logSevere("1000920",null,e);
			throw new InfraException (e, "Internal file transfer process error.");
		} catch(Throwable t){
			// Errors as well as exceptions are logged and rethrown as InfraException.
			HarvesterLogger.logSevere("1000920",null,t);
			throw new InfraException (t, "Internal file transfer process error.");
		}
		
	}	
	
	/**
	 * Method initializes the harvester configuration that includes the registry path,
	 * the caching files path and the communication message unique string.
	 * This method is called from the 'startHarvest' method and prior to the file transfer process 'run' the method. 
	 * @throws Exception 
	 */
	private void initialize() throws Exception{
		//Retrieve Harvester's registry path 
		String registryPath = m_srvListProducer.getHarvesterI3RegistryPath();
		// Null values only produce a warning; the configuration is still built with them.
		if(registryPath == null){
			HarvesterLogger.logWarning("File transfer process initialization error. File transfer process registry path is null.");
		}
		//Retrieve Harvester's communication message string
		String commMsg = m_srvListProducer.getCommMsg();
		if(commMsg == null){
			HarvesterLogger.logWarning("File transfer process initialization error. File transfer process communication message is null.");
		}
		//Retrieve Harvester's caching files path
		String cachePath = m_srvListProducer.getCashingPath();		
		if(cachePath == null){
			HarvesterLogger.logWarning("File transfer process initialization error. File transfer process cache path is null.");
		}
		HarvesterLogger.logFiner("Harvester's registry path: " + registryPath + "\n" +
				"Harvester's caching files path: "+ cachePath + "\n" +
				"Harvester's communication-msg/unique id: "+commMsg);
		
		//Create a new object of 'HarvesterConfig'
		config = new HarvesterConfig(registryPath, cachePath, commMsg);
		
		// names the thread after the unique communication msg
		this.setName(commMsg + "-thread");
		
		// add linked queue to the msg queue hash map
		MsgHandler.registerMsgQueue(commMsg,linkedQueue);
	}

	/**
	 * Method represents the harvester's main flow.
	 *
	 *<br> Harvester's flow steps:<br>
	 *<li>1. Load the registry parameters, retrying every 5 minutes on failure.
	 *<li>2. Create a new MTS and add the folders checking task to it.
	 *<li>3. while (isRunning)
	 *<ul>
	 *  <li>3.1 Update the servers lists (retrying every 5 minutes on failure) and the destination paths.
	 *  <li>3.2 Resample the mts(FolderCheckTask)
	 *  <li>3.3 Add tasks for new servers, terminate tasks of removed servers and replace tasks of updated servers.
	 *  <li>3.4 Wait for the next servers list update event.
	 *</ul>
	 */
	public void run(){
		
		try{
			
			// False after a failed attempt, so the recovery message 1000956 is logged only when a
			// retry succeeds.
			boolean initSucceed = true;
			while(true){
				
				//**************Reads registry procedure******************************
				try{
					//loads correct parameters
					config.loadRegistryParams();
					if(!initSucceed)
						HarvesterLogger.logConfig("1000956",null);
				} catch(Exception e) {
					initSucceed = false;
					HarvesterLogger.logWarning("1000954",null,e);
					// Retries every 300*1000 ms = 5 minutes until the registry loads; isRunning is
					// not checked in this loop.
					Thread.sleep(300*1000);
					continue;
				}
				break;
			}

			// Created only after the registry parameters load, because the thread count comes from
			// them.
			synchronized(this){
				if(!isRunning)
					return;
				mts = new MTSManager(config.getMTSThreadsNum());
				mts.addTask("folder-check", new FolderCheckTask(config, m_srvListProducer));
			}

			// Checked only after a wake-up event, so stopHarvester takes effect once take()
			// returns.
			while(isRunning){
				boolean srvListSucceed = true;
				while(true){
					//**************Reads server list procedure******************************
					try{
						//loads correct parameters
						srvMgr.updateSrvLists(m_srvListProducer);
						if(!srvListSucceed)
							HarvesterLogger.logConfig("1000957",null);
					} catch(Exception e) {
						srvListSucceed = false;
						HarvesterLogger.logWarning("1000955",null,e);
						Thread.sleep(300*1000);
						continue;
					}
					try{
						//sets the destination paths from the current servers list
						config.setDestinationPathList(srvMgr.getCurrentSrvList());
					} catch(Exception e) {
						// A failure here is only logged; the server tasks below are still added,
						// terminated and replaced.
						HarvesterLogger.logWarning("1000946",null,e);
					}
					//**************End - Reads server list procedure******************************
					
					//re-sample the folder checking task to get the new flows. 
					mts.resample("folder-check");

					//Creates tasks for new servers that should start to harvest
					for(int i = 0; i < srvMgr.getSrvForWorkList().size(); i++){
						String srvName = srvMgr.getSrvForWorkList().get(i).getServerName();
						int retriesNum = srvMgr.getSrvForWorkList().get(i).getRetriesNum();
						List<HarvestProperties> propertiesList = srvMgr.getSrvForWorkList().get(i).getPropertiesList();
						mts.addTask(srvName, new HarvesterTask(config, srvName,retriesNum,propertiesList));
						HarvesterLogger.logFine("Add task for server: " + srvName);
					}
					
					//Terminates tasks of servers that should be terminated
					for(int i = 0; i < srvMgr.getSrvForTerminationList().size(); i++){
						String srvName = ((ServerPropertiesHierarchic) srvMgr.getSrvForTerminationList().get(i)).getServerName();
						mts.terminate(srvName);
						HarvesterLogger.logFine("Terminate task for server: " + srvName);
					}
					
					//Replaces tasks of servers that should be updated
					for(int i = 0; i < srvMgr.getSrvForUpdateList().size(); i++)
					{
						String srvName = srvMgr.getSrvForUpdateList().get(i).getServerName();
						int retriesNum = srvMgr.getSrvForUpdateList().get(i).getRetriesNum();
						List<HarvestProperties> propertiesList = srvMgr.getSrvForUpdateList().get(i).getPropertiesList();
						mts.terminate(srvName);
						// Up to getScheduledNextRun()/5000 attempts (at least one), 5 s apart, to add
						// the task under the same name; e.g. 60000 ms gives 12 attempts. If all fail,
						// the server has no task and a warning is logged.
						int cnt = 0;
						boolean added = false;
						while(cnt < Math.max(1, config.getScheduledNextRun() / 5000))
						{
							try
							{	
								// Every attempt, the first included, waits 5 s after the terminate
								// call.
								Thread.sleep(5000);
								mts.addTask(srvName, new HarvesterTask(config, srvName,retriesNum,propertiesList));
								added = true;
								break;
							}
							catch(Exception e)
							{
								HarvesterLogger.logFine("The task is waiting to be updated for server: " + srvName);	
								cnt++;
							}
						}
						if(added)
							HarvesterLogger.logFine("Update task for server: " + srvName);
						else
							HarvesterLogger.logWarning("Unable to update task for server: " + srvName);
					}
					try{
						// Blocks until MsgHandler.wakeHarvester puts a message into this queue;
						// each message causes one pass, after which isRunning is checked again.
						linkedQueue.take();
						break;
					} catch(Exception e) {
						// An interrupt while waiting ends the main loop for good.
						throw new InfraException(e,"An error occurred while waiting for update events. The tasks of the load process will not be updated until the file transfer process has been restarted.");
					}
				}
			}
		} catch (Exception e) {
			// Any exception ends the thread and is only logged.
			HarvesterLogger.logSevere("An error occurred in the main thread of the file transfer process.",null,e);
		}
	}
	
	/**
	 * Method stops the harvester: terminates all the associated tasks and shuts down the MTS. 
	 * @throws InfraException 
	 */
	public void stopHarvester() throws PssInternalException{
		try
		{
			HarvesterLogger.logFine("Stopping file transfer process...");
			// mts stays null until run() has loaded the registry; stopping earlier only clears the
			// flag.
			synchronized(this)
			{
				if(mts != null)
				{
					mts.terminateAll();
					mts.shutdown();
				}
				isRunning = false;
			}
		}
		catch(Exception e)
		{
			throw new InfraException(e,"An error occurred while stopping the file transfer process.");
		}
	}

	/**
	 * The method resample a task of a server to harvest it immediately  
	 * @throws InfraException 
	 */
	public void harvestImmediate(String srvName) throws PssInternalException{
	
		try
		{
			// mts is null before run() creates it; the resulting exception is reported as
			// InfraException.
			mts.resample(srvName);
		}
		catch(Exception ex)
    	{
    		throw new InfraException(ex,"Unable to resample the task: "+srvName);
    	}
	}
}
