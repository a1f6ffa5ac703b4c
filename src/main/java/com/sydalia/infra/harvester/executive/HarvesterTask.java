package com.sydalia.infra.harvester.executive;

import com.sydalia.infra.harvester.core.HarvesterCore;
import com.sydalia.infra.harvester.core.HarvesterLogger;
import com.sydalia.infra.harvester.core.HarvesterTransferData;
import com.sydalia.infra.update.core.version.ServersVersionsFromProxy;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.multiThreads.mts.Task;
import com.sydalia.shared.communication.SiteConfigParms;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.harvester.HarvestProperties;
import com.sydalia.shared.util.time.I3Time;
import com.sydalia.shared.util.PsDateFormat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;

/**
* This class extends the Task class. It provides the execute() that
* retrieves file information from the source servers and handles the harvesting
* procedures.
*/
public class HarvesterTask extends Task
{

    /**
     * Task configuration holder.
     */
    private HarvesterConfig taskConfig;

    /**
     * List of all properties
     */
    private List<HarvestProperties> propList;

    /**
     * Files information list.
     */
    private List<HarvesterFileInfo> filesInfoList;

    /**
     * Failure files information list.
     */
    private List<HarvesterFileInfo> failureFilesList;

    /**
     * The name of the server associated to this task.
     */
    private String taskSrvName;

    /**
     * If this server is localHost
     */
    private boolean isLocalHost;
    /**
     * The communication object.
     */
    private CommInterface comm;

    /**
     * Indication if this is the first run of the task.
     */
    private boolean isFirstRun = true;

    /**
     * The last run timestamp.
     */
    private long lastRunExec;

    /**
     * The number of retries on connecting to the server for each harvesting
     * interval.
     */
    private int retriesNum;

    /**
     * The number of remaining retries on connecting to the server.
     */
    private int currentRetries;

    /**
     * The number of bytes have been harvested in this interval. We divide the
     * harvested bytes by 5 as this is approximately the ratio between zip and
     * unzip.
     */
    private long bytesAlreadyHarvested;

    /**
     * C'tor. Gets the configuration parameters, the server name to run on and
     * the list of all available properties for this task. Creates the
     * comm object.
     * 
     * @param config the task configuration object.
     * @param srvName the name of the server to get files from.
     * @param srvRetriesNum the number of retries on this server.
     * @param propertiesList the list of all properties.
     */
    public HarvesterTask(HarvesterConfig config, String srvName, int srvRetriesNum,
                         List<HarvestProperties> propertiesList)
    {
        // srvRetriesNum of -1 means "not set for this server", so the configured retries per
        // interval are used instead.
        super();
        propList = propertiesList;
        taskConfig = config;
        taskSrvName = srvName;
        if (srvRetriesNum == -1)
        {
            retriesNum = config.getRetriesPerIntervalNum();
        }
        else
        {
            retriesNum = srvRetriesNum;
        }
        // Starting with currentRetries equal to retriesNum makes nextScheduleTime treat the run
        // after the first one as a regular aligned interval run.
        currentRetries = retriesNum;

        filesInfoList = new ArrayList<HarvesterFileInfo>();
        failureFilesList = new ArrayList<HarvesterFileInfo>();
        try
        {
            // If the local-address check throws, isLocalHost keeps its default false and the
            // server is treated as remote.
            isLocalHost = new SiteConfigParms().isLocalAddress(taskSrvName);
        }
        catch (Exception ex)
        {
        }
        comm = new BaComm(config.getCommTimeOut());
    }

