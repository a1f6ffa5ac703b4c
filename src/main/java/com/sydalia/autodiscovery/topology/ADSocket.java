package com.sydalia.autodiscovery.topology;

import java.util.Set;

public class ADSocket extends AbstractTopologyBasicEntity implements Cloneable
{

	private static final long serialVersionUID = 9204705772555594577L;

	/**
	 * Marker for an unknown process; toString leaves out pid and ppid while they hold it.
	 */
	public static final long UNKNOWN_PROCESS_ID = -1;
	
	

	
	/**
	 * Starts at the unknown marker, so the no-argument constructor also leaves both process ids
	 * unknown.
	 */
	private Long m_pid = new Long(-1);
	private Long m_ppid = new Long(-1);
	/**
	 * When set, this takes precedence over m_detectionServerName in name resolution and in
	 * getDetectionServerName.
	 */
	private Server m_detectionServer;
	private String m_detectionServerName;
	
	private String m_ip;
	private Long m_port;
	private String m_userName;
	private String m_processName;
	private Boolean m_isServerSocket;
	/**
	 * A null or loopback value counts as unresolved, and manipulateServerName recomputes it on
	 * each call.
	 */
	private String m_serverName;
	private Boolean m_isLocalSocket;
	private ADSocket m_twinSocket;

	private Set<NetworkConnection> m_connectionsAsLocal;
	private Set<NetworkConnection> m_connectionsAsRemote;
	private Set<InstanceSocket> m_instanceSockets;

	
	
	public ADSocket(final String detectionServerName, String ip, long port, boolean isServerSocket, boolean isLocalSocket, DiscoveryStatus discoveryStatus)
	{
		// Process ids become UNKNOWN_PROCESS_ID, and the user and process names stay null.
		this(detectionServerName, ip, port, isServerSocket, isLocalSocket, UNKNOWN_PROCESS_ID, UNKNOWN_PROCESS_ID, null, null, discoveryStatus);
	}
	
	public ADSocket(final String detectionServerName, String ipArg, long portArg, boolean isServerSocket, boolean isLocalSocket, long pid, long ppidArg, String userNameArg, String processNameArg, DiscoveryStatus discoveryStatus)
	{
		super(discoveryStatus);
		m_ip = ipArg;
		m_port = portArg;
		m_isServerSocket = isServerSocket;
		
		m_pid = pid;
		m_ppid = ppidArg;
		
		m_userName = userNameArg;
		m_processName = processNameArg;
 		m_isLocalSocket = isLocalSocket;
 		this.m_detectionServerName = detectionServerName;
 		// m_detectionServer is always null at this point, so a loopback or local socket resolves
 		// to the detection name, or to the IP when that name is null.
 		manipulateServerName();
	}
	
	private void manipulateServerName() 
	{
		if (m_serverName == null || m_serverName.equals("127.0.0.1"))
		{
			if (m_isLocalSocket || "127.0.0.1".equals(m_ip))
			{
				if (m_detectionServer != null)
				{
					m_serverName = m_detectionServer.getMainServerName();
				}
				else if (m_detectionServerName != null)
				{
					m_serverName = m_detectionServerName; 
				}
				else
				{
					m_serverName = m_ip;
				}
			}
			else
			{
				m_serverName = m_ip;
			}
		}
	}
	
	public ADSocket() 
	{
	}


	public Type getType() 
	{
		return Type.SOCKET;
	}


	public String getIp() 
	{
		return m_ip;
	}

	public void setIp(String ip) 
	{
		m_ip = ip;
	}


	public Long getPort()
	{
		return m_port;
	}


	private void setPort(Long port)
	{
		m_port = port;
	}


	public Long getPid() 
	{
		return m_pid;
	}


	private void setPid(Long pid) 
	{
		m_pid = pid;
	}


	public Long getPpid() 
	{
		return m_ppid;
	}


	private void setPpid(Long ppid)
	{
		m_ppid = ppid;
	}


	@Override
	public String getServerName() 
	{
		// Re-resolving here lets a detection server attached after construction replace a name
		// that is still loopback.
		manipulateServerName();
		return m_serverName;
	}
	
	/**
	 * Uses the same precedence as manipulateServerName but returns "" instead of null, so callers
	 * can compare or concatenate it directly.
	 */
	public String getDetectionServerName()
	{
		String rc;
		if (m_detectionServer != null)
		{
			rc = m_detectionServer.getMainServerName();
		}
		else if (m_detectionServerName != null)
		{
			rc = m_detectionServerName;
		}
		else
		{
			rc = "";
		}
		return rc;
	}


	public Boolean getIsServerSocket() 
	{
		return m_isServerSocket;
	}


	private void setIsServerSocket(Boolean isServerSckt)
	{
		m_isServerSocket = isServerSckt;
	}
	
