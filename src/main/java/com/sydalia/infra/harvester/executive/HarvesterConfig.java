/*
 * Loads the harvester's settings from a registry element and keeps the last good copy in an XML
 * cache file. It also tracks the destination folders and which of them are currently marked full.
 * The three-argument constructor sets the cache location and creates the shared lists.
 * loadRegistryParams reads the registry, writes or restores the cache, and then parses each
 * setting through helpers that fall back to defaults. setDestinationPathList rebuilds the
 * deduplicated folder list, and the mark and check methods share the full-path list across
 * threads. The no-argument constructor leaves both lists null, so the list methods need the other
 * constructor.
 */
package com.sydalia.infra.harvester.executive;

import com.sydalia.infra.harvester.core.HarvesterLogger;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.RegistryRequestBuilder;
import com.sydalia.shared.registry.RegistryResponseHandler;
import com.sydalia.shared.util.harvester.HarvestProperties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

import org.jdom.Element;

public class HarvesterConfig
{
  private String m_registryPath;
  private String m_cachePath;
  private String m_uniqueId;
  /**
   * Starts false in the three-argument constructor and changes only through setStopHarvesting.
   */
  private boolean stopHarvesting;

  //registry params
  Element harvesterRegElm;
  /**
   * Holds MaxFilesInFolder entries, one per distinct destination as judged by contains.
   */
  private List<Object> destPathList;
  /**
   * Holds the destination path strings currently marked full.
   */
  private List<String> fullDestPathList;
  private long scheduledNextRun;
  private long addToScheduledNextRun;
  private long waitBetweenRetries;
  private long scheduledFirstRun;
  private int commTimeOut;
  private int MTSThreadsNum;
  private long scheduledFolderCheckRun;
  private long minDiskSpaceForWork;
  private int retriesPerIntervalNum;
  private long maxKbToHarvestPerInterval;
  private int  maxFilesToHarvestPerInterval;
  private boolean harvestFilesFromOldToNew;
  private boolean zipCompressFaster;

  private static final String SCHEDULED_NEXT_RUN                   = "scheduled-next-run";
  private static final String ADD_TO_SCHEDULED_NEXT_RUN            = "add-to-scheduled-next-run";
  private static final String WAIT_BETWEEN_RETRIES                 = "wait-between-retries";
  private static final String SCHEDULED_FIRST_RUN                  = "scheduled-first-run";
  private static final String COMM_TIME_OUT                        = "comm-time-out";
  private static final String MTS_THREADS_NUM                      = "mts-threads-num";
  private static final String SCHEDULED_FOLDER_CHECK_RUN           = "scheduled-folder-check-run";
  private static final String MIN_DISK_SPACE_FOR_WORK              = "min-disk-space-for-work";
  private static final String RETRIES_PER_INTERVAL_NUM             = "retries-per-interval-num";
  private static final String MAX_KB_TO_HARVEST_PER_INTERVAL       = "max-kb-to-harvest-per-interval";
  private static final String MAX_FILES_TO_HARVEST_PER_INTERVAL    = "max-files-to-harvest-per-interval";
  private static final String HARVEST_FILES_FROM_OLD_TO_NEW        = "harvest-files-from-old-to-new";
  private static final String ZIP_COMPRESS_FASTER                  = "zip-compress-faster";

  public HarvesterConfig(String registryPath, String cachePath, String uniqueId)
  {
    m_registryPath  = registryPath;
    m_cachePath     = cachePath;
    m_uniqueId      = uniqueId;
    // Synchronized wrappers make single calls on these lists atomic, because one config object is
    // shared by several workers.
    destPathList    = Collections.synchronizedList(new ArrayList<Object>());
    fullDestPathList=Collections.synchronizedList(new ArrayList<String>());
    stopHarvesting = false;

  }

  public HarvesterConfig()
  {

  }

  /**
   * Every getter returns 0 or false until loadRegistryParams has run.
   */
  public long   getScheduledNextRun()               { return (scheduledNextRun); }
  public long   getAddToScheduledNextRun()          { return (addToScheduledNextRun); }
  public long   getWaitBetweenRetries()             { return (waitBetweenRetries); }
  public long   getScheduledFirstRun()              { return (scheduledFirstRun); }
  public int    getCommTimeOut()                    { return (commTimeOut); }
  public int    getMTSThreadsNum()                  { return (MTSThreadsNum); }
  public long   getScheduledFolderCheckRun()        { return (scheduledFolderCheckRun); }
  public long   getMinDiskSpaceForWork()            { return (minDiskSpaceForWork); }
  public int    getRetriesPerIntervalNum()          { return (retriesPerIntervalNum); }
  public long   getMaxKbToHarvestPerInterval()      { return (maxKbToHarvestPerInterval); }
  public int    getMaxFilesToHarvestPerInterval()   { return (maxFilesToHarvestPerInterval); }
  public boolean getHarvestFilesFromOldToNew()      { return (harvestFilesFromOldToNew); }
  public boolean getZipCompressFaster()             { return (zipCompressFaster); }
  public void   setStopHarvesting(boolean stop)    { stopHarvesting = stop; }
  public boolean getStopHarvesting()               { return (stopHarvesting); }

