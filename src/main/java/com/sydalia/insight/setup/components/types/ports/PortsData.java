package com.sydalia.insight.setup.components.types.ports;

import com.sydalia.shared.exception.PssInternalException;

import java.util.HashMap;
import java.util.Iterator;

public class PortsData
{
    /**
     * Holds one entry per port number. Adding the same number again replaces the earlier entry.
     */
    private HashMap <Integer,PortData> m_ports = new HashMap <Integer, PortData> (); // key = port number

    public PortsData()
    {
    }

    public void addPort (int port, boolean isWeb, int instanceId)
    {
        PortData portData = new PortData (port, isWeb, instanceId);
        m_ports.put (port, portData);
    }

    /**
     * Checks only port numbers present in both sets. The first collision throws, and later ports
     * are not checked.
     */
    public void validate (PortsData usedPorts) throws PssInternalException
    {
        Iterator it = m_ports.keySet().iterator();
        while (it.hasNext())
        {
            int port = (Integer)it.next();

            PortData newPort = m_ports.get (port);
            PortData usedPortData = usedPorts.m_ports.get (port);
            if (usedPortData == null)
            {
                // this port is not used by other port - ok to proceed
                continue;
            }
            newPort.validate (usedPortData); // this method checks whether it is ok to use ports together
        }
    }

    public void addPorts (PortsData ports)
    {
        // Entries from ports overwrite entries here that have the same port number.
        m_ports.putAll (ports.m_ports);
    }

}