    /**
     * This method is executed when the task is run. Background commands are
     * carried out to connect to the server and get files to be harvested.
     * 
     * @see com.sydalia.shared.multiThreads.mts.Task#execute()
     */
    public void execute()
    {
        try
        {
            HarvesterLogger.logFine("The execution has started for task/server: " + taskSrvName);

            // Get list of source folders from all the harvested properties
            List<String> sourceFoldersList = new ArrayList<String>();

            // The stop flag is checked before any server call, so a stopped harvester makes no
            // request and leaves the previous lists untouched.
            if (taskConfig.getStopHarvesting())
            {
                return;
            }

            for (int propIdx = 0; propIdx < propList.size(); propIdx++)
            {
                HarvestProperties prop = propList.get(propIdx);
                String sourcePath = prop.getSourcePath();
                String destinationPath = prop.getDestinationPath();
                // On the local host a property whose source and destination are the same folder is
                // skipped, since harvesting it would read and write the same files.
                if (isLocalHost && destinationPath.equals(sourcePath))
                {
                    continue;
                }

                // Properties with a full destination are not requested at all. A source folder
                // shared by several properties is requested only once.
                if (!taskConfig.isDestinationPathFull(destinationPath))
                {
                    if (!sourceFoldersList.contains(sourcePath))
                    {
                        sourceFoldersList.add(sourcePath);
                    }
                }
            }

            Document foldersFilesDoc = null;
            int maxFiles = taskConfig.getMaxFilesToHarvestPerInterval();
            boolean oldToNew = taskConfig.getHarvestFilesFromOldToNew();
            Attribute attr1 = null;
            Attribute attr2 = null;
            ArrayList<Attribute> attributeList = new ArrayList<Attribute>(2);
            // Attributes are sent only when set. A max files value of 0 or less sends no limit,
            // and the flag is sent only when true.
            if (maxFiles > 0)
            {
                // limit the number of files returned by the server
                attr1 = new Attribute("max-files-number", String.valueOf(maxFiles));
                attributeList.add(attr1);
            }
            if (oldToNew)
            {
                attr2 = new Attribute("old-to-new", String.valueOf(oldToNew));
                attributeList.add(attr2);
            }

            try
            {
                HarvesterLogger.logFine("Getting the files lists from : " + taskSrvName);
                // Returning here skips the harvest call and the failure-file cleanup for this run.
                if (sourceFoldersList.size() == 0)
                {
                    HarvesterLogger.logFine("Source folders list is empty - probably destination folder exceeded max files limit");
                    return;
                }

                // If this call throws InfraException, it is passed to the outer catch, which logs it
                // and ends the run.
                foldersFilesDoc = comm.getFilesList(taskSrvName, sourceFoldersList, attributeList);
            }
            catch (InfraException ex1)
            {
                throw ex1;
            }

            setFilesInfoList(foldersFilesDoc);

            ListIterator<HarvesterFileInfo> filesInfoIterator = filesInfoList.listIterator();
            // Starting the harvest
            HarvesterCore harvesterCore = new HarvesterCore(taskConfig.getUniqeId(), taskSrvName);

            // update server version
            ServersVersionsFromProxy versionsProxy = new ServersVersionsFromProxy(taskConfig.getVersionsCachePath());
            UpdateVersion serverVersion = versionsProxy.getServerVersion(harvesterCore.getServer());
            UpdateVersion minimumVersion = new UpdateVersion("9.5.0");
            // set flag when server is older than 9.5
            harvesterCore.setCheckServerWasUpgraded(!serverVersion.isHigherOrEqualThan(minimumVersion));

            harvesterCore.setZipCompressFaster(taskConfig.getZipCompressFaster());
            long filesToHarvest = 0;
            // The failure list is rebuilt every run, so cleanFailureFiles only deletes markers
            // seen in this listing.
            failureFilesList.clear();

            while (filesInfoIterator.hasNext())
            {
                HarvesterFileInfo fileInfo = filesInfoIterator.next();
                String fileName = fileInfo.getFileName();
                HarvestProperties harvestProperties = fileInfo.getHarvestProperties();
                String stampPostfix = harvestProperties.getStampPostfix();
                String dataPostfix = harvestProperties.getDataPostfix();
                String destinationPath = harvestProperties.getDestinationPath();
                String fileFolder = fileInfo.getFileFolder();

                // If file is a failure file insert it to the failure files list
                if (fileName.endsWith(stampPostfix + "."
                        + "harvester_failure")
                        || fileName.endsWith(dataPostfix + "."
                                + "harvester_failure"))
                {
                    failureFilesList.add(fileInfo);
                    continue;
                }

                /**
                 * Find the stamp file to match the data file.
                 */
                if (!(fileName.endsWith(stampPostfix)))
                {
                    continue;
                }

                // The base name is computed after the stamp check and used only for stamp files.
                // For example, "abc.stp" with postfix "stp" gives "abc".
                String fileNameNoExt = fileName.substring(0, fileName.length() - (stampPostfix.length() + 1));

                // checks if there are indications of failure and ignore the
                // corresponding data file
                HarvesterFileInfo faultDataFileInfo = getDataFileInfo(fileNameNoExt + "."
                        + dataPostfix + "."
                        + "harvester_failure",
                                                                      fileFolder);
                HarvesterFileInfo faultStampFileInfo = getDataFileInfo(fileNameNoExt + "."
                        + stampPostfix + "."
                        + "harvester_failure",
                                                                       fileFolder);
                if (faultDataFileInfo != null)
                {
                    HarvesterLogger.logConfig("Indication of failure" + " ("
                            + faultDataFileInfo.getFileName() + " file) "
                            + " was found, ignoring the corresponding data file.", null);
                    continue;
                }
                if (faultStampFileInfo != null)
                {
                    HarvesterLogger.logConfig("Indication of failure" + " ("
                            + faultStampFileInfo.getFileName() + " file) "
                            + " was found, ignoring the corresponding data file.", null);
                    continue;
                }

                // Setting the data file info.
                HarvesterFileInfo dataFileInfo = getDataFileInfo(fileNameNoExt + "."
                        + dataPostfix, fileFolder);

                /**
                 * There is no data file for the file, treat this file as orphan
                 * file and delete it.
                 */
                if (dataFileInfo == null)
                {
                    try
                    {
                        String[] filesToDelete = new String[] {fileName};

                        comm.deleteFile(filesToDelete, fileFolder, taskSrvName, isLocalHost);

                        HarvesterLogger.logWarning("1000937", new String[] {fileName});
                    }
                    catch (Exception ex)
                    {
                        HarvesterLogger.logWarning("1000924", new String[] {fileName + " " + "on: "
                                + taskSrvName}, ex);
                    }
                }// End of orphan file deletion
                else
                {
                    /*
                     * If we had already reached max files per interval then exit
                     * this job execution.
                     */
                    if (taskConfig.getMaxFilesToHarvestPerInterval() > 0
                            && filesToHarvest >= taskConfig.getMaxFilesToHarvestPerInterval())
                    {
                        break;
                    }

                    // The byte budget applies only to remote servers, with each data file counted
                    // at a fifth of its size. For example, a 1000 KB limit is 1,024,000 bytes, and
                    // a 2,000,000 byte file counts as 400,000. The file that would overflow the
                    // budget is not queued, and the counter is reset only when the next interval is
                    // scheduled, so retries in this interval share the same budget.
                    if (!isLocalHost
                            && bytesAlreadyHarvested + (dataFileInfo.getFileSize() / 5) > taskConfig.getMaxKbToHarvestPerInterval() * 1024L)
                    {
                        HarvesterLogger.logFine("The harvesting from: " + taskSrvName
                                + " will be stopped until the next interval. "
                                + bytesAlreadyHarvested
                                + " bytes have been harvested in this interval, the limit per interval is: "
                                + taskConfig.getMaxKbToHarvestPerInterval() * 1024L + " bytes.");

                        break;
                    }

                    /*
                     * Add the file for harvesting with its corresponding data
                     * file.
                     */
                    harvesterCore.addFileTransfer(new HarvesterTransferData(fileFolder + "/"
                            + fileNameNoExt, destinationPath + "/"
                            + fileNameNoExt, dataPostfix,
                                                                            stampPostfix,
                                                                            fileInfo.getHarvestProperties().getNonUpgradedServerDeleteOnly()));
                    filesToHarvest++;

                    HarvesterLogger.logFiner("Add file for harvesting: " + fileNameNoExt + "["
                            + dataPostfix + "/" + stampPostfix + "]\n" + "        From server:"
                            + taskSrvName + "\n" + "        From source folder:" + fileFolder
                            + "\n" + "        To destination folder:" + destinationPath + "\n");
                    // Local files do not count against the byte budget.
                    if (isLocalHost)
                    {
                        continue;
                    }
                    bytesAlreadyHarvested += (dataFileInfo.getFileSize() / 5);
                }// End of else - there is a data file
            }// End of while

            // Termination is checked after queuing but before the harvest call, so queued
            // transfers are dropped and failure files are not cleaned.
            if (getContext().getTerminateFlag())
            {
                HarvesterLogger.logFiner("The task was terminated for: " + taskSrvName);
                return;
            }

            HarvesterLogger.logFine("Before committing the harvest from: " + taskSrvName);
            // Failure cleanup runs only after harvest returns. If harvest throws, the catch below
            // skips cleanup and the markers are seen again next run.
            harvesterCore.harvest();
            HarvesterLogger.logFine("After committing the harvest from: " + taskSrvName);
            HarvesterLogger.logFine("Before cleaning failure files from: " + taskSrvName);
            cleanFailureFiles();
            HarvesterLogger.logFine("After cleaning failure files from: " + taskSrvName);
            HarvesterLogger.logFine("The execution has finished for task/server: " + taskSrvName);
        }
        catch (Exception ex)
        {
            // Every exception is logged and swallowed here, so it never propagates to the task
            // framework.
            HarvesterLogger.logWarning("1000925", new String[] {taskSrvName}, ex);
            return;
        }
    }