  /**
   * The file that keeps the servers versions beside the registry cache, e.g. "/c/h1_versions.xml".
   */
  public String getVersionsCachePath()              { return (m_cachePath + "/" + m_uniqueId + "_versions.xml"); }

  /**
   * A failed registry read is only logged, so the cache can still supply the element; only when
   * neither source yields it does loading fail.
   */
  public void loadRegistryParams() throws PssInternalException
  {
    try
    {
      try      
      {        
        //read from registry
        RegistryRequestBuilder regRequestBuilder = new RegistryRequestBuilder(1);
        regRequestBuilder.addGet(1, m_registryPath);
        RegistryResponseHandler regResponseHandler = regRequestBuilder.sendRequestToFocal();
        // A missing get child causes a NullPointerException that the catch absorbs. If an earlier
        // call already set harvesterRegElm, that element stays and is treated below as a fresh
        // read.
        harvesterRegElm = regResponseHandler.getResponse().getChild("get").getChild("harvester");
      }
      catch(Exception e)
      {
        HarvesterLogger.logWarning("1000951",null, e);
      }

      //save/restore from cache
      HarvesterCache regCache = new HarvesterCache();
      // A null cache path or unique id selects the branch that uses no cache file.
      if (m_cachePath != null && m_uniqueId != null)   //if not from debug
      {
        // For example, cache path "/c" and id "h1" give "/c/h1.xml".
        String regCashPath = m_cachePath+"/"+m_uniqueId+".xml";

        if (harvesterRegElm != null)  //registry was read properly, then create file xml hierarchic cache
        {
          // Detaching removes the element from the response document, since JDOM will not add an
          // element that still has a parent to another document.
          harvesterRegElm.detach();
          regCache.createCache(harvesterRegElm, regCashPath);
        }
        else   //registry was not read properly, read configuration from cache
        {
          harvesterRegElm = regCache.getRegistryCache(regCashPath);
          if (harvesterRegElm == null) //no valid content in i3 registry and/or cache
            throw new InfraException(null, "Unable to read load process configuration from i3 registry or cache. ");
        }
      }
      else  //debug mode
      {
        // With a null path or id the logged name reads, for example, "null/h1.xml".
        HarvesterLogger.logConfig("1000953", new String[] {m_cachePath+"/"+m_uniqueId+".xml"});
        if (harvesterRegElm == null)  //no valid content in i3 registry and/or cache
          throw new InfraException(null, "Unable to read load process configuration from i3 registry or cache. ");
      }

      //set general params
      scheduledNextRun              = setLongParam(SCHEDULED_NEXT_RUN,         300000L);
      addToScheduledNextRun         = setLongParam(ADD_TO_SCHEDULED_NEXT_RUN,  0L);
      waitBetweenRetries            = setLongParam(WAIT_BETWEEN_RETRIES,       120000L);
      scheduledFirstRun             = setLongParam(SCHEDULED_FIRST_RUN,        60000L);
      scheduledFolderCheckRun       = setLongParam(SCHEDULED_FOLDER_CHECK_RUN, 3600000L);
      commTimeOut                   = setIntParam(COMM_TIME_OUT,              120000);
      MTSThreadsNum                 = setIntParam(MTS_THREADS_NUM,            4);
      // Unlike the other numeric settings, -1 is kept here; 0 or -2 become 16384.
      minDiskSpaceForWork           = setLongWithMinusOneParam(MIN_DISK_SPACE_FOR_WORK, 16384L);
      // Because non-positive values map to the default 0, only a positive configured count changes
      // this setting.
      retriesPerIntervalNum         = setIntParam(RETRIES_PER_INTERVAL_NUM,   0);
      maxKbToHarvestPerInterval     = setLongParam(MAX_KB_TO_HARVEST_PER_INTERVAL, 102400L);
      maxFilesToHarvestPerInterval  = setIntParam(MAX_FILES_TO_HARVEST_PER_INTERVAL, 5000);
      harvestFilesFromOldToNew      = setBooleanParam(HARVEST_FILES_FROM_OLD_TO_NEW, false);
      zipCompressFaster             = setBooleanParam(ZIP_COMPRESS_FASTER,           true);
    }
    catch (Exception e)
    {
      // Every exception above is wrapped again with this message, including the InfraException
      // thrown for a missing configuration.
      throw new InfraException(e, "Unable to initialize file transfer process.");
    }
  }

  /**
   * A missing child makes getChildText return null, and parseLong then throws, so the catch
   * supplies the default. For example, "0" or "-5" for wait-between-retries gives 120000.
   */
  private long setLongParam(String paramName, long paramDefault)
  {
    long param;
    try
    {
      param = Long.parseLong(harvesterRegElm.getChildText(paramName));
      if (param <=0)
        param = paramDefault;
      HarvesterLogger.logFiner(paramName+" = "+param);
    }
    catch(Exception e)
    {
      param = paramDefault;
      HarvesterLogger.logFiner(paramName+" = "+param+" (Use default)");
    }
    return(param);
  }

