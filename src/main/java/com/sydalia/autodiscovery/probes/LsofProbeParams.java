package com.sydalia.autodiscovery.probes;

import com.sydalia.autodiscovery.detectors.NetworkConnectionFilter;
import com.sydalia.autodiscovery.shared.util.StringUtils;

import java.util.Properties;

/**
 * Parameters of the "lsof" probe, which finds all opened connections in system.
 * Parameters:<br>
 * Accepts parameters as one string, with the following format(Each parameter on its own line):<br>
 * <b>MON</b> server-name manager-name probe-name probe-type
 * <b>CONNECTION_STATE_FILTER</b> (LISTEN|CLOSED|ESTABLISHED)
 * <b>PROTOCOL_FILTER</b> (tcp|udp)
 * <b>DELIMITER</b> <i> ,</i>
 * <b>LSOF_PATH</b> <i> ""</i>
 * LSOF_PATH - full location of the lsof command, could be empty if lsof assumed to be on detected 
 * entity and configured in PATH variable.
 * Example:
 * <pre>
 * 	MON 203.0.113.10 test-manager ALL_CONNECTION built_in
 * 	CONNECTION_STATE_FILTER CLOSED LISTEN
 * 	PROTOCOL_FILTER tcp udp
 * 	DELIMITER ,
 *	LSOF_PATH /usr/sbin/lsof
 * </pre> 
 */
public class LsofProbeParams implements ProbeParams {

	/**
	 * Constructor.
	 * String should like this:
	 * <pre>
	 * 	MON 203.0.113.10 test-manager ALL_CONNECTION built_in
	 * 	CONNECTION_STATE_FILTER CLOSED LISTEN
	 * 	PROTOCOL_FILTER tcp udp
	 * 	DELIMITER ,
	 *	LSOF_PATH /usr/sbin/lsof
	 * </pre>	 
	 * @param inputProperties - see class description for details
	 */
   public LsofProbeParams(String inputProperties) {

	   // server-name and LSOF_PATH are read from the properties built from the raw input.
	   Properties properties = StringUtils.getProperties(inputProperties);
	   m_targetHostName = properties.getProperty("server-name");
	   m_lsofPath = properties.getProperty("LSOF_PATH");

		// The mere presence of LSOF_PATH, even with an empty value, selects the existing lsof.
		// Only an absent key gives false.
		if (m_lsofPath == null) {
			m_useExistingLsof = false;
		} else {
			m_useExistingLsof = true;

		}
		// Connection-state and protocol filters are built from the same raw string.
		m_networkConnectionFilter =	new NetworkConnectionFilter(inputProperties);
   }

	/**
	 * Create string of all parameters, this string should be understandable
	 * to PROBE, so each parameter "on it own"
	 * Example:
	 * <pre>
	 * DELIMITER ,
	 * LSOF_PATH /usr/sbin/lsof
	 * </pre>	 
	 * @param useExistingLsof - should we use lsof that assumed to be on the system
	 * @param path - path to the lsof 
	 * @return the parameters string
	 */
   public static String getParametersAsString(boolean useExistingLsof, String path) 
   {
	   // LSofProbeParser splits on a literal ",", so changing DELIMITER alone would break parsing
	   // of the output.
	   String rc = "DELIMITER " + DELIMITER;  // Set the delimiter

		//If we use this lsof command, we need to add the path
		if (useExistingLsof) {
			// A null path is sent as empty, so the line reads "LSOF_PATH " rather than "LSOF_PATH
			// null".
			if(path == null){
				path = "";
			}
			rc += ("\nLSOF_PATH "+path);
		}

	   	return rc;
   }
   public String getTargetHostName() {
	   return m_targetHostName;
   }

	/**
	 * Returns the parameters as a probe section string
	 */
	@Override
	public String toString() {
		// With path /usr/sbin/lsof this gives: START_SECTION, MSG_CODE ad-lsof-probe, DELIMITER ,,
		// LSOF_PATH /usr/sbin/lsof, END_SECTION, one per line. Filters and host name are not sent.
		return	("START_SECTION\n" +
				"MSG_CODE ad-lsof-probe\n" + 
				getParametersAsString(m_useExistingLsof, m_lsofPath) + "\n" +
				"END_SECTION\n");
	}



	public NetworkConnectionFilter getNetworkConnectionFilter(){
		return m_networkConnectionFilter; 
	}

	public void addConnectionStateFilter(String connectionStateFilter){
		m_networkConnectionFilter.addConnectionStateFilter(connectionStateFilter);
	}
	
	public void addProtocolFilter(String protocolFilter){
		m_networkConnectionFilter.addProtocolFilter(protocolFilter);
	}
	
	@Override
	public boolean isEmpty(){
		// Depends only on the filter, not on the path or the host name.
		return m_networkConnectionFilter.isEmpty();
	}

	//Private members
   private String m_targetHostName = null;		// TargetHost name
   private String m_lsofPath = null;			// can override lsof location
   private boolean m_useExistingLsof = false;	// in case of non "built in" command.
   private NetworkConnectionFilter m_networkConnectionFilter = null;	//Holds connection state and Protocol filters
   
   //Private constants
   private static final String DELIMITER = ",";

}
