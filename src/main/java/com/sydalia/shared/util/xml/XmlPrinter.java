/*
 * Serializes either a JDOM Document or a single Element to a file, an output stream, standard
 * output or a string, in pretty format unless setFormat replaces it. Every print overload ends in
 * print(OutputStream), and each write builds a fresh XMLOutputter under this class's context class
 * loader.
 */
package com.sydalia.shared.util.xml;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class XmlPrinter
{
    private Element m_element = null;
    private Document m_document = null;
    /**
     * setFormat returns this so it can be chained, e.g. new
     * XmlPrinter(doc).setFormat(Format.getCompactFormat()).print().
     */
    private Format m_format = Format.getPrettyFormat();

    public XmlPrinter(Element elementToPrint)
    {
        m_element = elementToPrint;
    }

    public XmlPrinter(Document documentToPrint)
    {
        m_document = documentToPrint;
    }

    public XmlPrinter setFormat(Format format)
    {
        m_format = format;
        return (this);
    }

    private XMLOutputter getOutputter()
    {
        //create outputter with specified format using this class's classloader
        Format format = m_format;
        XMLOutputter outputter;

        // The caller's loader is saved so the finally can restore it even if construction throws.
        ClassLoader current = Thread.currentThread().getContextClassLoader();

        try
        {
            //set current thread context classloader to this classloader
            Thread.currentThread().setContextClassLoader(getClass().getClassLoader());

            //create xml outputer
            outputter = new XMLOutputter(format);
        }
        finally
        {
            Thread.currentThread().setContextClassLoader(current);
        }

        return (outputter);
    }

    public void print(File fileToPrintTo)
        throws PssInternalException
    {
        print(fileToPrintTo.getPath());
    }

    public void print()
        throws PssInternalException
    {
        // print(OutputStream) itself closes nothing, so standard output stays open.
        print(System.out);
    }

    public void print(String xmlFilePath)
        throws PssInternalException
    {
        try
        {
            FileOutputStream fout = new FileOutputStream(xmlFilePath);

            try
            {
                print(fout);
            }
            finally
            {
                // The file stream is closed even when writing fails, and a failed close is also an
                // IOException, so it gets the same file message.
                fout.close();
            }
        }
        catch (IOException ioExcept)
        {
            throw new InfraException(ioExcept, "failed printing xml to file (" + xmlFilePath + ")");
        }
    }

    public void print(OutputStream outputStream)
        throws PssInternalException
    {
        try
        {
            //what to print
            if (m_document != null)
            {
                getOutputter().output(m_document, outputStream);
            }
            else
            {
                getOutputter().output(m_element, outputStream);
            }
        }
        catch (IOException ioExcept)
        {
            throw new InfraException(ioExcept, "io error writting xml");
        }

    }

    @Override
    public String toString()
    {
        String xmlString;

        //what to print
        if (m_document != null)
        {
            // Unlike print, this throws no checked exception, since outputString writes to memory.
            xmlString = getOutputter().outputString(m_document);
        }
        else
        {
            xmlString = getOutputter().outputString(m_element);
        }

        return (xmlString);
    }
} // XmlPrinter
