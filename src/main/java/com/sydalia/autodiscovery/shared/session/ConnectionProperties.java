/*
 * Holds the credentials, host identity and optional timeouts used to open a session. Equality and
 * hash code depend only on server id, host name, user, password and port. Two objects that differ
 * only in OS type, timeouts or the secure-session flag therefore compare equal. Port and timeouts
 * start at -1 for unset, and toString uses that to leave them out.
 */
package com.sydalia.autodiscovery.shared.session;

import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.shared.logger.Level;

/**
 * Keeps data regarding how to connect to a host
 */
public class ConnectionProperties implements Cloneable {
	
	private String m_user;
	
	private String m_password;
	
	private Integer m_serverId;
	
	private String m_hostName;
	
	private String m_hostOSType;
	
	/**
	 * -1 means no port is set; toString prints the port only when it is zero or more.
	 */
	private int m_hostPort = -1;

	/**
	 * -1 means unset; toString omits the value only when it is exactly -1, as for the other two
	 * timeouts.
	 */
	private long m_sessionTimeout = -1L;
	
	private long m_connectionTimeout = -1L;
	
	private long m_soTimeout = -1L;
	
	/**
	 * Set only through the six-argument constructor, and the five-argument one passes false; the
	 * class has no setter for it.
	 */
	private boolean m_enforceSecuredSession;
	
	public ConnectionProperties(Integer serverId, String hostname, String hostOSType, String username, String pwd, boolean enforceSecuredSession )
	{
	    m_serverId= serverId;
        m_hostName = hostname;
        m_user = username;
        m_hostOSType = hostOSType;
        m_password = pwd;
        m_enforceSecuredSession  = enforceSecuredSession;
	}
	
    public ConnectionProperties(Integer serverId, String hostname, String hostOSType, String username, String pwd )
	{
       this( serverId, hostname, hostOSType, username, pwd, false );
	}
	
	/**
	 * Object.clone copies every field into the new object. The class implements Cloneable, so the
	 * catch is not reached; if it were, the warning is logged and this same instance is returned.
	 */
	public Object clone() {
		try {
			ConnectionProperties cloned = (ConnectionProperties) super.clone();
			return cloned;
		} catch (CloneNotSupportedException e) {
			ADLogger.sharedlogger.log(Level.WARNING, "1005012", new Object[] { this }, e);
		}
		return this;
	}

	public String getHostOSType() {
		return m_hostOSType;
	}

	public void setHostOSType(String os) {
		m_hostOSType = os;
	}

	public String getUser() {
		return m_user;
	}

	public void setUser(String userName) {
		m_user = userName;
	}

	public String getPassword() {
		return m_password;
	}

	public void setPassword(String password) {
		m_password = password;
	}

	public String getHostName() {
		return m_hostName;
	}

	public void setHostName(String hostName) {
		m_hostName = hostName;
	}

    public long getSessionTimeout() {
        return m_sessionTimeout;
    }

    public void setSessionTimeout(long timeout) {
        m_sessionTimeout = timeout;
    }

    public long getConnectionTimeout() {
        return m_connectionTimeout;
    }

    public void setConnectionTimeout(long timeout) {
        m_connectionTimeout = timeout;
    }

    public int getHostPort() {
        return m_hostPort;
    }
    public void setHostPort(int port) {
        m_hostPort = port;
    }

    public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null || obj.getClass() != this.getClass()) {
			return false;
		}
		ConnectionProperties properties = (ConnectionProperties) obj;  
		
		// Each reference field matches when both sides hold the same reference, including both
		// null, or when equals holds; a null on this side never matches a non-null value.
		if (
				
				(
					(this.m_serverId == properties.m_serverId) ||
					(this.m_serverId != null && this.m_serverId.equals(properties.m_serverId))
				) &&
				(
					(this.m_hostName == properties.m_hostName) ||
					(this.m_hostName != null && this.m_hostName.equals(properties.m_hostName))
				) &&
				(
					(this.m_user == properties.m_user) ||
					(this.m_user != null && this.m_user.equals(properties.m_user))
				) &&
				(
					(this.m_password == properties.m_password) ||
					(this.m_password != null && this.m_password.equals(properties.m_password))
				) &&
				
				this.m_hostPort == properties.m_hostPort
				) return true;
		else return false;
		
	}
	/**
	 * Uses the same fields as equals, so equal objects hash alike. The four field hashes are
	 * summed, so swapping values between fields keeps the hash. With port -1 and all fields null
	 * the result is 31*(31*7-1) = 6696.
	 */
	public int hashCode() {
		int hash = 7;
		hash = 31 * hash + this.m_hostPort;
		hash = 31 * hash + ( null == this.m_serverId ? 0 : this.m_serverId.hashCode() )
	    	+
			( null == this.m_hostName ? 0 : this.m_hostName.hashCode() )	
			+
			( null == this.m_user ? 0 : this.m_user.hashCode() )	
			+
			( null == this.m_password ? 0 : this.m_password.hashCode() );	
		return hash; 
	}
	
    /**
     * The password and server id are never printed; the other fields appear only when set.
     */
    public String toString() {
        
        StringBuilder reply=new StringBuilder("\n  Connection Properties:");
        
        if (m_user != null)
           reply.append("||User:" + m_user);
        if (m_hostName != null)
           reply.append("||Host Name:" + m_hostName);
        if (m_hostOSType != null)
           reply.append("||Host OS Type:" + m_hostOSType);
        if (m_hostPort >=0)
           reply.append("||Host Port:" + m_hostPort );
        
        if (m_sessionTimeout != -1)
            reply.append("||Session Timeout:" + m_sessionTimeout );
        
        if (m_connectionTimeout != -1)
            reply.append("||Connection Timeout:" + m_connectionTimeout );
        
        if (m_soTimeout != -1)
            reply.append("||Socket Timeout:" + m_soTimeout );
        
        
        return reply.toString();
    }

    public long getSoTimeout() {
        return m_soTimeout;
    }
    
    public void setSoTimeout(long timeout) {
        m_soTimeout=timeout;
    }

    public boolean getEnforceSecuredSession(){
        return m_enforceSecuredSession;
    }

    public Integer getServerId() {
        return m_serverId;
    }
}
