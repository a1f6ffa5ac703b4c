package com.sydalia.autodiscovery.detectors;

import com.sydalia.autodiscovery.shared.util.StringUtils;
import com.sydalia.shared.util.string.EnhancedString;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * helper class for applying filters to IP connections. The filter is defined by an input properties string
 */
public class NetworkConnectionFilter {
	public final static String LIST_PROPERTIES_DELIMITER = ",";
	public final static String END_IP_RANGE = "END_IP_RANGE";
	public final static String START_IP_RANGE = "START_IP_RANGE";
	public final static String PROTOCOLS = "PROTOCOLS";
	public final static String CONNECTION_STATES = "CONNECTION_STATES";
	private ArrayList<String> m_connectionStates;
	private ArrayList<String> m_protocols;
	private String m_startIPRange;
	private String m_endIPRange;
	public static final String DELIMITER = ",";

	/**
	 * A key missing from the properties leaves its field null, meaning that criterion is unset.
	 * List values are split on commas without trimming, so "tcp, udp" yields " udp" with a leading
	 * space.
	 */
	public NetworkConnectionFilter(String inputProperties) {
		Properties detectorProperties = StringUtils.getProperties(inputProperties);

		m_startIPRange = detectorProperties.getProperty(START_IP_RANGE);
		m_endIPRange = detectorProperties.getProperty(END_IP_RANGE);

		String protocols = detectorProperties.getProperty(PROTOCOLS);
		if (protocols != null) {
			String[] protocolArray = protocols.split(LIST_PROPERTIES_DELIMITER);
			List<String> protocolList = Arrays.asList(protocolArray);
			m_protocols = new ArrayList<String>();
			m_protocols.addAll(protocolList);
		}
		String connectionStates = detectorProperties.getProperty(CONNECTION_STATES);
		if (connectionStates != null) {
			String[] connectionStatesArray = connectionStates.split(LIST_PROPERTIES_DELIMITER);
			List<String> stateslist = Arrays.asList(connectionStatesArray);
			m_connectionStates = new ArrayList<String>();
			m_connectionStates.addAll(stateslist);
		}
	}

	/**
	 * The list is created on demand, so a filter built without CONNECTION_STATES can still gain
	 * states. Duplicates are kept.
	 */
	public void addConnectionStateFilter(String connectionStateFilter) {
		if (m_connectionStates == null) {
			m_connectionStates = new ArrayList<String>();
		}
		m_connectionStates.add(connectionStateFilter);
	}

	public void addProtocolFilter(String protocolFilter) {
		if (m_protocols == null) {
			m_protocols = new ArrayList<String>();
		}
		m_protocols.add(protocolFilter);
	}
	/**
	 * set ip range filter
	 * @param startIPRange start of the IP range
	 * @param endIPRange end of the IP range
	 */
	public void setIPRangeFilter(String startIPRange, String endIPRange){
		// Replaces any range read from the properties string.
		m_startIPRange=startIPRange;
		m_endIPRange=endIPRange;
	}
	public ArrayList<String> getConnectionStates() {
		return m_connectionStates;
	}

	public ArrayList<String> getProtocols() {
		return m_protocols;
	}
	public String getEndIPRange() {
		return m_endIPRange;
	}

	public String getStartIPRange() {
		return m_startIPRange;
	}
	public boolean isEmpty(){
		return false;
		
	}
	/**
	 * Builds the properties string describing the given filter values, one property per line.
	 * 
	 * @param connectionStates connection states to include, or null
	 * @param protocols protocols to include, or null
	 * @param startIPRange start of the IP range, or null
	 * @param endIPRange end of the IP range, or null
	 * @return the filter as a properties string
	 */
	public static String getParametersAsString(String[] connectionStates, String[] protocols, String startIPRange, String endIPRange)
    {
        // Builds one "KEY value" line per criterion that is set. Example: states
        // {"LISTEN","ESTABLISHED"}, protocols {"TCP"}, range "s" to "e" give "CONNECTION_STATES
        // LISTEN,ESTABLISHED\nPROTOCOLS tcp\nSTART_IP_RANGE s\nEND_IP_RANGE e\n".
        StringBuilder rc = new StringBuilder("");
        if (connectionStates != null)
        {
            rc.append(NetworkConnectionFilter.CONNECTION_STATES+" ");
            int i = 0;
            // The loop stops one element short so the last value gets no trailing delimiter. Each
            // array passed in must hold at least one element.
            for (i = 0; i < connectionStates.length - 1; i++)
            {
                rc.append(connectionStates[i]);
                rc.append(DELIMITER);
            }
            rc.append(connectionStates[i]);
            rc.append("\n");
        }

        if (protocols != null)
        {
        	rc.append(NetworkConnectionFilter.PROTOCOLS+" ");
            int i = 0;
            for (i = 0; i < protocols.length - 1; i++)
            {
                // Protocols are lower-cased on output; connection states keep their case.
                rc.append(EnhancedString.lower(protocols[i]));
                rc.append(DELIMITER);
            }
            //add the last protocol after the delimiter
            rc.append(EnhancedString.lower(protocols[i]));
            rc.append("\n");
        }

        // The range is written only when both ends are set; a single end is dropped.
        if (startIPRange != null && endIPRange != null)
        {
            rc.append(NetworkConnectionFilter.START_IP_RANGE+" " + startIPRange);
            rc.append("\n");
            rc.append(NetworkConnectionFilter.END_IP_RANGE+" " + endIPRange);
            rc.append("\n");
        }

        return rc.toString();
    }

	public String toString(){
		String[] connectionStates=null;
		String[] protocols=null;
		
		if(m_connectionStates!=null){
			connectionStates=new String[m_connectionStates.size()];
			 connectionStates= m_connectionStates.toArray(connectionStates);
		}
		if(m_protocols!=null){
			protocols=new String[m_protocols.size()];
			 protocols= m_protocols.toArray(protocols);
		}
		return getParametersAsString(connectionStates, protocols,m_startIPRange,m_endIPRange);
	}

}