	public int hashCode()
	{
		String socketKey;
		//only a missing or loopback IP is qualified by the detection server name
		if (m_ip != null && !m_ip.equals("127.0.0.1"))
		{
			socketKey = "";
		}
		else
		{
			socketKey = getDetectionServerName();
		}
		socketKey += "_" + (m_ip == null? "" : m_ip);
		socketKey += "_" + m_port + "_" + m_isLocalSocket;
		
		int rc = socketKey.hashCode();
		
		return rc;
	}

	public Object clone()
	{
		try
		{
			return super.clone();
		}
		catch (CloneNotSupportedException cnsx)
		{
			// Rethrows as an unchecked exception so that clone can keep the plain Object return
			// type with no throws clause.
			throw new RuntimeException("Clone not supported", cnsx);
		}
	}
	
	public String toString()
	{
		StringBuilder sb = new StringBuilder("ADSocket: detection server name:");
		sb.append(getDetectionServerName());
		sb.append(" isServerSocket:").append(m_isServerSocket);
		sb.append(" Port:").append(m_port);
		// m_pid is unboxed here, so this is a numeric comparison with -1.
		if (m_pid != UNKNOWN_PROCESS_ID)
		{
			sb.append(" Pid:").append(m_pid);
		}
		if (m_ppid != UNKNOWN_PROCESS_ID)
		{
			sb.append(" PPid:").append(m_ppid);
		}
		if (m_ip != null)
		{
			sb.append(" IP:").append(m_ip);
		}
		if (m_userName != null)
		{
			sb.append(" User name:").append(m_userName);
		}
		if (m_processName != null)
		{
			sb.append(" Process name:").append(m_processName);
		}
		
		return sb.toString();
	}

	public String getProcessName() 
	{
		return m_processName;
	}

	private void setProcessName(String processName) 
	{
		m_processName = processName;
	}

	private void setUserName(String userName) 
	{
		m_userName = userName;
	}

	public String getUserName() 
	{
		return m_userName;
	}
	
	public boolean equals(Object obj)
	{
		if (obj == this)
		{
			return true;
		}
		
		boolean equalsResult;
		if (obj instanceof ADSocket)
		{
			ADSocket socket2 = (ADSocket)obj;
			String ip2 = socket2.getIp();
			
			// Two sockets match on IP, port and local flag. When both IPs are null, the detection
			// server name is compared with the other socket's resolved server name instead.
			equalsResult = 
					((m_ip == null && ip2 == null && getDetectionServerName().equals(socket2.getServerName())) ||
					            (m_ip != null && ip2 != null && m_ip.equals(ip2)))
							&&
							m_port.equals(socket2.getPort()) && m_isLocalSocket.equals(socket2.getIsLocalSocket());
			if (equalsResult && m_ip != null && m_ip.equals("127.0.0.1")) 
			{
				//if the ip is 127.0.0.1, the comparison must be done per detection server name, 
				//so the localhost will be translated to the correct server name. 
				equalsResult = equalsResult && getDetectionServerName().equals(socket2.getDetectionServerName());
			}
		}
		else
		{
			equalsResult = false;
		}
		
		return equalsResult;
	}
	
	public static String createSocketDescription(ADSocket socket)
	{
		StringBuilder sb = new StringBuilder(socket.getServerName());
		sb.append(":");
		sb.append(socket.getPort());

		return sb.toString();
	}
	
	private Server getDetectionServer() 
	{
		return m_detectionServer;
	}

	/**
	 * Name resolution does not change at once; it happens on the next getServerName call, and only
	 * if the name is still null or loopback.
	 */
	public void setDetectionServer(Server detectionServer) 
	{
		m_detectionServer = detectionServer;
	}

	public Boolean getIsLocalSocket() 
	{
		return m_isLocalSocket;
	}

	private void setIsLocalSocket(Boolean isLocalSocket) 
	{
		this.m_isLocalSocket = isLocalSocket;
	}

	public ADSocket getTwinSocket() 
	{
		return m_twinSocket;
	}

	public void setTwinSocket(ADSocket twinSocket) 
	{
		m_twinSocket = twinSocket;
	}

	private Set<NetworkConnection> getConnectionsAsLocal() 
	{
		return m_connectionsAsLocal;
	}

	private void setConnectionsAsLocal(Set<NetworkConnection> connectionsAsLocal) 
	{
		m_connectionsAsLocal = connectionsAsLocal;
	}

	private Set<NetworkConnection> getConnectionsAsRemote() 
	{
		return m_connectionsAsRemote;
	}

	private void setConnectionsAsRemote(Set<NetworkConnection> connectionsAsRemote) 
	{
		m_connectionsAsRemote = connectionsAsRemote;
	}

	private Set<InstanceSocket> getInstanceSockets() 
	{
		return m_instanceSockets;
	}

	private void setInstanceSockets(Set<InstanceSocket> instanceSockets) 
	{
		m_instanceSockets = instanceSockets;
	}

	private void setServerName(String serverName) 
	{
		m_serverName = serverName;
	}
	
	
}
