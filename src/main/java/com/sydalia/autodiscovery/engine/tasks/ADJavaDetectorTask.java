/*
 * Runs one Java detector for a single host, choosing it by the command's message code and by the
 * host's OS type as recorded in the Topology, and feeds it the command's input stream read as
 * text. The detector's response goes into m_result and the run is recorded in
 * DetectorsExecutionsData. An Exception is kept in m_exception so the base class's getResult
 * rethrows it, while any other Throwable is only logged and recorded. The detector is closed in
 * finally whether detection succeeded or not.
 */
package com.sydalia.autodiscovery.engine.tasks;

import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.detectors.Detector;
import com.sydalia.autodiscovery.detectors.DetectorResponse;
import com.sydalia.autodiscovery.detectors.DetectorsFactory;
import com.sydalia.autodiscovery.manage.jmx.DetectorsExecutionsData;
import com.sydalia.autodiscovery.session.I3DetectorCommand;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.autodiscovery.shared.util.StringUtils;
import com.sydalia.autodiscovery.topology.Topology;
import com.sydalia.shared.logger.Level;

/** Task that runs the Java detector matching an I3DetectorCommand
 * against a specific host.
 *  */
public class ADJavaDetectorTask extends ADTask
{
    private Integer m_serverId;
    private String m_targetHostName;
    private I3DetectorCommand m_command;

   
    public ADJavaDetectorTask(Integer serverId, String hostName, I3DetectorCommand command)
    {
        m_targetHostName = hostName;
        m_serverId = serverId;
        m_command = command;
    }

    public void run()
    {
        Detector detector = null;
        DetectorResponse result = null;
        try
        {

            Topology topology = Topology.getInstance();
            String osType = topology.getServerOSType(m_serverId, m_targetHostName);
            // Without an OS type the factory cannot pick a detector, so an unknown host fails here
            // with an ADException that the Exception handler below logs and stores.
            if(osType == null)
                throw new ADException("1005113", new Object[] {m_targetHostName},1, null);
            detector = DetectorsFactory.getDetectorsFactory().getJavaDetector(m_command.getMsgCode(), osType);
            
            ADLogger.focalLogger.fine("Initialized java detector for " + m_command);
            
            String input = StringUtils.readInputStreamToString(m_command.getInputStream());
            result =  detector.detect(m_serverId,m_targetHostName,input);
            
            // The elapsed time is measured from the start time carried by the response, not from
            // when run began.
            ADLogger.performanceLogger.log(Level.FINER, ADLogger.NO_RESOURCE, "Detection of command:" + m_command + " on host:" + m_targetHostName +
                    " total execution time is: " +  (System.currentTimeMillis() - result.getDetectionStartTime().getTime()) + " milliseconds", null);
                        
            
            DetectorsExecutionsData.updateDetectorExecution(detector.getClass().getName(),m_targetHostName,m_command,result);
            
        }
        catch(Exception e)
        {
            Object [] params = new Object[]{m_command.toString(),m_targetHostName};
            ADLogger.focalLogger.log(Level.SEVERE,"1005153", params, e);
            DetectorsExecutionsData.failedDetectorExecution("DetectionException error on Host:" + m_targetHostName + " " + m_command.toString(),e);
            // Stored so that getResult rethrows this failure to whoever runs the task.
            m_exception = e;
        }
        catch(Throwable t)
        {
            Object [] params = new Object[]{m_command.toString(),m_targetHostName};
            ADLogger.focalLogger.log(Level.SEVERE,"1005152", params, t);
            // This wrapper is only passed to the execution record; m_exception stays unset, so
            // getResult returns the null result instead of throwing.
            ADException exception = new ADException("1005152", params, 12, t);
            DetectorsExecutionsData.failedDetectorExecution("Unexpected detection exception on Host:" + m_targetHostName + " " + m_command.toString(),exception);
          
            
        }
        finally
        {
            // The detector is still null when the OS check or the factory lookup failed, and there
            // is nothing to close.
            if(detector != null)
                detector.close();    
        }
    // result is null if detect did not return; if a later step such as the logging failed, the
    // response is stored alongside m_exception.
    m_result = result;
    }
            
    public String toString()
    {
        return "ADJavaDetectorTask: running on host: " + m_targetHostName + " " + m_command;
    }   
}
