package com.sydalia.autodiscovery.topology;

import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.autodiscovery.shared.util.XMLWriteSerializable;
import com.sydalia.autodiscovery.topology.dao.ADDBContext;
import com.sydalia.autodiscovery.topology.dao.AbstractADDAOFactory;
import com.sydalia.autodiscovery.topology.dao.InstanceDAO;
import com.sydalia.shared.logger.Level;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * this class is for the atomic instance of release.
 * for oracle it is DB instance,
 * for SAP it is ABAP instance or the J2EE instance or the j2ee + ABAP on the same host
 */
public class Instance extends AbstractTopologyEntity implements
        XMLWriteSerializable, Comparable<Instance>, Serializable {

    private static final long serialVersionUID = -2278902326557289122L;
    public static final String INSTANCE_NAME = "instanceName";
    public static final String PRODUCT_NAME = "productName";
    public static final String TECHNOLOGY = "technology";
    public static final String PORTS = "ports";
    public static final String SERVICES = "services";
    public static final String PID = "pid";
    public static final String LISTENER_PIDS = "listenerPids";
    private static final String INSTANCE = "instance";

    private Server m_server;
    private Set<InstanceSocket> m_instanceSockets;

    private Set<I3FPInstanceServer> i3FPInstanceServers;
    public static final String I3_MONITORED_SERVERS_IPS = "i3MonitoredServersIPS";

    public static final String NUMBERED_VERSION = "numberedVersion";
    public static final String DETECTED_VERSION = "adDetectedVersion";

    public Instance() {
    }

    /**
     * Constructor
     * 
     * @param hostName
     *            - hostname where this instance is deployed.
     */
    public Instance(String hostName) {
        // A host-only instance starts as fully discovered, and its Server gets the same status.
        // Server(String) on its own defaults to PARTIAL.
        this(hostName, DiscoveryStatus.FULL);
    }

    /**
     * Constructor
     * 
     * @param hostName
     * @param discoveryStatus
     */
    public Instance(String hostName, DiscoveryStatus discoveryStatus) {
        super(discoveryStatus);

        // The server is named after the host here. getServerName first asks the DAO to initialise
        // the server for this instance before reading its main name.
        m_server = new Server(hostName, discoveryStatus);
    }

    @Override
    public Type getType() {
        return Type.INSTANCE;
    }

    /**
     * Returns properties of this instance.
     * 
     * @return properties map.
     */
    public Map<String, String> getProperties() {
        return getEntityProperties();
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("Instance on host ").append(getServerName());
        sb.append(". Properties:").append(getEntityProperties());
        return sb.toString();
    }

    /**
     * Transformer to the XML
     */
    public Element toElement() {
        Element instanceElement = new Element(INSTANCE);

        Map<String, String> unsortedProperties = getProperties();
        // Copying into a TreeMap emits the child elements in key order, so the same properties
        // always give the same XML whatever order the entity map iterates in.
        Map<String, String> properties = new TreeMap<String, String>(unsortedProperties);

        for (Iterator<Map.Entry<String, String>> propertiesIter = properties.entrySet().iterator(); propertiesIter
                .hasNext();) {
            Map.Entry<String, String> propertyEntry = propertiesIter.next();
            String propertyName = propertyEntry.getKey();
            String propertyValue = propertyEntry.getValue();

            // the technology is written as an attribute
            if (propertyName.equals(Instance.TECHNOLOGY)) {
                // Technology is the only property written as an attribute of the instance element
                // rather than as a child element.
                Attribute technologyAttribute = new Attribute(
                        Instance.TECHNOLOGY, propertyValue);
                instanceElement.setAttribute(technologyAttribute);
            } else {
                // check if we shall not add the property
                if (propertyName.equals(Instance.PID)
                        || propertyName.equals(Instance.LISTENER_PIDS)) {
                    // Process ids (PID and LISTENER_PIDS) never reach the XML. Every other
                    // property becomes a child element named after its key.
                    continue;
                }
                Element propertyElement = new Element(propertyName);
                propertyElement.setText(propertyValue);

                instanceElement.addContent(propertyElement);
            }
        }

        return instanceElement;
    }

    /**
     * 
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    public int compareTo(Instance o) {
        final int EQUAL = 0;
        if (this == o) {
            return EQUAL;
        }

        int rc;
        Instance other = o;
        // compare by the server name
        rc = this.getServerName().compareTo(other.getServerName());
        // Ties on server name are broken by product name. A missing product name sorts as the
        // empty string, so null and "" tie.
        if (rc == EQUAL) {
            String productName1 = this.getProperty(Instance.PRODUCT_NAME);
            productName1 = (productName1 == null ? "" : productName1);
            String productName2 = other.getProperty(Instance.PRODUCT_NAME);
            productName2 = (productName2 == null ? "" : productName2);

            rc = productName1.compareTo(productName2);
        }

        // fall back to comparing all the properties
        if (rc == EQUAL) {
            // As a last resort the string forms of the two property maps are compared, so 0 comes
            // back only when those strings match exactly.
            String a = this.getEntityProperties().toString();
            String b = other.getEntityProperties().toString();
            rc = a.compareTo(b);
        }
        return rc;
    }

    /**
     * Retrieves the server name of this instance. The server is initialized
     * from the database before its main server name is returned.
     * 
     * @return the String Server Name.
     */
    @Override
    public String getServerName() {
        // Every call opens a DAO context and initialises the server, so equals, hashCode and
        // compareTo each reach the database. Null is returned only when no server is set.
        String rc = null;

        // initialize the server with the needed properties
        InstanceDAO instanceDAO = AbstractADDAOFactory.getInstance()
                .getInstanceDAO();
        ADDBContext context = null;

        try {
            context = AbstractADDAOFactory.getInstance().createContext();
            instanceDAO.initServer(context, this);
        } catch (ADException e) {
            // A failed initialisation is logged and not rethrown. The name is then taken from
            // whatever server is already held.
            ADLogger.focalLogger
                    .log(Level.WARNING, "1005184", new Object[] { "server",
                            this.getName() }, e);
        } finally {
            // The context is closed whether or not initServer succeeded. It stays null if
            // createContext itself failed.
            if (context != null) {
                context.close();
            }
        }

        if (m_server != null) {
            rc = m_server.getMainServerName();
        }
        return rc;
    }

    /**
     * hash code based on the server name and the pid
     * 
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        String pid = getProperty(PID);
        // The key is server name plus PID, e.g. "host1_4242". With no PID it becomes "host1_null",
        // so all PID-less instances on one host share a hash, and equals then separates them by
        // name.
        String instanceKey = getServerName() + "_" + pid;
        return instanceKey.hashCode();
    }

    public Server getServer() {
        return m_server;
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        boolean rc = false;
        if (this == obj) {
            rc = true;
        } else {
            if (obj instanceof Instance) {
                Instance otherInstance = (Instance) obj;
                // check server name
                rc = this.getServerName().equals(otherInstance.getServerName());
                if (rc) {
                    // check product name
                    String productName = this.getProperty(Instance.PRODUCT_NAME);
                    String otherProductName = otherInstance
                            .getProperty(Instance.PRODUCT_NAME);

                    // Product names match when both are null or both are equal strings.
                    rc = ((productName == null && otherProductName == null) || (productName != null && productName
                            .equals(otherProductName)));
                }

                // check pid
                if (rc) {

                    String pid = this.getProperty(Instance.PID);
                    String otherPID = otherInstance.getProperty(Instance.PID);

                    // the pid can be null, then we need to compare by
                    // other data
                    if (pid != null) {
                        // This instance's PID decides. When it is set, the other must carry the
                        // same PID, and a null PID on the other side means not equal.
                        rc = pid.equals(otherPID);
                    } else {
                        // compare by the instance name when neither has a PID
                        rc = otherPID == null && this.getName().equals(otherInstance.getName());
                    }
                }
            }
        }
        return rc;
    }

    public void setServer(Server server) {
        m_server = server;
    }

    /**
     * @see com.sydalia.autodiscovery.topology.AbstractTopologyEntity#setProperty(java.lang.String,
     *      java.lang.String)
     */
    @Override
    public void setProperty(String name, String value) {
        // Setting INSTANCE_NAME also renames the entity, which equals falls back on when no PID is
        // present.
        if (name.equals(Instance.INSTANCE_NAME)) {
            // update the instance name
            setName(value);
        }
        super.setProperty(name, value);
    }

    /**
     * @return the m_instanceSockets
     */
    private Set<InstanceSocket> getInstanceSockets() {
        return m_instanceSockets;
    }

    /**
     * @param instanceSockets
     *            the m_instanceSockets to set
     */
    @SuppressWarnings("unused")
    private void setInstanceSockets(Set<InstanceSocket> instanceSockets) {
        m_instanceSockets = instanceSockets;
    }

    public void addInstanceSocket(ADSocket currSocket) {
        // The socket set is created lazily and stays null until the first socket is added.
        if (m_instanceSockets == null) {
            m_instanceSockets = new HashSet<InstanceSocket>();
        }
        // Each socket is wrapped with a back reference to this instance.
        m_instanceSockets.add(new InstanceSocket(this, currSocket));

    }

    /**
     * @return the i3FPInstanceServers
     */
    private Set<I3FPInstanceServer> getI3FPInstanceServers() {
        return i3FPInstanceServers;
    }

    /**
     * @param instanceServers
     *            the instanceServers to set
     */
    @SuppressWarnings("unused")
    private void setI3FPInstanceServers(Set<I3FPInstanceServer> instanceServers) {
        i3FPInstanceServers = instanceServers;
    }

}
