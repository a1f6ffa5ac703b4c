package com.sydalia.autodiscovery.probes;

import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.session.ADTransportSession;
import com.sydalia.autodiscovery.session.ADTransportSessionFactory;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.shared.logger.Level;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Runs probes on one target host over an ADTransportSession and parses their output. A probe is a
 * message code run on the host with the probe parameters as its input. A ProbesManager built
 * from a host name opens its own session and close gives it back; one built on a given session
 * leaves that session to its owner.
 */
public class ProbesManager {
	public static final String SERVER_NAMES_MSG_CODE = "ad-server-names-probe";
	public static final String SERVER_IPS_MSG_CODE = "ad-server-ips-probe";
	public static final String LSOF_MSG_CODE = "ad-lsof-probe";

	/**
	 * A probe output line starting with this word names the OS type of the host.
	 */
	private static final String OS_TYPE = "OS_TYPE";

	private ADTransportSession m_session;
	private boolean m_ownsSession;
	private String m_targetOSType = null;
	/** message code -> milliseconds spent running it, summed over the runs */
	private Map<String, String> m_executionTimes = new LinkedHashMap<String, String>();

	public ProbesManager(ADTransportSession session) {
		m_session = session;
		m_ownsSession = false;
	}

	/**
	 * Opens a session to the host (through the session pool).
	 */
	public ProbesManager(Integer serverId, String serverName) throws ADException {
		m_session = ADTransportSessionFactory.createADTransportSession(serverId, serverName);
		m_ownsSession = true;
	}

	public String getTargetHostName() {
		return m_session.getHostName();
	}

	/**
	 * The OS type named by the last probe output that had an OS_TYPE line, else the session's.
	 */
	public String getTargetOSType() {
		if (m_targetOSType != null) {
			return m_targetOSType;
		}
		return m_session.getHostOSType();
	}

	/**
	 * @return message code -> the time spent running that probe, in milliseconds
	 */
	public Map<String, String> getTotalExecutionTime() {
		return m_executionTimes;
	}

	/**
	 * Gives back the session this manager opened.
	 */
	public void close() throws ADException {
		if (m_ownsSession && m_session != null) {
			m_session.close();
		}
	}

	/**
	 * Runs the message code with the given input.
	 * @param timeout in milliseconds; 0 or less means the session's default timeout
	 * @return the probe's raw output
	 */
	public String getProbeOutputStr(String msgCode, String probeParams, long timeout) throws ADException {
		long startTime = System.currentTimeMillis();
		String output;
		try {
			if (timeout > 0) {
				output = m_session.runCommandByMsgCode(msgCode, probeParams, timeout);
			}
			else {
				output = m_session.runCommandByMsgCode(msgCode, probeParams);
			}
		}
		finally {
			long time = System.currentTimeMillis() - startTime;
			String previous = m_executionTimes.get(msgCode);
			if (previous != null) {
				time += Long.parseLong(previous);
			}
			m_executionTimes.put(msgCode, String.valueOf(time));
		}
		readOSType(output);
		ADLogger.focalLogger.log(Level.FINEST, ADLogger.NO_RESOURCE, "Probe " + msgCode + " on host " + getTargetHostName()
			+ " returned: " + output, null);
		return output;
	}

	private void readOSType(String output) {
		if (output == null) {
			return;
		}
		int index = output.startsWith(OS_TYPE) ? 0 : output.indexOf("\n" + OS_TYPE);
		if (index >= 0) {
			int start = output.indexOf(OS_TYPE, index) + OS_TYPE.length();
			int end = output.indexOf('\n', start);
			String osType = (end < 0 ? output.substring(start) : output.substring(start, end)).trim();
			if (osType.length() > 0) {
				m_targetOSType = osType;
			}
		}
	}

	private ProbeResult runProbe(String msgCode, ProbeParams params, ProbeParser parser) throws ADException {
		String output = getProbeOutputStr(msgCode, params.toString(), 0);
		return parser.parseProbeOutput(params, output == null ? "" : output);
	}

	public ProcessesProbeResult getProcessesProbeResult(ProcessesProbeParams params) throws ADException {
		return getProcessesProbeResult(params, ProcessesProbeParams.MSG_CODE);
	}

	/**
	 * Runs the processes probe under the given message code.
	 */
	public ProcessesProbeResult getProcessesProbeResult(ProcessesProbeParams params, String msgCode) throws ADException {
		return (ProcessesProbeResult) runProbe(msgCode, params, new ProcessesProbeParser());
	}

	public RegistryProbeResult getRegistryProbeResult(RegistryProbeParams params) throws ADException {
		return (RegistryProbeResult) runProbe(RegistryProbeParams.MSG_CODE, params, new RegistryProbeParser());
	}

	public ServicesProbeResult getServicesProbeResult(ServicesProbeParams params) throws ADException {
		return (ServicesProbeResult) runProbe(ServicesProbeParams.MSG_CODE, params, new ServicesProbeParser());
	}

	public FilesProbeResult getFilesProbeResult(FilesProbeParams params) throws ADException {
		return (FilesProbeResult) runProbe(FilesProbeParams.MSG_CODE, params, new FilesProbeParser());
	}

	/**
	 * Connections of the host read with netstat. The sockets are tagged with the target host.
	 */
	public ConnectionProbeResult getNetworkConnectionsProbeResult(NetstatProbeParams params) throws ADException {
		if (params.getTargetHostName() == null) {
			params.setTargetHostName(getTargetHostName());
		}
		return (ConnectionProbeResult) runProbe(NetstatProbeParams.MSG_CODE, params, new NetstatProbeParser());
	}

	/**
	 * Connections of the host with their processes, read with lsof.
	 */
	public ConnectionProbeResult getInstanceConnectionsProbeResult(LsofProbeParams params) throws ADException {
		return (ConnectionProbeResult) runProbe(LSOF_MSG_CODE, params, new LSofProbeParser());
	}

	/**
	 * Resolves IPs to server names on the host.
	 */
	public ServerNamesProbeResult getServerNamesForIPsProbeResult(ServerNamesProbeParams params) throws ADException {
		return (ServerNamesProbeResult) runProbe(SERVER_NAMES_MSG_CODE, params, new ServerNamesProbeParser());
	}

	/**
	 * Resolves server names to IPs on the host.
	 * @param serverNames one server name a line
	 * @return server name -> IP
	 */
	public Map<String, String> getIPsForServerNamesProbeResult(String serverNames) throws ADException {
		String output = getProbeOutputStr(SERVER_IPS_MSG_CODE, serverNames, 0);
		ServerNamesProbeResult result = (ServerNamesProbeResult) new ServerNamesProbeParser().parseProbeOutput(null, output);
		return result.getIPServerNameServers();
	}
}
