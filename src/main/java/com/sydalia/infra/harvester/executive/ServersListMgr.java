package com.sydalia.infra.harvester.executive;

import com.sydalia.infra.harvester.core.HarvesterLogger;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.harvester.ServerProperties;
import com.sydalia.shared.util.harvester.ServersProducerInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This class handle the list of the servers. It compare each list (serversListProducer) to the current work list and
 * creates 3 lists:
 *              ServersForWork - the servers that are "new"
 *              ServersForTermination - the servers that not exist in the serversListProducer
 *              ServersForUpdate - the servers whose properties changed
 *     
 */
public class ServersListMgr
{
    /**
     * original list of the serversPropertiesHierarchic  
     */
    private ArrayList<ServerPropertiesHierarchic> origList;

    /**
     * list of server to terminate tasks on them
     */
    private List<Object> serversForTermination;

    /**
     * list of server to create tasks "for work" on them
     */
    private List<ServerPropertiesHierarchic> serversForWork;
    
    /**
     * List of servers with a certain names that need to update their properties
     */
    private List<ServerPropertiesHierarchic> serversForUpdate;

    /**
     * Constructor
     */
    public ServersListMgr()
    {
        // origList holds the current working set across calls. The other three lists describe only
        // the latest update.
        origList = new ArrayList<ServerPropertiesHierarchic>();
        serversForTermination = new ArrayList<Object>();
        serversForWork = new ArrayList<ServerPropertiesHierarchic>();
        serversForUpdate = new ArrayList<ServerPropertiesHierarchic>();
    }

