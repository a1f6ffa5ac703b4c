/*
 * Collects the sockets and connections that a connection probe parser finds in one run. Parsers
 * register each socket through addLocalSocket or addRemoteSocket and build NetworkConnection
 * objects from the returned instances, so connections that share an endpoint point at one socket
 * object. getIPs then gathers the distinct addresses held in both socket maps.
 */
package com.sydalia.autodiscovery.probes;

import com.sydalia.autodiscovery.topology.ADSocket;
import com.sydalia.autodiscovery.topology.NetworkConnection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConnectionProbeResult implements ProbeResult {

   private static final String LOCAL_HOST_IP = "127.0.0.1";
   List<NetworkConnection> m_networkConnections = new ArrayList<NetworkConnection>();
   /**
    * Sockets are keyed by their hashCode, so two sockets with equal hash codes share one entry,
    * and the first one stored is kept.
    */
   Map<Integer, ADSocket> m_localSockets = new HashMap<Integer, ADSocket>();
   Map<Integer, ADSocket> m_remoteSockets = new HashMap<Integer, ADSocket>();

   public void addNetworkConnection(NetworkConnection networkConnection) {

      m_networkConnections.add(networkConnection);
   }

   /**
    * Returns IPs of all local and remote sockets, without creating duplications.
    * The local host IP is left out.
    */
   public List<String> getIPs() {
      // The set drops repeats, so an address seen on both a local and a remote socket appears
      // once, in hash-set order rather than insertion order.
      Set<String> ipsSet = new HashSet<String>();
      addIPsFromAllSockets(ipsSet);
      Collection<String> ipsCollection =  Collections.unmodifiableCollection(ipsSet);
      return new ArrayList<String>(ipsCollection);
   }

   private void addIPsFromAllSockets(Set<String> ips) {

      for (ADSocket socket : m_localSockets.values()) {
         addIP(ips, socket.getIp());
      }
      for (ADSocket socket : m_remoteSockets.values()) {
         addIP(ips, socket.getIp());
      }
   }

   private void addIP(Set<String> ips, String ip) {

      if (ip == null || ip.equals(LOCAL_HOST_IP)) {
         return;
      }
      ips.add(ip);
   }

   public List<NetworkConnection> getConnections() {

      return m_networkConnections;
   }

   public Map<Integer, ADSocket> getLocalSockets() {
      return m_localSockets;
   }

   public Map<Integer, ADSocket> getRemoteSockets() {
      return m_remoteSockets;
   }

   @Override
   public String toString() {
      return "\nConnectionProbeResult:\n" +
            "Network connections\n" + m_networkConnections.toString() + "\n\n" +
            "ListeningSockets\n" + m_localSockets.toString();
   }

   public ADSocket addRemoteSocket(ADSocket socket) {
      // Callers must continue with the returned socket, not their argument: if an entry with the
      // same hash code exists, that earlier instance is returned and the argument is dropped.
      ADSocket rc = m_remoteSockets.get(socket.hashCode());
      if (rc == null) {
         rc = socket;
         m_remoteSockets.put(socket.hashCode(), socket);
      }
      return rc;
   }

   public ADSocket addLocalSocket(ADSocket socket) {
      ADSocket rc = m_localSockets.get(socket.hashCode());
      if (rc == null) {
         rc = socket;
         m_localSockets.put(socket.hashCode(), socket);
      }
      return rc;
   }
}
