/*
 * Holds one server's host name, OS type, user, password and connection status. Equality compares
 * the four strings and ignores the status. Hashing and ordering use the host name alone, so equal
 * objects always hash alike.
 */
package com.sydalia.autodiscovery.engine;

import com.sydalia.autodiscovery.shared.session.ConnectionProperties;

import java.io.Serializable;

public class ServerSettings implements Serializable, Comparable<ServerSettings>, Cloneable {
	
	private static final long serialVersionUID = -4626550202729683382L;
	
	
	private String m_hostName;
	private String m_osType;
	private String m_user;
	private String m_password;
	private int m_connectionStatus;
	
	public ServerSettings(String hostName, String osType, String user, String password, int Status) {
		m_hostName = hostName;
		m_osType = osType;
		m_user = user;
		m_password = password;
		m_connectionStatus = Status;
	}
	
	public ServerSettings(String hostName, String osType, String user, String password){ 
		// The status starts at 2, a value that neither setConnectionStatus(boolean) branch
		// produces.
		this(hostName,osType,user,password,2);
	}
		 
	
     public String getHostName() {
	    return m_hostName;
    }

     public String getOsType() {
	    return m_osType;
    }

     public String getPassword() {
	    return m_password;
    }

     public String getUser() {
	    return m_user;
    }


     public int getConnectionStatus() {
    	 return m_connectionStatus;
     }
     
     public ConnectionProperties getConnectionProperties() {
    	 // A new ConnectionProperties is built on each call from the current field values, with
    	 // null as its first argument.
    	 return new ConnectionProperties(null, m_hostName, m_osType, m_user, m_password);
     }

     public void setHostName(String hostName) {
	    m_hostName = hostName;
    }

     public void setOsType(String osType) {
	     m_osType = osType;
    }

     public void setPassword(String password) {
	     m_password = password;
     }

     public void setConnectionStatus(int status) {
    	 m_connectionStatus = status;
     }

     public void setUser(String user) {
	    m_user = user;
    }

     @Override
	public String toString() {
		// The password and connection status are left out.
		return "Server name:" + m_hostName + "\n" +
			   "Server OS type:" + m_osType + "\n" +
			   "User:" + m_user;
	}
     

	public void setConnectionStatus(boolean success) {
		// Maps true to 0 and false to 1.
		if (success)
			setConnectionStatus(0);
		else
			setConnectionStatus(1);
	}
	
	@Override
	public boolean equals(Object obj) 
	{
		boolean rc = false;
		
		if (obj instanceof ServerSettings)
		{
			ServerSettings newServer = (ServerSettings)obj;
			
			//attributes based compare (won't work in case they will be changed by setters...)
			rc = m_hostName.equals(newServer.getHostName());
			
			if (rc)
				rc = m_osType == null ? newServer.getOsType() == null : m_osType.equals(newServer.getOsType());
			
			if (rc)
				rc = m_user == null ? newServer.getUser() == null : m_user.equals(newServer.getUser());
			
			if (rc)
				rc = m_password == null ? newServer.getPassword() == null : m_password.equals(newServer.getPassword());
		}
		
		return rc;
	}
	
	@Override
	public int hashCode() {
		// Consistent with equals, since equal objects share the same host name.
		return m_hostName.hashCode();
	}

	@Override
	public int compareTo(ServerSettings o) {
		// Orders by natural String order of host names, so "alpha" sorts before "beta".
		return m_hostName.compareTo(o.getHostName());
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Object.clone copies the fields. They are Strings and an int, so setters on the copy
		// never affect the original.
		return super.clone();
	}
	

}
