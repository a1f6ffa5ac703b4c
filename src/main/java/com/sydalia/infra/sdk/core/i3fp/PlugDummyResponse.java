/*
 * Stands in for a plug-in server class by reading and discarding the whole request, then writing
 * one fixed UTF-8 reply chosen by the two constructor flags.
 */
package com.sydalia.infra.sdk.core.i3fp;

import com.sydalia.shared.communication.ServerClassDataInterface;
import com.sydalia.shared.communication.ServerClassInterface;
import com.sydalia.shared.util.streams.EnhancedInputStream;
import com.sydalia.shared.util.streams.EnhancedOutputStream;
import com.sydalia.shared.util.streams.NullOutputStream;

import java.io.PrintStream;

public class PlugDummyResponse implements ServerClassInterface
{
    private boolean m_publishXml;
    private boolean m_ok;
    
    public PlugDummyResponse( boolean publishXml , boolean ok )
    {
        m_publishXml    = publishXml ;
        m_ok            = ok ;
    }

    
	@Override
	public void serverClassFunction(ServerClassDataInterface data) throws Exception
	{
		// The request is read to its end and thrown away; nothing in it affects the reply.
		new EnhancedInputStream( data.getInputStream() ).copyTo( new NullOutputStream() ) ;
		
		PrintStream out = new EnhancedOutputStream( data.getOutputStream() ).getUtf8PrintStream() ;

	    publish( out ) ;
	}

    private void publish( PrintStream out )
    {
        //simulate publish response
        if ( m_publishXml )
        {
            // publishXml wins over ok: with both true, this XML publish reply with empty
            // file-transfer and messages sections is written.
            out.println( "+SUCCESS" ) ;
            out.println("<publish-plug-in>");
            out.println("<file-transfer>");
            out.println("</file-transfer>");
            out.println("<messages>");
            out.println("</messages>");
            out.println("</publish-plug-in>");
        }
        else if ( m_ok )
        {
            out.println( "+OK" ) ;
        }
        else
        {
            // With both flags false, only this marker line is written.
            out.println("== done ==") ;
        }
    }

    
}