    /**
     * Get the Server's Lists from the serversListProducer
     * Compares serversListProducer list to the existing one,
     * creates servers for termination list and servers for work list.
     * Doing two pointers compare of the lists (sorted)
     * not including duplication 
     * not including homogeneous - hierarchic property, make it homogeneous
     * @throws PssInternalException
     */
    public void updateSrvLists(ServersProducerInterface srvListProducer) throws PssInternalException
    {
        try
        {
            int  oldIdx = 0;
            int  newIdx = 0; 
            // The result lists are cleared on each call, so callers must read them before the next
            // update.
            serversForWork.clear();
            serversForUpdate.clear();
            serversForTermination.clear();

            /**
             * Get the server properties list from serversListProducer 
             * if proxy communication is down we get null,
             * create the cacheServerList and create CacheFile    
             */
            List<ServerProperties> srvPropList = new ArrayList<ServerProperties>(); 
            try
            {
            	// A producer failure is logged and handled through the cache below rather than
            	// thrown.
            	srvPropList = srvListProducer.getServersProperties();
            }
            catch(Exception ex)
            {
                // When failure reading configuration from proxies     
            	HarvesterLogger.logWarning(1000958, "Failed to get server properties.", null, ex);
                srvPropList = null;
            }
            HarvesterCache srvCache = new HarvesterCache(); 
            String cachePath = srvListProducer.getCashingPath();
            String uniqueId = srvListProducer.getCommMsg();
			// For example, the cache file is "<cachePath>/<uniqueId>-srv-properties.xml".
			String cacheSrvListPath = cachePath + "/" + uniqueId
					+ "-srv-properties" + ".xml";

            // A successful read rewrites the cache. If both the producer and the cache fail, the
            // exception is wrapped below with code "1000935".
            if (srvPropList != null)
            {
                // Creating cache file for srvProperties list from the producer
                srvCache.createCacheFromSrvList(srvPropList,cacheSrvListPath);
            }
            else
            {
                srvPropList = srvCache.getCacheSrvList(cacheSrvListPath);
                if (srvPropList == null)
                	// when both failure reading from proxies and failure reading from cache
                    throw new InfraException(null, ""); 
            }

            // sort the original server properties list as array
            Object[] srvPropArr = new Object[srvPropList.size()];
            srvPropArr  = srvPropList.toArray();
            // Sorting puts entries for the same server next to each other. The grouping loop
            // depends on this and uses ServerProperties.equals to detect runs.
            Arrays.sort(srvPropArr, new ServerProperties());

            List<ServerPropertiesHierarchic> srvPropHirarchiList = new ArrayList<ServerPropertiesHierarchic>(); 
            ServerPropertiesHierarchic srvPropHirarch = null;

            // Handle "hierarchic model" - prepare the server properties list
            // loop on the list and take all the elements with the same key to one structure
            if (srvPropArr.length == 0)
            {
                HarvesterLogger.logFine("The ServerProperties list is empty");
            }
            for (int i = 0; i < srvPropArr.length; i++)
            {
                ServerProperties srvProp  = (ServerProperties)srvPropArr[i];
                HarvesterLogger.logFine ("ServerProperties number:" + (i+1) +"\n"+
                                          "             Server name: "+srvProp.getServerName()+"\n" +
                                          "             Retries number: "+ String.valueOf(srvProp.getRetriesNum()) +"\n"+ 
                                          "             Source path: "+srvProp.getProperties().getSourcePath()+"\n" +
                                          "             Destination path : "+srvProp.getProperties().getDestinationPath()+"\n" +
                                          "             Data postfix: "+srvProp.getProperties().getDataPostfix()+"\n" +
                                          "             Stamp postfix: "+srvProp.getProperties().getStampPostfix()+"\n" +
                                          "             Max destination files: "+srvProp.getProperties().getMaxFilesInFolder());
                
                // first element in the list
                if (i == 0)
                {
                    srvPropHirarch = new ServerPropertiesHierarchic (srvProp.getServerName(), srvProp.getRetriesNum());
                    srvPropHirarch.addProperty(srvProp.getProperties());
                }
                // the same server with other properties
                else if (srvProp.equals(srvPropArr[i-1]))
                {
                    srvPropHirarch.addProperty(srvProp.getProperties());
                    // A server listed several times keeps the largest retries number. For example,
                    // entries with 2 and 5 give 5.
                    srvPropHirarch.setRetriesNum (Math.max(srvProp.getRetriesNum(), srvPropHirarch.getRetriesNum()));
                }
                else if (!srvProp.equals(srvPropArr[i-1]))
                {
                    srvPropHirarchiList.add(srvPropHirarch);
                    srvPropHirarch = new ServerPropertiesHierarchic(srvProp.getServerName(), srvProp.getRetriesNum());
                    srvPropHirarch.addProperty(srvProp.getProperties());
                }
                // The last group is added after its final element. An empty array adds nothing.
                if (i+1 == srvPropArr.length)
                    srvPropHirarchiList.add(srvPropHirarch);
            }

            // sort the new servers properties list as array
            ServerPropertiesHierarchic[] newSrvList = new ServerPropertiesHierarchic[srvPropHirarchiList.size()];
            newSrvList  = srvPropHirarchiList.toArray(newSrvList);
            // Both arrays are sorted with the same comparator so the two-pointer merge below can
            // walk them in step.
            Arrays.sort(newSrvList, new ServerPropertiesHierarchic());

            // sort the original servers properties list as array
            ServerPropertiesHierarchic[] origSrvList = new ServerPropertiesHierarchic[origList.size()];
            origSrvList  = origList.toArray(origSrvList);
            Arrays.sort(origSrvList, new ServerPropertiesHierarchic());

            // compare the original server properties to the new server properties to create
            // servers for work and servers for termination lists 
            // servers for update - server properties is different but server name is same
            //
            while(oldIdx<origSrvList.length && newIdx<newSrvList.length)
            {
                // The compare result drives the merge: 0 means unchanged, 2 means the same server
                // with changed properties, below 0 means the server exists only in the old list,
                // and anything else means it exists only in the new list.
                int compVal = new ServerPropertiesHierarchic().compare(origSrvList[oldIdx], newSrvList[newIdx]);
                if (compVal==0)
                {
                    oldIdx++;
                    newIdx++;
                }
                // the same server with other hierarchic properties
                else if (compVal==2)  
                {
                    serversForUpdate.add(newSrvList[newIdx]);
                    // An updated server is swapped in origList right away. The merge walks the
                    // origSrvList snapshot, so changing origList does not disturb it.
                    origList.remove(origSrvList[oldIdx]);
                    origList.add(newSrvList[newIdx]);
                    oldIdx++;
                    newIdx++;
                }
                else if (compVal<0)
                {
                    serversForTermination.add(origSrvList[oldIdx]);
                    oldIdx++;
                }
                else 
                {
                    serversForWork.add(newSrvList[newIdx]);
                    newIdx++;
                }
            }
            // Any servers left over on either side exist in only one list.
            while(oldIdx<origSrvList.length)
                serversForTermination.add(origSrvList[oldIdx++]);
            while(newIdx<newSrvList.length)
                serversForWork.add(newSrvList[newIdx++]);

            // update the serversListMgr origList
            for (int idx=0; idx<serversForTermination.size(); idx++)
                origList.remove(serversForTermination.get(idx));
            for (int idx=0; idx<serversForWork.size(); idx++)
                origList.add(serversForWork.get(idx));

            srvPropList.clear();
        }
        catch (Exception e)
        {
            throw new InfraException(e, "1000935");
        }
    }
 
    /**
     * get function
     * @return serversForWork list
     */
    public List<ServerPropertiesHierarchic> getSrvForWorkList()
    {
        return serversForWork;
    }

    /**
     * get function
     * @return serversForTermination list
     */
    public List <Object> getSrvForTerminationList()
    {
        return  serversForTermination;
    }

    /**
     * get function
     * @return serversForUpdate list
     */
    public List <ServerPropertiesHierarchic> getSrvForUpdateList()
    {
        return  serversForUpdate;
    }

    /**
     * get function
     * @return origList list
     */
    public  List <ServerPropertiesHierarchic> getCurrentSrvList()
    {
        return origList;
    }
}