  // like setLongParam, but -1 is kept as a valid value
  private long setLongWithMinusOneParam(String paramName, long paramDefault)
  {
    long param;
    try
    {
      // A null element also throws here and ends in the default.
      param = Long.parseLong(harvesterRegElm.getChildText(paramName));
      if (param!=-1 && param <=0)
        param = paramDefault;
      HarvesterLogger.logFiner(paramName+" = "+param);
    }
    catch(Exception e)
    {
      param = paramDefault;
      HarvesterLogger.logFiner(paramName+" = "+param+" (Use default)");
    }
    return(param);
  }

  private int setIntParam(String paramName, int paramDefault)
  {
    int param;
    try
    {
      // Text beyond int range, such as "3000000000", fails to parse and falls to the default.
      param = Integer.parseInt(harvesterRegElm.getChildText(paramName));
      if (param <=0)
        param = paramDefault;
      HarvesterLogger.logFiner(paramName+" = "+param);
    }
    catch(Exception e)
    {
      param = paramDefault;
      HarvesterLogger.logFiner(paramName+" = "+param+" (Use default)");
    }
    return(param);
  }

  private boolean setBooleanParam(String paramName, boolean paramDefault)
  {
    boolean param;
    try
    {
      // The explicit check makes an absent child give the default, since the Boolean constructor
      // would turn null into false.
      if (harvesterRegElm.getChild(paramName) == null)
        throw new Exception();

      // Only "true", ignoring case, gives true. Any other present text, even "yes" or an empty
      // string, gives false rather than the default, so zip-compress-faster set to "yes" turns
      // compression off.
      param = (new Boolean(harvesterRegElm.getChildText(paramName))).booleanValue();
      HarvesterLogger.logFiner(paramName+" = "+param);
    }
    catch(Exception e)
    {
      param = paramDefault;
      HarvesterLogger.logFiner(paramName+" = "+param+" (Use default)");
    }
    return(param);
  }

  public String getUniqeId()
  {
    return  m_uniqueId;
  }

  /**
   * Results are built into a local list first, so a failure while iterating leaves the previous
   * destPathList unchanged.
   */
  public void setDestinationPathList(List<ServerPropertiesHierarchic> srvPropList) throws PssInternalException
  {
    try
    {
      List<Object> tempPathList = new ArrayList<Object>();

      //get folder max num of files from all properties
      ListIterator<ServerPropertiesHierarchic> srvIterator = srvPropList.listIterator();
      while (srvIterator.hasNext())
      {
        List<HarvestProperties> propertiesList = srvIterator.next().getPropertiesList();
        for (int propIdx=0; propIdx<propertiesList.size(); propIdx++)
        {
          HarvestProperties prop = propertiesList.get(propIdx);
          // Several servers can name the same destination; contains relies on MaxFilesInFolder's
          // equality, so repeats are added once.
          MaxFilesInFolder maxFilesInFolder = new MaxFilesInFolder(prop.getDestinationPath(), prop.getMaxFilesInFolder(), prop.getDataPostfix(), prop.getStampPostfix());
          if (tempPathList.contains(maxFilesInFolder) == false)
            tempPathList.add(maxFilesInFolder);
        }
      }
      // The list is cleared and refilled in place, so anyone holding the reference from
      // getDestinationPathList sees the new contents.
      destPathList.clear();
      destPathList.addAll(tempPathList);
    }
    catch (Exception e)
    {
      throw new InfraException(e, "Unable to prepare the destination path list.");
    }
  }

  /**
   * Returns the live shared list, not a copy.
   */
  public List<Object> getDestinationPathList()
  {
    return (destPathList);
  }

  public void markDestPathAsFull(String fullDestPath)throws Exception
  {
    // A synchronized list locks on itself, so holding it here makes the contains-then-add pair
    // atomic with the list's other calls, and a path is never stored twice.
    synchronized (fullDestPathList)
    {
      if (!fullDestPathList.contains(fullDestPath))
        fullDestPathList.add(fullDestPath);
    }
  }

  public void markDestPathAsNotFull(String fullDestPath)throws Exception
  {
    // Removes the first matching entry; a path that was never marked leaves the list unchanged.
    fullDestPathList.remove(fullDestPath);
  }
  
  /**
   * True while at least one destination remains marked full.
   */
  public boolean isAnyDestPathIsFull()
  {
    if (fullDestPathList.isEmpty())
      return false;
    else
      return true;
  }

  /**
   * Matches the exact string passed to markDestPathAsFull; a differently written path for the same
   * folder is not found.
   */
  public boolean isDestinationPathFull(String destPath)
  {
    if (fullDestPathList.contains(destPath))
      return true;
    else
      return false;
  }

  }
