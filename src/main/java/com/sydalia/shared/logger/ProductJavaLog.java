/*
 * Redirects System.out and System.err into a UTF-8 file and, when run, starts that file over.
 * setOutLogPath records the path and installs the stream unless the PSIN_STDOUT property is
 * "true". run does nothing until a path is set; it then restores the original streams, closes the
 * old file, and has FileHandlerExt start a new file. The new file uses the max-size of the
 * default-java file handler in infra/logger/logger.xml, with 1000000 as the default, and output is
 * then redirected to the same path again.
 */
package com.sydalia.shared.logger;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.xml.XMLUtility;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlFlat;

import java.io.PrintStream;

import org.jdom.Element;

public class ProductJavaLog implements Runnable
{

    private static volatile String m_path;
    private static volatile PrintStream m_out;
    /**
     * Captured at class load, before any redirection, so that recycleOut can restore the real
     * console streams.
     */
    private static final PrintStream m_origOut = System.out;
    private static final PrintStream m_origErr = System.err;

    @Override
    public void run()
    {
        if (m_path == null)
        {
            return;
        }
        try
        {
            recycleOut();
        } catch (Throwable e)
        {
            e.printStackTrace();
        }
        // Runs even when recycling failed, so output is always redirected again.
        try
        {
            setOutLogPath(m_path);
        } catch (Throwable e)
        {
            e.printStackTrace();
        }
    }

    private void recycleOut() throws Exception
    {
        if (m_out != null)
        {
            System.setOut(m_origOut);
            System.setErr(m_origErr);
            m_out.flush();
            m_out.close();
            m_out = null;
        }
        // get default java file handler parameters
        Element logger = new XmlBuilder(
                "infra/logger/logger.xml").getRoot();
        Element file = new XmlFlat(logger)
                .getElement("default-java/handlers/file");
        int logMaxSize = XMLUtility.getChildTextMandatoryAsIntWithDefault(file, "max-size",
                1000000);
        new FileHandlerExt(m_path, logMaxSize, 0).newFile(m_path);
    }

    public static void setOutLogPath(String logPath) throws PssInternalException
    {
        if (isStdout())
        {
            return;
        }
        try
        {
            // The path is stored before the stream is opened, so a later run retries with it even
            // if opening fails here.
            m_path = logPath;
            m_out = new EnhancedFile(m_path).getUtf8PrintStream(true);
            System.setOut(m_out);
            System.setErr(m_out);
        } catch (Throwable e)
        {
            throw new InfraException(e, "Unable to set stdout");
        }
    }

    private static boolean isStdout()
    {
        String debug = System.getProperty("PSIN_STDOUT");
        if (debug != null && debug.equals("true"))
        {
            return true;
        }
        return false;
    }
}
