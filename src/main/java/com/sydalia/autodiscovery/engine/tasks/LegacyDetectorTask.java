package com.sydalia.autodiscovery.engine.tasks;

import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.client.LegacyDetectorParams;
import com.sydalia.autodiscovery.detectors.DetectorResponse;
import com.sydalia.autodiscovery.detectors.DetectorsFactory;
import com.sydalia.autodiscovery.detectors.LocalDetectorEntry;
import com.sydalia.autodiscovery.detectors.parsers.LocalDetectorResponseParser;
import com.sydalia.autodiscovery.detectors.processors.AbstractDetectorResponseProcessor;
import com.sydalia.autodiscovery.detectors.processors.DetectorResponseProcessor;
import com.sydalia.autodiscovery.engine.ADExecutorResult;
import com.sydalia.autodiscovery.engine.LegacyDetectorResult;
import com.sydalia.autodiscovery.manage.jmx.DetectorsExecutionsData;
import com.sydalia.autodiscovery.session.ADTransportSession;
import com.sydalia.autodiscovery.session.ADTransportSessionFactory;
import com.sydalia.autodiscovery.session.I3DetectorCommand;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.autodiscovery.shared.util.ReflectionUtils;
import com.sydalia.autodiscovery.shared.util.StringUtils;
import com.sydalia.autodiscovery.topology.Topology;
import com.sydalia.shared.logger.Level;

import java.io.IOException;
import java.util.Date;

/**
 * The task used by the execution engine to execute legacy detectors
 * This task will initialize a transport session to the host and run
 * the Legacy detector command routine on this session.
 */
