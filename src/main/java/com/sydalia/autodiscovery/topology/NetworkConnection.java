/*
 * Models a link between a local and a remote ADSocket, with a direction, a protocol string, and a
 * discovery status passed to the base class. Equality and the hash both depend on the direction
 * and the two sockets, and the protocol is left out of both. The hash is taken from the text that
 * toString builds, so anything toString needs, such as a direction, must be set before the object
 * goes into a hash-based collection. The server name always comes from the local socket.
 */
package com.sydalia.autodiscovery.topology;

import java.io.Serializable;

/**
 * Class for the connection which is between two sockets
 */
public class NetworkConnection extends AbstractTopologyBasicEntity implements
        Serializable, Connection {
    private static final long serialVersionUID = -9079600427176080653L;

    /**
     * Candidate values for the protocol field; the constructor and setter accept any string, so
     * these are not enforced.
     */
    public static final String UDP = "UDP";
    public static final String TCP = "TCP";

    // members
    private ADSocket m_localEntity;
    private ADSocket m_remoteEntity;
    private ConnectionDirection m_direction;
    private String m_protocol;

    /**
     * Leaves every field null, including the direction that toString and hashCode dereference.
     */
    private NetworkConnection() {
    }

    public NetworkConnection(ADSocket localSocket, ADSocket remoteSocket,
            ConnectionDirection direction, String protocol,
            DiscoveryStatus status) {
        super(status);

        m_localEntity = localSocket;
        m_remoteEntity = remoteSocket;
        m_direction = direction;
        m_protocol = protocol;
    }

    public String getConnectionProtocol() {
        return m_protocol;
    }

    public void setConnectionProtocol(String connectionProtocol) {
        this.m_protocol = connectionProtocol;
    }

    /**
     * @see com.sydalia.autodiscovery.topology.Connection#setDirection(com.sydalia.autodiscovery.topology.Connection.ConnectionDirection)
     */
    public void setDirection(ConnectionDirection direction) {
        m_direction = direction;

    }

    /**
     * @see com.sydalia.autodiscovery.topology.Connection#getDirection()
     */
    public ConnectionDirection getDirection() {
        return m_direction;
    }

    /**
     * @see com.sydalia.autodiscovery.topology.Connection#getLocalEntity()
     */
    public TopologyBasicEntity getLocalEntity() {
        return m_localEntity;
    }

    /**
     * @see com.sydalia.autodiscovery.topology.Connection#getRemoteEntity()
     */
    public TopologyBasicEntity getRemoteEntity() {
        return m_remoteEntity;
    }

    /**
     * @see com.sydalia.autodiscovery.topology.Connection#setLocalEntity(com.sydalia.autodiscovery.topology.TopologyBasicEntity)
     */
    public void setLocalEntity(TopologyBasicEntity localEntity) {
        // The Connection interface accepts any TopologyBasicEntity, but this class only holds
        // sockets. Passing another entity type throws ClassCastException here.
        m_localEntity = (ADSocket) localEntity;

    }

    /**
     * @see com.sydalia.autodiscovery.topology.Connection#setRemoteEntity(com.sydalia.autodiscovery.topology.TopologyBasicEntity)
     */
    public void setRemoteEntity(TopologyBasicEntity remoteEntity) {
        m_remoteEntity = (ADSocket) remoteEntity;

    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#clone()
     */
    @Override
    public Object clone() {
        Object result = null;

        try {
            // CloneNotSupportedException is rethrown as an unchecked exception, so callers of
            // clone need no checked handling.
            result = super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException("Clone not supported", e);
        }

        return result;
    }

    @Override
    public int hashCode() {
        // The hash comes from the rendered form, for example "a<==b" for an incoming link. It
        // therefore covers the same socket and direction data as equals.
        return this.toString().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Uses an exact class match rather than instanceof, so an instance of a subclass is never
        // equal to a plain NetworkConnection.
        if (getClass() != obj.getClass())
            return false;
        NetworkConnection other = (NetworkConnection) obj;
        // Each field is compared null-safely: two nulls count as equal, and a null against a
        // non-null value does not.
        if (m_direction == null) {
            if (other.m_direction != null)
                return false;
        } else if (!m_direction.equals(other.m_direction))
            return false;
        if (m_localEntity == null) {
            if (other.m_localEntity != null)
                return false;
        } else if (!m_localEntity.equals(other.m_localEntity))
            return false;
        if (m_remoteEntity == null) {
            if (other.m_remoteEntity != null)
                return false;
        } else if (!m_remoteEntity.equals(other.m_remoteEntity))
            return false;
        return true;
    }

    /**
     * to string
     */
    public String toString() {
        // local1 <== remote2
        // local2 ==> remote1

        StringBuffer strBuff = new StringBuffer();
        if (m_localEntity != null) {
            strBuff.append(m_localEntity.toString());
        }
        // Any direction other than INCOMING, including an outgoing one, is rendered as "==>".
        if (m_direction.equals(ConnectionDirection.INCOMING)) {
            strBuff.append("<==");
        } else {
            strBuff.append("==>");
        }
        if (m_remoteEntity != null) {
            strBuff.append(m_remoteEntity.toString());
        }
        return strBuff.toString();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.sydalia.autodiscovery.topology.TopologyEntity#getType()
     */
    public Type getType() {
        return Type.CONNECTION;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.sydalia.autodiscovery.topology.AbstractTopologyBasicEntity#getServerName
     * ()
     */
    @Override
    public String getServerName() {
        // Delegates to the local socket, so a local socket must be set before this is called.
        return m_localEntity.getServerName();
    }
}
