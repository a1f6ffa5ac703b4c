/*
 * Builds one stream that yields the XML document, printed in JDOM raw format, followed by the
 * bytes of the given stream; every read and close is delegated to a JoinedStringInputStream. When
 * the document is null, null is passed as the string part.
 */
package com.sydalia.infra.communication.core.client;

import com.sydalia.shared.communication.CommunicationException;
import com.sydalia.shared.util.streams.JoinedStringInputStream;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.IOException;
import java.io.InputStream;

import org.jdom.Document;
import org.jdom.output.Format;

public class JoinedXmlInputStream extends InputStream
{
    private JoinedStringInputStream join;


    /**
    Combine a XML document with a inputStream, so stream.read() will read both contents.
    
    @param doc    the XML document, or null
    @param in     a data InputStream
    */
    public JoinedXmlInputStream(Document doc, InputStream in) throws CommunicationException
    {
        String xmlString;
        if ( doc != null )
        {
            // Raw format prints the document without adding indentation or line breaks, so the XML
            // text stays compact before the data bytes.
            xmlString = new XmlPrinter(doc).setFormat(Format.getRawFormat()).toString();
        }
        else
        {
            xmlString = null;
        }
        
        join = new JoinedStringInputStream(xmlString, in);
    }


    public int read() throws IOException
    {
        return join.read();
    }


    public int read(byte[] buffer) throws IOException
    {
        return join.read(buffer);
    }


    public int read(byte[] buffer, int off, int len) throws IOException
    {
        return join.read(buffer, off, len);
    }


    public void close() throws IOException
    {
        join.close();
    }
}
