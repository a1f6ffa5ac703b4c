/*
 * Parses XML from a stream, a file path, a File or a string into a JDOM Document held in
 * m_document. Every constructor sends its input through initialize, which parses with external
 * entities turned off and then closes the stream, so a failure surfaces as InfraException instead
 * of a half-built builder. getRoot hands out the root element detached from that document, and
 * loadStringWithTimeout runs the string parse on an XmlLoadingThread given a timeout.
 */
package com.sydalia.shared.util.xml;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class XmlBuilder
{
    private Document m_document;

    /**
     * XmlBuilder constructor.
     *
     * @param inputStream
     *
     * @throws PssInternalException
     */
    public XmlBuilder(InputStream inputStream)
        throws PssInternalException
    {
        // initialize takes ownership of the stream and closes it, so the caller must not read from
        // it afterwards.
        initialize(inputStream);
    } // ctor

    /**
     * XmlBuilder constructor.
     *
     * @param fileName
     *
     * @throws PssInternalException
     */
    public XmlBuilder(String fileName)
        throws PssInternalException
    {
        try
        {
            FileInputStream fin = new FileInputStream(fileName);

            try
            {
                initialize(new BufferedInputStream(fin));
            }
            finally
            {
                //close file so java doesnt think we're using it
                try
                {
                    // Close errors are ignored here so they cannot replace the outcome of the
                    // parse.
                    fin.close();
                }
                catch (Exception e2)
                {
                }
            }
        }
        catch (Exception e)
        {
            File file = new File(fileName);

            // Any failure lands here, whether opening, parsing or closing, and the message depends
            // on whether the file exists now: a missing "conf.xml" reports its absolute path,
            // while an existing malformed one asks to check the XML.
            if (file.exists())
            {
                throw new InfraException(e, "failed parsing file (" + fileName + "), verify the file contains valid XML format");
            }
            else
            {
                throw new InfraException(e,
                                         "file (" + file.getAbsolutePath() + ") does not exist");
            }
        } // catch
    } // ctor

    /**
     * XmlBuilder constructor.
     *
     * @param file
     *
     * @throws PssInternalException
     */
    public XmlBuilder(File file)
        throws PssInternalException
    {
        try
        {
            initialize(new BufferedInputStream(new FileInputStream(file)));
        }
        catch (Exception e)
        {
            throw new InfraException(e, "failed parsing file (" + file.getPath() + ")");
        }

    } // ctor

    public static XmlBuilder loadString(String xmlContent)
        throws PssInternalException
    {
        XmlBuilder ret;

        InputStream stream = null;

        try
        {
            // Every Java platform must support UTF-8, so this catch only satisfies the checked
            // exception.
            stream = new ByteArrayInputStream(xmlContent.getBytes("UTF-8")); // $codepro.audit.disable platformEncodingUsed
        }
        catch (UnsupportedEncodingException e)
        {
            throw new InfraException(e, "encoding problem");
        } // catch

        ret = new XmlBuilder(stream);

        return ret;
    }

    public static Element loadStringWithTimeout(String xmlContent,
                                                long timeout)
        throws PssInternalException
    {
        XmlLoadingThread worker = new XmlLoadingThread(xmlContent, timeout);
        worker.start("XML Load");

        // The result is whatever the worker stored, and it stays null if no root was stored by the
        // time the wait returns.
        worker.waitUntilCompleteOrTimeout();

        Element rootElement = worker.getElement();

        return rootElement;
    }

    /**
     * initialize
     *
     * @param inputStream
     *
     * @throws PssInternalException
     */
    protected void initialize(InputStream inputStream)
        throws PssInternalException
    {
        //parse with this class's loader as the thread context loader, restored afterwards
        ClassLoader loader = Thread.currentThread().getContextClassLoader();

        try
        {
            // JAXP locates the SAX parser through the context class loader, so this makes
            // SAXBuilder use a parser visible to this class; the finally restores the caller's
            // loader even when parsing throws.
            Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
            SAXBuilder builder = new SAXBuilder();

            //do not resolve external entities
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

            m_document = builder.build(inputStream);
        }
        catch (Exception e)
        {
            throw new InfraException(e, "error ocurred while building xml from stream");
        }
        finally
        {
            Thread.currentThread().setContextClassLoader(loader);

            try
            {
                // An InfraException from a failed close is thrown from finally, so it replaces any
                // parse error raised above.
                inputStream.close();
            }
            catch (IOException e1)
            {
                throw new InfraException(e1, "failed closing stream");
            }
        } // finally
    } // initialize

    /**
     * getDocument
     *
     * @return
     */
    public Document getDocument()
    {
        return m_document;
    } // getDocument

    /**
     * getRoot
     *
     * @return
     */
    public Element getRoot()
    {
        Element ret;

        ret = m_document.getRootElement();

        // Detaching removes the root from m_document so the element can be added to another
        // parent; the held document no longer contains it afterwards.
        ret.detach();

        return ret;
    } // getRoot
} // XmlBuilder
