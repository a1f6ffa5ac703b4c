/*
 * Turns a connection probe result into a detector response: detect0 copies the probe's local
 * sockets, remote sockets and connections into the passed response. It then asks the topology
 * which of the probed IPs still have no server name and, only for those, runs a server-names probe
 * through the probes manager. Each resolved IP becomes a PARTIAL server named by its resolved
 * name, or by the IP itself when that name is null or empty. Subclasses supply the probe result
 * and clone; the process, registry and services filters all return null.
 */
package com.sydalia.autodiscovery.detectors;

import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.probes.ConnectionProbeResult;
import com.sydalia.autodiscovery.probes.ServerNamesProbeParams;
import com.sydalia.autodiscovery.probes.ServerNamesProbeResult;
import com.sydalia.autodiscovery.session.ADTransportSession;
import com.sydalia.autodiscovery.topology.Server;
import com.sydalia.autodiscovery.topology.Topology;
import com.sydalia.autodiscovery.topology.TopologyEntity;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Abstract class to implement network connections detectors.
 */
public abstract class AbstractNetworkConnectionsDetector extends AbstractHostDetector {

    public AbstractNetworkConnectionsDetector(JavaDetectorEntry entry, ADTransportSession transportSession) throws ADException {
        super(entry, transportSession);
    }

    public AbstractNetworkConnectionsDetector(JavaDetectorEntry entry) throws ADException {
        this(entry, null);
    }

    public abstract Object clone();

    @Override
    protected DetectorResponse detect0(String input, DetectorResponse detectorResponse) throws ADException {

        ConnectionProbeResult probeResult = getProbeResult(input);

        detectorResponse.addLocalSockets(probeResult.getLocalSockets());

        detectorResponse.addRemoteSockets(probeResult.getRemoteSockets());

        detectorResponse.addConnections(probeResult.getConnections());

        List<String> ips = probeResult.getIPs();
        // Only IPs the topology cannot yet name are resolved, so a null or empty list skips the
        // extra probe.
        List<String> ipsWithoutServerNames = Topology.getInstance().getIPsWithoutServerNames(ips);

        if (ipsWithoutServerNames != null && ipsWithoutServerNames.size() > 0) {
            ServerNamesProbeParams serverNamesProbeParams = new ServerNamesProbeParams(ipsWithoutServerNames);
            // m_probesManager is created by detect before it calls detect0, so this path only
            // works inside a detect call.
            ServerNamesProbeResult serverNamesProbeResult = m_probesManager
                    .getServerNamesForIPsProbeResult(serverNamesProbeParams);
            addServersToResponse(detectorResponse, serverNamesProbeResult.getIPServerNameServers());
        }

        return detectorResponse;
    }

    private void addServersToResponse(DetectorResponse detectorResponse, Map<String, String> servers) {
        if (servers != null) {
            Set<Entry<String, String>> entrySet = servers.entrySet();

            String ip = null;
            String serverName = null;
            Server server = null;
            Iterator<Entry<String, String>> iter = entrySet.iterator();
            while (iter.hasNext()) {
                Entry<String, String> ipServerNameEntry = iter.next();
                ip = ipServerNameEntry.getKey();
                serverName = ipServerNameEntry.getValue();
                if (serverName == null || serverName.equals("")) {
                    serverName = ip;
                }

                // Under AbstractDetectorResponse.addServer, a PARTIAL server never replaces one
                // already stored under the same name.
                server = new Server(serverName, TopologyEntity.DiscoveryStatus.PARTIAL);
                server.setServerProperty("ips", ip);
                detectorResponse.addServer(server);
            }
        }
    }

    /**
     * Supplies the raw connection data that detect0 copies, given the input string that detect
     * passed through.
     */
    protected abstract ConnectionProbeResult getProbeResult(String input) throws ADException;

    @Override
    protected ProcessFilter getRemoteProcessFilter() {
        return null;
    }

    @Override
    protected RegistryFilter getRemoteRegistryFilter() {
        return null;
    }

    @Override
    protected ServicesFilter getRemoteServicesFilter() {
        return null;
    }

}
