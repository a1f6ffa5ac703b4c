package com.sydalia.infra.supportfiles.requests;

import com.sydalia.infra.supportfiles.SupportLogger;
import com.sydalia.shared.util.requests.progress.GuiApi;

import java.io.FileInputStream;
import java.io.InputStream;

import org.jdom.Element;

public class RequestGetFile
    extends GuiApi
{
    /**
     * Session key also read by RequestRemoveSupportFile to find the same file to delete.
     */
    public static final String SESSION_NAME = "support-file-name";

    /**
     * perform request
     *
     * @param inPacket in packet
     * @param outPacket out packet
     * @throws Throwable exception
     */
    public void performRequest( Element inPacket, Element outPacket )
        throws Throwable
    {
    }

    /**
     * get the support file stream named in the session
     *
     * @return stream
     * @throws Exception exception
     */
    public InputStream getResponseStream()
        throws Exception
    {
        String fileName = (String)getSessionObject( SESSION_NAME );

        SupportLogger.fine( "getting support file stream " + fileName );
        // The stream is returned open; closing it is left to the caller.
        return new FileInputStream( fileName );
    }
}
