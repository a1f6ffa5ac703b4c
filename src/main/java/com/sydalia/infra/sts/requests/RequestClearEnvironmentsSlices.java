/*
 * Handles a server-class call in three steps: it reads the caller's whole input and discards it,
 * makes the shared slice-size manager reload its data, and then writes a fixed UTF-8 progress
 * reply to the output stream.
 */
package com.sydalia.infra.sts.requests;

import com.sydalia.shared.communication.ServerClassDataInterface;
import com.sydalia.shared.communication.ServerClassInterface;
import com.sydalia.shared.pw.SliceSizeDataManager;
import com.sydalia.shared.util.streams.EnhancedInputStream;

public class RequestClearEnvironmentsSlices implements ServerClassInterface
{

    public static final String SERVICE_ID = "in-clear-environments-slices";
    /** 
     * @see com.sydalia.shared.communication.ServerClassInterface#serverClassFunction(com.sydalia.shared.communication.ServerClassDataInterface)
     */
    public void serverClassFunction(ServerClassDataInterface i_myData) throws Exception
    {
        // Ignore Request string from the host server.
        new EnhancedInputStream(i_myData.getInputStream()).loadToString();
        SliceSizeDataManager.getInstance().refresh();
        // The reply always reports completion, and it is built only after the refresh returns, so
        // a refresh that throws sends no progress lines.
        String response = "+PROGRESS\n" +
        "+100 100\n";
        i_myData.getOutputStream().write(response.getBytes("UTF-8"));
    }
    

}
