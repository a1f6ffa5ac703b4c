package com.sydalia.infra.sts.requests;

import com.sydalia.infra.sts.core.StsUnit;
import com.sydalia.infra.sts.core.alerts.MetricsQueue;
import com.sydalia.infra.sts.core.i3fp.ServersPullTask;
import com.sydalia.shared.communication.ServerClassDataInterface;
import com.sydalia.shared.communication.ServerClassInterface;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

import java.io.InputStream;
import java.io.PrintStream;

/**
 * THis request will send data to AlertsReceiver side.
 *
 */
public class RequestGetAlerts implements ServerClassInterface
{
    /**
     * Service ID.
     */
    public static final String SERVICE_ID = "in-sts-get-alerts";
     
    /**
     * @see com.sydalia.shared.communication.ServerClassInterface#serverClassFunction(com.sydalia.shared.communication.ServerClassDataInterface)
     */
    public void serverClassFunction(ServerClassDataInterface i_myData) throws Exception
    {
        i_myData.getXml();
        PrintStream printStream = new PrintStream(i_myData.getOutputStream());
        
        // print the result
        printResult(printStream);
    }

    /**
     * @return Returned Stream (N/A).
     * @throws Throwable Exception
     */
    public InputStream getReturnedStream() throws Throwable
    {
        return null;
    }
    
    /**
     * Writes the units header to the stream and drains the metrics queue.
     * @param printStream PrintStream the result stream.
     * @throws Exception .
     */
    public void printResult(PrintStream printStream) throws Exception
    {   
        // first add the header to stream.
        sendHeader(printStream);
        
        StsUnit unit = null;
        // Poll the queue until it is empty and the servers pull task is no longer running.
        while ((unit = MetricsQueue.getInstance().pollFromQueue()) != null || ServersPullTask.getIsRunning())
        {
            // Do nothing.
        }
        
        
    }
    
    /** 
     * Add units header to stream.
     * @param i_printStream .
     * @throws PssInternalException .
     */
    private void sendHeader(PrintStream i_printStream) throws PssInternalException
    {
        String header = "UNITS$LF$\n";
       
        // add it to response stream
        try
        {
            i_printStream.print(header);
        }
        catch (Exception e)
        {
            throw new InfraException(e, "error writing header to stream");
        }
    }

}