    /**
     * This method returns the next scheduled time that the task should run next
     * 
     * @see com.sydalia.shared.multiThreads.mts.Task#nextScheduleTime()
     */
    public long nextScheduleTime()
    {
        long nextExec = 0;
        long i3Time = I3Time.getTime();

        // The first time
        if (isFirstRun)
        {
            // The first run is relative to now rather than aligned to the interval.
            isFirstRun = false;
            nextExec = I3Time.getTime() + taskConfig.getScheduledFirstRun();
            bytesAlreadyHarvested = 0;
        }
        // The next scheduled run
        else if (currentRetries == retriesNum)
        {
            // This rounds down to the interval boundary and adds one interval. For example, with
            // an interval of 600000 and now at 1,234,567, it gives 1,200,000 + 600,000 =
            // 1,800,000, before the offset is added.
            nextExec = (i3Time / taskConfig.getScheduledNextRun())
                    * taskConfig.getScheduledNextRun() + taskConfig.getScheduledNextRun();

            /**
             * Add the configured offset to the scheduled run time.
             */
            nextExec += taskConfig.getAddToScheduledNextRun();
            bytesAlreadyHarvested = 0;
            // With retriesNum 0 the counter never moves, so every run is a regular aligned run.
            if (retriesNum != 0)
            {
                currentRetries--;
            }
        }
        // Retries between failures
        else
        {
            // Retries are spaced from the last scheduled time, not from now. With retriesNum 2 the
            // counter goes 2→1 on the regular run, then 1→0 and 0→-1 on two retries, where it is
            // reset to 2. So each interval has one aligned run plus retriesNum retries, whatever
            // execute returned.
            nextExec = lastRunExec + taskConfig.getWaitBetweenRetries();
            currentRetries--;
            if (currentRetries + 1 == 0)
            {
                currentRetries = retriesNum;
            }
        }

        // Calculating the local out of GMT time for reporting the next
        // execution.
        long localRunTime = nextExec - I3Time.getOffsetMilliseconds();
        HarvesterLogger.logFine("The next execution for task: " + taskSrvName
                + " will be at local time: " + localRunTime + " "
                + PsDateFormat.format(localRunTime) + " - I3 GMT Time: " + nextExec + " "
                + PsDateFormat.formatGMT(nextExec));

        // The scheduled time, not the actual start, is kept as the base for the next retry.
        lastRunExec = nextExec;
        return nextExec;

    }

