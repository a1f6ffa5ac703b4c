package com.sydalia.infra.harvester.executive;

import com.sydalia.infra.harvester.core.HarvesterLogger;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.shared.multiThreads.mts.Task;
import com.sydalia.shared.communication.ListenerPortsData;
import com.sydalia.shared.communication.SiteConfigParms;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.harvester.ServersProducerInterface;
import com.sydalia.shared.util.time.I3Time;
import com.sydalia.shared.util.PsDateFormat;

import java.io.File;

/**
 * This task prevents from the harvester process to copy new files to a destination folder that is already full.
 * It has a specified schedule and it checks the number of files in all the destination folders.
 * 
 */
public class FolderCheckTask extends Task {
	private ServersProducerInterface srvProducer;
	private HarvesterConfig taskConfig;
	private boolean diskSpaceCheckOk;
	private boolean isFirstRun;
	
	public FolderCheckTask(HarvesterConfig config, ServersProducerInterface producer){
		taskConfig = config;
		srvProducer = producer;
		diskSpaceCheckOk = true; //No problem so far (when checking free space)
		isFirstRun = true;
	}
	
	@Override
	public void execute() {
		try{
			HarvesterLogger.logFine("The execution of the validity check task has started.");
			// When the producer requests a stop, the disk space check is skipped for this run.
			if (srvProducer.stopHarvestingFromServers()){
				taskConfig.setStopHarvesting(true);
				HarvesterLogger.logConfig("1000943", null);
			}
			else{
				//If we are not in safe mode and the required min disk space is not -1 then check free space
				try{
					// -1 disables the free space check. The log reports both values in KB.
					if(taskConfig.getMinDiskSpaceForWork() != -1){
						long freeSpace = getFileSystemFreeSpace();
						HarvesterLogger.logFiner("The current free space on the disk is: " + freeSpace + "KB"  );
						// Free space equal to the minimum already stops harvesting.
						if(freeSpace <= taskConfig.getMinDiskSpaceForWork()){
							taskConfig.setStopHarvesting(true);
							HarvesterLogger.logWarning("1000942", 
									                   new String[]{taskConfig.getMinDiskSpaceForWork() + "KB"}) ;
						}
						else{
							taskConfig.setStopHarvesting(false);
						}
					}
					else{
						taskConfig.setStopHarvesting(false);
					}
					diskSpaceCheckOk = true; 
				}catch(Exception e){
					// Warns only on the first failure in a row. A later successful check re-arms
					// the warning.
					if(diskSpaceCheckOk){
						HarvesterLogger.logWarning("1000941",null,e);
					}
					diskSpaceCheckOk = false;
				}
			}
			for(int i = 0; i < taskConfig.getDestinationPathList().size(); i++){
				String path = ((MaxFilesInFolder)taskConfig.getDestinationPathList().get(i)).getFilePath();
				int maxFiles = ((MaxFilesInFolder)taskConfig.getDestinationPathList().get(i)).getMaxFiles();
				String dataExtension = ((MaxFilesInFolder)taskConfig.getDestinationPathList().get(i)).getDataExtension();
				String stampExtension = ((MaxFilesInFolder)taskConfig.getDestinationPathList().get(i)).getStampExtension();
				File destinationFolder = new File(path);
				// A missing folder throws, so the folders after it are not checked in this run.
				// The outer handler logs this as 1000927.
				if(!destinationFolder.exists()){ 
					throw new InfraException(null, "The destination folder does not exist: " + destinationFolder.getPath());
				}
				HarvesterLogger.logFiner("There are: " + destinationFolder.list().length + " files in the destination folder: " + path);
				// Get only the data files that have the appropriate stamp file.
				File[] dataFilesWithStamps = destinationFolder.listFiles(new FolderCheckFilesFilter(dataExtension, stampExtension));
				// Check if the number of files have exceeded the configured number of files
				if(dataFilesWithStamps.length > maxFiles){
					taskConfig.markDestPathAsFull(path);
					HarvesterLogger.logWarning("1000936", new String[]{path});
				}
				else{
					taskConfig.markDestPathAsNotFull(path);
				}
			}
			HarvesterLogger.logFine("The execution of the validity check task has finished.");
		}
		catch(Exception e){
			HarvesterLogger.logWarning("1000927", null, e);
		}
	}

	@Override
	public long nextScheduleTime() {
		
		
		long nextSchedule;
		long i3Time = I3Time.getTime();
		
		// Map the local time to some boundary (interval)
		if(taskConfig.isAnyDestPathIsFull() || taskConfig.getStopHarvesting()) {
		    
		    // While harvesting is blocked, check four times as often.
		    
			nextSchedule =
			    i3Time / (taskConfig.getScheduledFolderCheckRun()/4) *
                (taskConfig.getScheduledFolderCheckRun()/4) +
				taskConfig.getScheduledFolderCheckRun()/4 ;
		}
		else {
			// With an interval of 60000 and a time of 125000, the next boundary is 180000.
			nextSchedule =
			    i3Time / taskConfig.getScheduledFolderCheckRun() *
                taskConfig.getScheduledFolderCheckRun() +
				taskConfig.getScheduledFolderCheckRun() ;
		}
		
		// Used only for the log message. The returned schedule stays in I3 time.
		long localRunTime =	nextSchedule - I3Time.getOffsetMilliseconds ();
		
		
		
		// The first call is not logged.
		if (isFirstRun) {
            isFirstRun = false;
        }
        else {
            HarvesterLogger.logFine("The next execution for the validity task will be at local time: " + localRunTime + " " + PsDateFormat.format(localRunTime));
        }
		
		return nextSchedule;
	}
	
	/**
	 * Asks FilesHandler, bound to the local address and the infrastructure product port, for the
	 * free space of the working directory.
	 */
	public long getFileSystemFreeSpace() throws Exception {
		long freeDiskSpace = 0;
		FilesHandler handler = new FilesHandler(SiteConfigParms.getLocalBindAddress(), 
				                      new ListenerPortsData().getProductPort(RegisteredProductInfrastructure.PRODUCT_CODE.getCode()));
		
		freeDiskSpace = handler.freeSpace(".");
		return freeDiskSpace;
	}

}
