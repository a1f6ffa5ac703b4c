/*
 * For the FocalPoint instances found on a host, asks each instance, through its infraPort, which
 * servers it monitors. Those servers are added to the response as partially discovered, and their
 * IPs are resolved with one ProbesManager call. Each instance then gets an ip:server list as a
 * property. The lookup, getI3FPMonitoredServers, runs a fixed SQL query against
 * ps_insm_server_machine with a fixed timeout and collects the INSM_FULL_NAME values. main runs
 * that lookup against a sample host and port and prints the result.
 */
package com.sydalia.autodiscovery.engine.tasks;

import com.sydalia.autodiscovery.ADUtil;
import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.detectors.DetectorResponse;
import com.sydalia.autodiscovery.detectors.I3XMLDetectorResponse;
import com.sydalia.autodiscovery.engine.DetailedDetector;
import com.sydalia.autodiscovery.probes.ProbesManager;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.autodiscovery.shared.util.SetUtils;
import com.sydalia.autodiscovery.topology.Instance;
import com.sydalia.autodiscovery.topology.Server;
import com.sydalia.autodiscovery.topology.TopologyEntity;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.util.xml.XMLUtility;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class I3FPDetailedDetector extends DetailedDetector
{
    private static final String ROW = "row";
    private static final String ROWSET = "rowset";
    private static final String INFRA_PORT = "infraPort";
    /**
     * Only rows whose insm_deleted flag is 'F' are returned.
     */
    private static final String GET_I3_INSTANCES_SERVERS =
            "select distinct * from ps_insm_server_machine servers " +
            "where servers.insm_deleted='F'";

    public void detect(String serverName,List<Instance>

            instancesList,DetectorResponse serverResponse) throws ADException
    {
        // The per-instance sets let each instance's property list only its own servers, while the
        // union drives the IP probe and server creation.
        Map<Instance, Set<String>> i3fpServers  = new HashMap<Instance, Set<String>>();
        Set<String> allInstancesServers = new HashSet<String>();
        for(Instance instance : instancesList)
        {

            String port = instance.getProperty(INFRA_PORT);

            Set<String> instanceServers;
            // Without a port or server name the instance is attributed to the host itself. When
            // the query fails, the set comes back empty, and the instance lists no servers.
            if (port != null && serverName != null)
                instanceServers = getI3FPMonitoredServers(serverName, port);
            else
            {
                instanceServers = new HashSet<String>(); // there are no servers attached to that instance.
                instanceServers.add(serverName);  // we add the current server name.
            }
            i3fpServers.put(instance,instanceServers);
            allInstancesServers.addAll(instanceServers);
        }

        // The union is joined with newlines so one probe call resolves every name.
        String servers = SetUtils.setToString(allInstancesServers,"\n");
        ProbesManager probesManager =  new ProbesManager(null,serverName);
        Map<String,String> serverToIP = probesManager.getIPsForServerNamesProbeResult(servers);

        Iterator<String> iter = allInstancesServers.iterator();
        while(iter.hasNext())
        {
            // The serverName parameter is overwritten here and is not read after this loop.
            serverName = iter.next();
            // Each monitored server, including the host itself in the fallback case, is added with
            // PARTIAL status.
            Server server = new Server(serverName,TopologyEntity.DiscoveryStatus.PARTIAL);
            serverResponse.addServer(server);
        }

        for(Instance instance : instancesList)
        {
            // ip1:server1;ip2:server2; ...
            String monitoredServers = "";
            Set<String> instanceServers = i3fpServers.get(instance);
            Iterator<String> serversIter = instanceServers.iterator();
            while(serversIter.hasNext())
            {
                String currServerName = serversIter.next();
                String ip = serverToIP.get(currServerName);
                monitoredServers = ip + ":" + currServerName + ";" + monitoredServers;
            }
            // An instance with no servers gets an empty string.
            instance.setProperty("i3MonitoredServersIPS",monitoredServers);
        }

    }

    public Set<String> getI3FPMonitoredServers(String serverName,String port)
            throws ADException
    {
        Set<String> monitoredServers = new HashSet<String>();
        try
        {
            // The timeout is the fixed value 5000, sent with an empty parameter table.
            long timeout = 5000l;
            Document document =
                    ADUtil.hsqlFreeQuery(serverName, port,
                            GET_I3_INSTANCES_SERVERS,
                            new Hashtable(),
                            timeout);
            Element rootElement = document.getRootElement();

            // The document is serialised only for the FINER log entry.
            String xmlIn = new XMLOutputter().outputString(document);
            ADLogger.focalLogger.log(Level.FINER, ADLogger.NO_RESOURCE,"Getting i3fp details list on server:" + serverName +
                    " on port:" + port + " by running query has returned:" + xmlIn, null);


            List<Element> rowsList = XMLUtility.getChildren(rootElement.getChild(ROWSET), ROW);

            for(int i =0 ; i < rowsList.size(); i++)
            {
                Element rowElement = rowsList.get(i);
                // The set collapses rows that repeat the same full name.
                String serverFullName = rowElement.getChild("INSM_FULL_NAME").getText();
               
                monitoredServers.add(serverFullName);
            }

        }
        catch(ADException e)
        {
           Object [] params = new Object[] {serverName,port};
            ADLogger.ADTLogger.log(Level.WARNING,"1006535", params,e);

        }
        return monitoredServers;
    }


    public static void main(String[] args)
    {
        I3FPDetailedDetector i3fpServerdeteails = new I3FPDetailedDetector();
        try
        {
            DetectorResponse result =  new I3XMLDetectorResponse();
            String host = "i3fp-server.example";
            String port = "25486";
            Set<String> servers = i3fpServerdeteails.getI3FPMonitoredServers(host, port);
            System.out.println(SetUtils.setToString(servers,"\n"));
            System.out.println(result);
        }
        catch(Throwable t)
        {
            ADLogger.focalLogger.log(Level.WARNING,"1005174", null,t);
        }
    }
}