    /**
     * This method fills the files information list from the files list
     * document returned by the server.
     * 
     * @param folderFilesDoc the files list document.
     */
    private void setFilesInfoList(Document folderFilesDoc) throws PssInternalException
    {
        // The list is cleared first, so a null document leaves it empty.
        filesInfoList.clear();
        if (folderFilesDoc == null)
        {
            HarvesterLogger.logFiner("Files list of server: " + taskSrvName
                    + " returned as null.");
            return;
        }

        List<?> foldersList = folderFilesDoc.getRootElement().getChildren("file-list");

        for (int i = 0; i < foldersList.size(); i++)
        {
            Element fileListElm = (Element) foldersList.get(i);
            String fileFolder = fileListElm.getAttributeValue("dir");

            // Reporting errors returned from the server.
            Element errorElm = fileListElm.getChild("error");
            // A nonzero error code is only logged. Files listed in that element are still read.
            if (!errorElm.getChild("code")
                    .getText()
                    .equals("0"))
            {
                HarvesterLogger.logWarning("1000926", new String[] {fileFolder,
                        errorElm.getChildText("description")}, null);
            }

            ListIterator<?> filesIterator = fileListElm.getChildren("file-info")
                    .listIterator();
            while (filesIterator.hasNext())
            {
                HarvesterFileInfo fileInfo = new HarvesterFileInfo();
                Element fileInfoElm = (Element) filesIterator.next();
                fileInfo.setFileFolder(fileFolder);
                fileInfo.setFileName(fileInfoElm.getChildText("file-name"));
                fileInfo.setFileSize(Long.parseLong(fileInfoElm.getChildText("file-size")));
                fileInfo.setFileCreated(Long.parseLong(fileInfoElm.getChildText("write-time")));

                /**
                 * Set the file entry according to the harvest properties it
                 * fits.
                 */
                for (int j = 0; j < propList.size(); j++)
                {
                    HarvestProperties harvestProp = propList.get(j);
                    String origfileName = null;

                    // Cut harvester_failure postfix from the file name
                    if (fileInfo.getFileName()
                            .endsWith("harvester_failure"))
                    {
                        // This strips ".harvester_failure" (length + 1 covers the dot), so a
                        // marker matches by its original postfix. For example,
                        // "a.dat.harvester_failure" becomes "a.dat".
                        origfileName = fileInfo.getFileName()
                                .substring(0, fileInfo.getFileName()
                                        .length()
                                        - ("harvester_failure".length() + 1));
                    }
                    else
                    {
                        origfileName = fileInfo.getFileName();
                    }

                    // The folder must equal the property's source path exactly.
                    if (harvestProp.getSourcePath()
                            .equals(fileInfo.getFileFolder()))
                    {
                        if (origfileName.endsWith(harvestProp.getDataPostfix())
                                || origfileName.endsWith(harvestProp.getStampPostfix()))
                        {
                            fileInfo.setHarvestProp(harvestProp);
                        }
                    }
                }

                /**
                 * Add the file entry to the list if it fits any propeties.
                 */
                if (fileInfo.getHarvestProperties() != null)
                {
                    filesInfoList.add(fileInfo);
                }
            }// End of while of files
            // Sorting inside the folder loop re-sorts the whole list after each folder, using
            // HarvesterFileInfo as the comparator.
            Collections.sort(filesInfoList, new HarvesterFileInfo());
        }// End of for of file lists
    }// End of method