public class LegacyDetectorTask extends ADTask {
	private String m_hostName;
	private I3DetectorCommand m_command;
	private long m_taskTimeout;
	private Integer m_hostId;
	/**
	 * Construct an ADTask representative for running local detector command on a target host
	 * @param hostId - the host id
	 * @param hostName - the hostName on which the local detector command is running
	 * @param command - an I3DetectorCommand compound parameter used to pass all the information required to run that command
	 *                  on a target host. Please see I3DetectorCommand for more details.
	 * @param taskTimeout - the timeout for running the command
	 */
	public LegacyDetectorTask(Integer hostId,String hostName,I3DetectorCommand command,long taskTimeout) {
		super();
		m_hostName = hostName;
		m_command = command;
		m_taskTimeout = taskTimeout;
		m_hostId = hostId;
	}
	/**
	 * run the local detector command on a target host. 
	 * @see com.sydalia.autodiscovery.engine.tasks.ADTask#run()
	 */
	public void run() {
		ADTransportSession session = null;
		ADExecutorResult rc = null;

		try {
			Date startTime = new Date();
			session = ADTransportSessionFactory.createADTransportSession(m_hostId,m_hostName);
			
			Topology topology = Topology.getInstance();
			String detectorTargetOSType =  topology.getServerOSType(m_hostName);
			String msgCode=m_command.getMsgCode();
			LocalDetectorEntry localDetectorEntry = DetectorsFactory.getDetectorsFactory().getLocalDetectorEntry(msgCode, detectorTargetOSType);
			
			ADLogger.focalLogger.log(Level.FINER,ADLogger.NO_RESOURCE,"going to run command : " + m_command + " on host: " + m_hostName,null);
			
			// The detector lookup above uses the original message code, so it must run before this
			// line replaces the code with the legacy one. The shared command is changed, so later
			// reads of getMsgCode, including the parameters built in parseLocalDetectorResult, see
			// the legacy code.
			if(localDetectorEntry!=null){
				m_command.setMsgCode(localDetectorEntry.getLegacyMessageCode());
			}
			String result = session.runCommandByMsgCode(m_command,m_taskTimeout);
			ADLogger.focalLogger.log(Level.FINER,ADLogger.NO_RESOURCE,"result of command : " + m_command + " on host: " + m_hostName + " is:" + result,null);
                        // When the command returns null, m_result is set to null and no execution
                        // timing is recorded for this run.
                        if (result != null) {
        			if(localDetectorEntry!=null){
        				/**
        				 * In case of local detector- the result read from the message code running locally on the host is processed by the local detector using the given parser
        				 */
        				rc = parseLocalDetectorResult(localDetectorEntry,result);
        			}else{
        				rc= new LegacyDetectorResult(result);	
        			}
                                Date endTime = new Date();
                                DetectorsExecutionsData.updateLegacyDetectorExecution(m_hostName, m_command, result, startTime, endTime);
                        }
			m_result = rc;
		} catch (Throwable e) {
			Object params[] = {m_hostName,m_command};
			
			ADLogger.focalLogger.log(Level.SEVERE,"1005175",params,e);
			if (e instanceof ADException){
				m_exception = e;	
			} else {
				m_exception = new ADException("1005175",params,12,e);
			}
		}finally {
			// The session is opened per task and closed here on every path; an exception from
			// close replaces any exception stored above.
			if (session != null) {
				try {
					session.close();
				} catch (Exception e) {
					m_exception = e;
				}
			}
		}
	}
/**
 * Internal function, Execute the local detector result after it was run on the host class with local parser and local resopnse processor 
 * @param localDetectorEntry - the local detector entry on the analyzer side
 * @param result - the result of running the local detector message code on the target host
 * @return ADExectutorResult - the parser specific local detector result aggregated in a detector response and processed by the local detector processor
 * @throws ADException
 */
	private ADExecutorResult parseLocalDetectorResult(LocalDetectorEntry localDetectorEntry,String result) throws ADException {

		// When the entry names no parser class, rc stays null and a configured processor receives
		// null.
		ADExecutorResult rc=null;
		String parserClassName = localDetectorEntry.getClassName();
		if(parserClassName!=null) {

			ADLogger.focalLogger.log(Level.FINER,ADLogger.NO_RESOURCE,"going to parse result : " + result + " for legacy command: " + m_command + " with parser class " + parserClassName,null);
			LegacyDetectorParams legacyParams = null;
			try {
				// The command's input stream is read fully into a string so the parser gets it
				// together with host, message code and the XML flag.
				String inputStream = StringUtils.readInputStreamToString(m_command.getInputStream());
				legacyParams = new LegacyDetectorParams(m_hostName,m_command.getMsgCode(),inputStream,m_command.getIsXmlInputStream());

			} catch (IOException e) {
				throw new ADException("1005223",null,12,e);
			}

			try {
				// The parser is created by class name on every call, so the named class must
				// implement LocalDetectorResponseParser.
				LocalDetectorResponseParser localParser = (LocalDetectorResponseParser)ReflectionUtils.createObject(parserClassName);
				rc = localParser.parseLocalDetectorResponse(legacyParams,result);
				ADLogger.focalLogger.log(Level.FINER,ADLogger.NO_RESOURCE,"The result after parsing :" + rc + " for legacy command: " + m_command,null);
			}
			catch (Exception e) {
				throw new ADException("1005224",new Object[] {parserClassName,m_command.getMsgCode(),m_hostName},12,e);
			}
		}

		// The processor runs after the parser and its output replaces the parsed result.
		String detectorResponseProcessorClass = localDetectorEntry.getDetectorResponseProcessorName();
		if(detectorResponseProcessorClass!=null){
			DetectorResponseProcessor detectorProcessor = null;
			try {
				detectorProcessor = AbstractDetectorResponseProcessor.createDetectorProcessorObject(detectorResponseProcessorClass);
			} catch(java.lang.NullPointerException e) {
				Object params[] = {detectorResponseProcessorClass,localDetectorEntry.getMessageCode(),m_hostName};
				ADLogger.focalLogger.log(Level.SEVERE,"1005151", params, e);
				throw new ADException("1005151", params,12,e);
			}
			try {
				// The parsed result must be a DetectorResponse when a processor is configured;
				// otherwise the cast fails and is reported as 1005154.
				rc = detectorProcessor.processDetectorResponse((DetectorResponse) rc);
			} catch (Throwable e) {

				Object params[] = {detectorResponseProcessorClass,localDetectorEntry.getMessageCode(),m_hostName};
				throw new ADException("1005154", params,12,e);
			}
		}
		return rc;
	}
	
	/**
	 * @see com.sydalia.autodiscovery.engine.tasks.ADTask#toString()
	 */
	public String toString() {
		return "LegacyDetectorTask: running on host: " + m_hostName + " " + m_command;
	}
}
