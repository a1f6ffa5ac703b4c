package com.sydalia.autodiscovery.topology;

import com.sydalia.autodiscovery.shared.util.ArrayUtils;
import com.sydalia.autodiscovery.shared.util.StringUtils;
import com.sydalia.autodiscovery.shared.util.XMLWriteSerializable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * General definition of a server which participates in the topology.
 */
public class Server extends AbstractTopologyEntity implements
        XMLWriteSerializable, Serializable {

    private static final long serialVersionUID = -4187127212860996936L;

    private static final String SERVER_NAME_PROPERTY = "serverName";
    // XML related
    private static final String SERVER = "server";

    private static final String MAIN_SERVER_NAME = "mainServerName";
    public static final String SERVER_NAMES = "serverNames";

    // provide the OS info.
    public static final String OS_TYPE = "osType";
    public static final String OS_VERSION = "osVersion";
    public static final String OS_FLAVOUR = "osFlavour";

    // Delimiter for the ip addresses
    private static final String LIST_DELIMITER = " ";

    /**
     * These sets start empty, unlike the socket set in Instance, so adding needs no null check.
     */
    private Set<ServerIP> m_serverIPs = new HashSet<ServerIP>();
    private Set<ADSocket> m_serverSockets = new HashSet<ADSocket>();
    private Set<Instance> m_instances = new HashSet<Instance>();

    public static final String IPS = "ips";

    private String i3osVendor;
    private String i3osVersion;
    private String i3osBits;
    private String i3osProcessor;

    protected Server() {
    }

    /**
     * Creates new server
     */
    public Server(String serverName) {
        // A server created by name alone is only partially discovered.
        this(serverName, DiscoveryStatus.PARTIAL);
    }

    /**
     * Constructor
     * 
     * @param serverName
     * @param discoveryStatus
     *            initial discovery status.
     */
    public Server(String serverName, DiscoveryStatus discoveryStatus) {
        super(discoveryStatus);

        // The name is stored three ways: as the entity name, as an entry in SERVER_NAMES and as
        // MAIN_SERVER_NAME. getMainServerName reads the entity name, not the property.
        setType(Type.SERVER);
        this.setName(serverName);
        addServerName(serverName);
        // set the main server name
        setMainServerName(serverName);

    }

    private void setMainServerName(String serverName) {
        setProperty(MAIN_SERVER_NAME, serverName);
    }

    private void addServerName(String serverName) {
        // SERVER_NAMES holds every known name for this server. getServerNames splits it on
        // LIST_DELIMITER, so a name containing a space would read back as two names.
        addProperty(SERVER_NAMES, serverName);
    }

    /**
     * @return the main server name
     */
    public String getMainServerName() {
        return getName();
    }

    /**
     * Transformer to the XML
     */
    public Element toElement() {
        Element serverElement = new Element(SERVER);
        Attribute attribute = new Attribute(MAIN_SERVER_NAME,
                getMainServerName());
        serverElement.setAttribute(attribute);
        return serverElement;
    }

    /**
     * @return the serverNames
     */
    public String[] getServerNames() {
        String serverNamesStr = getProperty(SERVER_NAMES);
        // An empty array, never null, is returned when no names are stored.
        String[] serverNames = new String[0];

        if (serverNamesStr != null) {
            serverNames = StringUtils
                    .stringToArray(serverNamesStr, LIST_DELIMITER);
        }
        return serverNames;
    }

    /**
     * @return ips
     */
    public String[] getIps() {
        Set<ServerIP> ips = getServerIPs();
        // IP order follows the HashSet and is unspecified.
        String[] ipsArray = new String[0];

        if (ips != null) {
            List<String> ipsList = new ArrayList<String>();

            for (ServerIP si : ips) {
                ipsList.add(si.getIp());
            }
            ipsArray = new String[ipsList.size()];
            ipsArray = ipsList.toArray(ipsArray);
        }
        return ipsArray;
    }

    /**
     * Set the server property.
     * 
     * @param serverPropertyName
     * @param serverPropertyValue
     */
    public void
            setServerProperty(String serverPropertyName, String serverPropertyValue) {

        // A "serverName" value is added to the list of names instead of being stored as its own
        // property. The main name is left unchanged.
        if (serverPropertyName.equals(SERVER_NAME_PROPERTY)) {
            // intercept server name setting
            addServerName(serverPropertyValue);
        } else if (serverPropertyName.equals(Server.IPS)
                && serverPropertyValue != null
                && serverPropertyValue.length() > 0) {
            String[] ips = serverPropertyValue.split(LIST_DELIMITER);
            for (int i = 0; i < ips.length; i++) {
                addServerIP(ips[i]);
            }
            // the server property is saved in the server properties as field
            setProperty(serverPropertyName, serverPropertyValue);
        } else {
            // save property
            setProperty(serverPropertyName, serverPropertyValue);
        }
    }

    /**
     * 
     * @see com.sydalia.autodiscovery.topology.TopologyEntity#getType()
     */
    public Type getType() {
        return Type.SERVER;
    }

    /**
     * @see com.sydalia.autodiscovery.topology.AbstractTopologyEntity#toString()
     */
    public String toString() {
        return this.getName().toString();
    }

    /**
     * 
     * @see com.sydalia.autodiscovery.topology.Server#equals()
     */
    @Override
    public boolean equals(Object obj) {
        boolean rc = false;

        if (this == obj) {
            return true;
        }

        if ((obj == null) || (obj.getClass() != this.getClass())) {
            // comparing to different object - not equal
            rc = false;
        } else {
            // object is a Server, therefore we can cast it
            Server newServer = (Server) obj;

            // first comparison, by server names
            if (!rc) {
                String[] serverNames = getServerNames();
                String[] newServerNames = newServer.getServerNames();

                if ((serverNames != null) && (newServerNames != null)) {
                    // Servers are equal when they share any server name, e.g. names {"a"} and
                    // {"a", "b"}.
                    rc = ArrayUtils.doArraysIntersect(serverNames,
                            newServerNames);
                } else {
                    // lets compare themself all the properties

                    // by default we return true
                    rc = true;

                    // Get Default Server Properties.
                    Set<Property> properties = getAdProperties();

                    // iterate over all the properties
                    String newPropertyValue = null;
                    String currPropertyValue = null;
                    String propertyName = null;

                    for (Property property : properties) {
                        propertyName = property.getName();
                        currPropertyValue = property.getValue();
                        newPropertyValue = newServer.getProperty(propertyName);
                        // the IPS are not compared here
                        if (!propertyName.equals(IPS)) {
                            // if stored property is null - it is equal only if
                            // compared one is null
                            if (currPropertyValue == null) {
                                rc = newPropertyValue == null;
                            } else {
                                // compare the stored value with the other
                                // server's value
                                rc = currPropertyValue.equals(newPropertyValue);
                            }
                        }
                    }
                }
            }
        }

        return rc;
    }

    /**
     * @see com.sydalia.autodiscovery.topology.Server#hashCode()
     */
    @Override
    public int hashCode() {
        // Servers are equal when they share any server name, so neither the main server name nor
        // the discovery status can feed the hash. All servers share one hash value.
        return SERVER.hashCode();
    }

    /**
     * @see com.sydalia.autodiscovery.topology.AbstractTopologyEntity#getServerName()
     */
    public String getServerName() {
        return getMainServerName();
    }

    /**
     * @return serverIps
     */
    public Set<ServerIP> getServerIPs() {
        return m_serverIPs;
    }

    /**
     * @param serverIPs
     *            the serverIPs to set
     */
    @SuppressWarnings("unused")
    private void setServerIPs(Set<ServerIP> serverIPs) {
        m_serverIPs = serverIPs;
    }

    private void addServerIP(String ipAddress) {
        // Each address is wrapped with a back reference to this server. The set drops entries that
        // ServerIP equality treats as duplicates.
        ServerIP serverIP = new ServerIP(this, ipAddress);
        m_serverIPs.add(serverIP);
    }

    /**
     * @return the serverSockets
     */
    protected Set<ADSocket> getServerSockets() {
        return m_serverSockets;
    }

    /**
     * @param serverSockets
     *            the serverSockets to set
     */
    @SuppressWarnings("unused")
    private void setServerSockets(Set<ADSocket> serverSockets) {
        m_serverSockets = serverSockets;
    }

    /**
     * @return the instances
     */
    protected Set<Instance> getInstances() {
        return m_instances;
    }

    /**
     * @param instances
     *            the instances to set
     */
    @SuppressWarnings("unused")
    private void setInstances(Set<Instance> instances) {
        m_instances = instances;
    }

    /**
     * @return the i3osBits
     */
    public String getI3osBits() {
        return i3osBits;
    }

    /**
     * @param bits
     *            the i3osBits to set
     */
    public void setI3osBits(String bits) {
        i3osBits = bits;
    }

    /**
     * @return the i3osProcessor
     */
    public String getI3osProcessor() {
        return i3osProcessor;
    }

    /**
     * @param processor
     *            the i3osProcessor to set
     */
    public void setI3osProcessor(String processor) {
        i3osProcessor = processor;
    }

    /**
     * @return the i3osVendor
     */
    public String getI3osVendor() {
        return i3osVendor;
    }

    /**
     * @param vendor
     *            the i3osVendor to set
     */
    public void setI3osVendor(String vendor) {
        i3osVendor = vendor;
    }

    /**
     * @return the i3osVersion
     */
    public String getI3osVersion() {
        return i3osVersion;
    }

    /**
     * @param version
     *            the i3osVersion to set
     */
    public void setI3osVersion(String version) {
        i3osVersion = version;
    }
}