    /**
     * This method fetches a file info entry according its file name.
     * 
     * @param findFileName the file name to search for.
     * @param sourceFolder the source folder
     * @return the HarvesterFileInfo object that represent the file.
     * @throws PssInternalException thrown as a result of a failure to fetch the
     *             file from the list.
     */
    private HarvesterFileInfo getDataFileInfo(String findFileName, String sourceFolder)
            throws PssInternalException
    {
        // This is a linear search that returns the first entry matching both name and folder
        // exactly, or null if none does.
        Iterator<HarvesterFileInfo> iterator = filesInfoList.iterator();
        while (iterator.hasNext())
        {
            HarvesterFileInfo fileInfo = iterator.next();
            if (fileInfo.getFileName().equals(findFileName)
                    && fileInfo.getFileFolder().equals(sourceFolder))
            {
                return fileInfo;
            }
        }
        return null;
    }

    /**
     * This method deletes the failure files from the server, together with
     * their corresponding stamp and data files.
     */
    private void cleanFailureFiles()
    {

        Iterator<HarvesterFileInfo> iterator = failureFilesList.iterator();
        while (iterator.hasNext())
        {
            HarvesterFileInfo failureFile = iterator.next();

            HarvesterLogger.logFiner("Cleaning failure file: " + failureFile.getFileName());

            // The marker suffix is stripped, then whichever postfix remains is removed. For
            // example, "a.stp.harvester_failure" becomes "a.stp", then "a".
            String fileNameNoFailExt = failureFile.getFileName()
                    .substring(0, failureFile.getFileName().length()
                            - ("harvester_failure".length() + 1));

            String fileNameNoExt = null;

            // Getting the file name without the postfixes
            if (fileNameNoFailExt.endsWith(failureFile.getHarvestProperties()
                    .getStampPostfix()))
            {
                fileNameNoExt = fileNameNoFailExt.substring(0, fileNameNoFailExt.length()
                        - (failureFile.getHarvestProperties()
                                .getStampPostfix().length() + 1));
            }
            else
            {
                fileNameNoExt = fileNameNoFailExt.substring(0, fileNameNoFailExt.length()
                        - (failureFile.getHarvestProperties()
                                .getDataPostfix().length() + 1));
            }

            // Deleting the stamp, data and failure files.
            String tmpFileName = null;
            try
            {
                tmpFileName = fileNameNoExt + "."
                        + failureFile.getHarvestProperties()
                                .getStampPostfix();

                // The stamp and data files are deleted only if they appeared in this run's
                // listing. The marker itself is always deleted.
                HarvesterFileInfo tmpFileInfo = getDataFileInfo(tmpFileName, failureFile.getFileFolder());

                if (tmpFileInfo != null)
                {
                    String[] filesToDelete = new String[] {tmpFileName};

                    comm.deleteFile(filesToDelete, failureFile.getFileFolder(), taskSrvName, isLocalHost);
                }

                tmpFileName = fileNameNoExt + "."
                        + failureFile.getHarvestProperties()
                                .getDataPostfix();
                tmpFileInfo = getDataFileInfo(tmpFileName, failureFile.getFileFolder());

                if (tmpFileInfo != null)
                {
                    String[] filesToDelete = new String[] {tmpFileName};

                    comm.deleteFile(filesToDelete, failureFile.getFileFolder(), taskSrvName, isLocalHost);
                }

                tmpFileName = failureFile.getFileName();

                String[] filesToDelete = new String[] {tmpFileName};
                comm.deleteFile(filesToDelete, failureFile.getFileFolder(), taskSrvName, isLocalHost);
            }
            catch (PssInternalException ex)
            {
                // A failed delete stops the remaining deletes for this marker only, and the loop
                // moves on to the next marker.
                HarvesterLogger.logFine("Failed to delete failure file: " + tmpFileName);
            }
        }// End of while;
    }
}
