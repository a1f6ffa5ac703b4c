/*
 * Parses like XmlBuilder, but wraps each input in a TracedInputStream so that a failed parse
 * reports the data that was read. The base constructors call initialize, which is overridden here,
 * so every constructor gets the wrapping; loadStream and loadString are factories that return such
 * builders.
 */
package com.sydalia.shared.util.xml;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.streams.TracedInputStream;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class XmlBuilderTraced extends XmlBuilder
{
    /**
     * XmlBuilderTraced constructor.
     *
     * @param fileName
     *
     * @throws PssInternalException
     */
    public XmlBuilderTraced(String fileName)
        throws PssInternalException
    {
        super(fileName);
    } // ctor

    /**
     * XmlBuilderTraced constructor.
     *
     * @param inputStream
     *
     * @throws PssInternalException
     */
    public XmlBuilderTraced(InputStream inputStream)
        throws PssInternalException
    {
        super(inputStream);
    } // ctor

    /**
     * initialize
     *
     * @param inputStream
     *
     * @throws PssInternalException
     */
    @Override
    protected void initialize(InputStream inputStream)
        throws PssInternalException
    {
        TracedInputStream input = new TracedInputStream(inputStream);

        try
        {
            // Any failure from the base parse, including a failed close, is rethrown with the
            // traced data in place of the base message, and the original is kept as its cause.
            super.initialize(input);
        }
        catch (Exception e)
        {
            String data = input.getReadData();

            // Empty captured data gets a short message; otherwise all of the captured text follows
            // a line break in the message.
            if (data.length() == 0)
            {
                throw new InfraException(e, "no data exists");
            }
            else
            {
                throw new InfraException(e, "data read was:\n" + data);
            }
        } // catch
    } // initialize

    /**
     * Parses the stream, with the read data in the message on failure.
     */
    public static XmlBuilder loadStream(InputStream inputStream)
        throws PssInternalException
    {
        return new XmlBuilderTraced(inputStream);
    }

    public static XmlBuilder loadString(String xmlContent)
        throws PssInternalException
    {
        XmlBuilder ret;

        InputStream stream = null;

        try
        {
            stream = new ByteArrayInputStream(xmlContent.getBytes("UTF-8")); // $codepro.audit.disable platformEncodingUsed
        }
        catch (UnsupportedEncodingException e)
        {
            throw new InfraException(e, "encoding problem");
        } // catch

        // Uses the same UTF-8 encoding as XmlBuilder.loadString but builds the traced subclass;
        // static methods are hidden, not overridden, so the class named at the call decides which
        // version runs.
        ret = new XmlBuilderTraced(stream);

        return ret;
    }
} // XmlBuilderTraced
