package com.sydalia.infra.sts.requests;

import com.sydalia.infra.sts.core.StsRegistrySettings;
import com.sydalia.infra.sts.core.StsUnit;
import com.sydalia.infra.sts.core.collector.DataQueue;
import com.sydalia.infra.sts.core.collector.DataQueueCorrelation;
import com.sydalia.infra.sts.core.collector.DataQueueFactory;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.util.PsDateFormat;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.streams.DynamicBufferOutputStream;
import com.sydalia.shared.util.sts.StsLogger;
import com.sydalia.shared.util.xml.XMLUtility;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;

import org.jdom.Element;

/**
 * main request for extracting all units.
 * On each pull request send all units in the data queue as byte array.
 */
public class RequestPull implements InterfaceRequestXml
{
    /**
     * request type.
     */
    public static final String REQUEST_TYPE = "pull";
    
    /**
     * the flag which specifies whether unit is smartlink unit.
     */
    public static final String IS_SMARTLINK = "is-smartlink";
    
    /**
     * the flag which specifies whether request is for correlation queue.
     */
    public static final String IS_CORRELATION = "is-correlation";
    
    /**
     * the correlation queue index.
     */
    public static final String CORRELATION_QUEUE_INDEX = "correlation-queue-index";
    /**
     * the outputstream which will hold all the extracted units.
     */
    private DynamicBufferOutputStream m_out;

    /** 
     * @see com.sydalia.shared.util.requests.InterfaceRequestXml#doWork(org.jdom.Element, org.jdom.Element)
     */
    public void doWork(Element request, Element responce) throws Throwable
    {
        if (StsLogger.getQueue().isLoggerLevelEnabled(Level.FINER))
        {
            StsLogger.getQueue().finer("Start pull request: " + PsDateFormat.format(System.currentTimeMillis()));
        }
        // get if this is a smartlink unit
        boolean isSmarlink = XMLUtility.getChildTextMandatoryAsBoolean(request, IS_SMARTLINK);
        
        // get if this is a correlation unit
        boolean isCorrelation = XMLUtility.getChildTextMandatoryAsBoolean(request, IS_CORRELATION);
        
        
        // get the correlation queue index
        Integer correlationQueueIndex = XMLUtility.getChildTextMandatoryAsIntWithDefault(request,
                                                                                 CORRELATION_QUEUE_INDEX,
                                                                                 -1);
        
        removeAlreadyLoadedFromQueue(request, isSmarlink, isCorrelation, correlationQueueIndex);
        
        // create the outputstream
        m_out = new DynamicBufferOutputStream();
        
        // check if the communication needs to be zipped and wrap the stream
        OutputStream out = m_out;
        if (StsRegistrySettings.getInstance().isZipCommunication())
        {
            out = new DeflaterOutputStream(out);
        }
                
        DataQueue queue = DataQueueFactory.getDataQueue(isSmarlink, isCorrelation);
        
        // if the data queue is not correlation
        if (!isCorrelation)
        {
            queue.sendQueue(out);
        }
        // the data queue is correlation
        else
        {
            ((DataQueueCorrelation)queue).sendQueue(out, correlationQueueIndex);
        }
        out.close();
        
        if (StsLogger.getQueue().isLoggerLevelEnabled(Level.FINER))
        {
            StsLogger.getQueue().finer("Finished pull request: " + PsDateFormat.format(System.currentTimeMillis()));
        }
    }

    /**
     * remove all the already loaded units from the queue.
     * @param request request initial data
     * @param isSmarlink is the pull is for smartlink queue
     * @param isCorrelation is the pull is for correlation queue
     * @param correlationQueueIndex the correlation queue index
     * @throws PssInternalException if failed to remove units from queue 
     */
    private void removeAlreadyLoadedFromQueue(Element request, boolean isSmarlink,
                                              boolean isCorrelation, Integer correlationQueueIndex) throws PssInternalException
    {
        // get the all already loaded units unique id's
        Element alreadyLoaded = request.getChild("unique-ids");
       
        DataQueue queue = DataQueueFactory.getDataQueue(isSmarlink, isCorrelation);
        
        // for debug only
        int debugCout = 0;
        String units = "";
        
        // removed all units that already were loaded
        for (Element id : XMLUtility.getChildren(alreadyLoaded))
        {
            // get the unique id 
            String uniqueId = id.getText();
            
            // if the data queue is not correlation
            if (!isCorrelation)
            {
                queue.removeFromQueue(uniqueId);
            }
            // the data queue is correlation
            else
            {
                ((DataQueueCorrelation)queue).removeFromQueue(uniqueId,
                                               correlationQueueIndex);
            }
            // for debug only
            debugCout++;
            if (StsLogger.getQueue().isLoggerLevelEnabled(Level.FINE))
            {
                units += uniqueId + "\n";
            }
        }
        if (StsLogger.getQueue().isLoggerLevelEnabled(Level.FINE))
        {
            if (!isCorrelation)
            {
                StsLogger.getQueue().fine("timeslice [" + StsUnit.getCurrentTimeSlice() + "]: " + 
                                          "units removed (" + debugCout + "), \nUnits ids:\n" + units);
            }
            else
            {
                StsLogger.getQueue().fine("Correlation queue_" + correlationQueueIndex + " " + 
                                          "timeslice [" + StsUnit.getCurrentTimeSlice() + "]: " + 
                                          "units removed (" + debugCout + "), \nUnits ids:\n" + units);
            }
        }
    }

    /** 
     * @see com.sydalia.shared.util.requests.InterfaceRequestXml#getReturnedStream()
     */
    public InputStream getReturnedStream() throws Exception
    {
        return m_out.getResultInputStream();
    }
}
